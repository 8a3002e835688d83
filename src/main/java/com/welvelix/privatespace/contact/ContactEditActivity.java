/*
 * Lets the user create a contact, edit a stored one, or import one from the system address book
 * into ContactDataManager, and then save or delete it. onCreate picks the mode from the intent
 * action and loads the contact. Each init method then fills its views from the saved-state bundle
 * if there is one, otherwise from the contact, otherwise from defaults. Saving builds a new
 * Contact from the form, runs the phone checks and then the email checks, and inserts or updates
 * it. After a create or import, a chain of dialogs can delete the system contact and import its
 * SMS. A delete goes through a restore dialog before the local record is removed.
 */
package com.welvelix.privatespace.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelix.common.CommonUtils;
import com.welvelix.common.FileDeleter;
import com.welvelix.common.FileUtils;
import com.welvelix.common.Logger;
import com.welvelix.common.Tracker;
import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.common.ui.dialog.DialogBuilder;
import com.welvelix.common.ui.thinklist.ThinkList;
import com.welvelix.common.ui.thinklist.ThinkListAdapter;
import com.welvelix.common.ui.thinklist.ThinkListClickable;
import com.welvelix.common.ui.thinklist.ThinkListEditAdapter;
import com.welvelix.common.ui.thinklist.ThinkListEditItem;
import com.welvelix.common.ui.thinklist.ThinkListElement;
import com.welvelix.common.ui.thinklist.ThinkListIconItem;
import com.welvelix.common.ui.thinklist.ThinkListTextElement;
import com.welvelix.common.ui.thinklist.ThinkListTextItem;
import com.welvelix.privatespace.contact.model.Contact;
import com.welvelix.privatespace.contact.model.ContactFormats;
import com.welvelix.privatespace.contact.model.ContactPhoto;
import com.welvelix.privatespace.contact.model.PhotoEditorContract;
import com.welvelix.privatespace.contact.view.CallBlockMenu;
import com.welvelix.privatespace.contact.view.PhotoEditorView;
import com.welvelix.privatespace.message.DefaultSmsHelper;
import com.welvelix.privatespace.message.ImportSmsTask;
import com.welvelix.privatespace.message.RestoreSmsTask;
import com.welvelix.privatespacefree.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * onCreate sets mode, contactId and contact once, and the click and dialog handlers read them
 * later. contact stays null in create mode, and every path that reads it is reached only in edit
 * or import mode.
 */
public class ContactEditActivity extends ThinkActivity {

    private static final Logger LOGGER = new Logger(ContactEditActivity.class.getSimpleName());
    
    /**
     * Request codes for startActivityForResult, matched again in onActivityResult; they only need
     * to differ from one another. REQUEST_PHOTO_CROP_PHOTO is used by both the pick flow and the
     * camera flow.
     */
    private static final int REQUEST_PHOTO_PICKER_FROM_CONTACT = 3021;
    private static final int REQUEST_PHOTO_CROP_PHOTO = 3022;
    private static final int REQUEST_PHOTO_CAPTURE_PHOTO = 3023;
    /**
     * Bundle keys written in onSaveInstanceState and read back by the init methods and by
     * onCreate. A key changed on one side only would silently restore defaults instead of the
     * user's input.
     */
    private static final String BUNDLE_NAME = "bundleName";
    private static final String BUNDLE_PHONE = "bundlePhone";
    private static final String BUNDLE_EMAIL = "bundleEmail";
    private static final String BUNDLE_SPOOF_NAME = "bundleSpoofName";
    private static final String BUNDLE_SPOOF_MESSAGE = "bundleSpoofMessage";
    private static final String BUNDLE_CALL_BLOCK_TYPE = "bundleCallBlockType";
    private static final String BUNDLE_PHOTO_DATA = "bundlePhotoData";
    private static final String BUNDLE_PHOTO_FILE = "bundlePhotoFile";

    /**
     * Built once when the class loads, from the external storage root. takePhoto creates the
     * directory on demand and places each capture file here.
     */
    private static final File CAMERA_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");

    /**
     * Ids passed to showDialog. The Activity calls onCreateDialog only the first time an id is
     * shown and then reuses that dialog. Content built inside it, such as the restore phone list
     * or the contact-added texts, reflects the state at the first show.
     */
    private static final int DIALOG_DELETE_CONTACT = 0;
    private static final int DIALOG_RESTORE_CONTACT = 1;
    private static final int DIALOG_PHOTO_SOURCE = 2;
    private static final int DIALOG_EMPTY_CONTACT = 3;
    private static final int DIALOG_DELETE_SYSTEM_CONTACT = 4;
    private static final int DIALOG_CONTACT_ADDED = 5;
    private static final int DIALOG_CALL_BLOCK_TYPE = 6;

    /**
     * Chosen in onCreate: ACTION_EDIT gives MODE_EDIT, the "ActionImport" action gives
     * MODE_IMPORT, and any other action gives MODE_CREATE.
     */
    private static final int MODE_CREATE = 1;
    private static final int MODE_EDIT = 2;
    private static final int MODE_IMPORT = 3;

    /**
     * The adapters of these lists are the form's only store of entered data. buildContactFromForm,
     * validatePhones, validateEmails and onSaveInstanceState all read the rows back from them.
     */
    private ThinkList nameList;
    private ThinkList phoneList;
    private ThinkList emailList;
    private ThinkList callBlockList;
    private EditText spoofNameEdit;
    private EditText spoofMessageEdit;
    private PhotoEditorView photoEditor;

    //used to start the camera to take a photo and save it to this file.
    private File photoFile;

    //Type values of phone and email are predefined in ContactFormats,
    //the prompt labels come from the resource arrays.
    private LabelTypeSelector phoneLabelSelector = new LabelTypeSelector(R.array.phone_type_labels,
            ContactFormats.PhoneFormatter.getTypeValues(), ContactFormats.PhoneFormatter.getCustomIndex());
    private LabelTypeSelector emailLabelSelector = new LabelTypeSelector(R.array.email_type_labels,
            ContactFormats.EmailFormatter.getTypeValues(), ContactFormats.EmailFormatter.getCustomIndex());
    /**
     * The photo handed to photoEditor in initPhotoEditor. The same object is passed to
     * saveNewContact or updateContact on save, and its bytes go into the bundle on rotation.
     */
    private ContactPhoto contactPhoto;
    /**
     * Set by onSaveClicked and kept after the save, because importSystemSms runs later from the
     * contact-added dialog and needs the phones that the validators added to it.
     */
    private Contact editedContact;
    private int mode;

    /**
     * Read from the "ContactId" extra. In edit mode it is the id of a contact held by
     * contactRepository. In import mode it is the system contact id, which loadSystemContact,
     * loadSystemContactPhoto and the DIALOG_DELETE_SYSTEM_CONTACT handler all use.
     */
    private long contactId;
    private Contact contact;
    /**
     * Optional "PhoneNumber" extra, read only in create mode. When present it fills the first
     * phone row.
     */
    private String initialPhoneNumber;
    /**
     * 0 means incoming calls are allowed and 1 means they are blocked, as set by the call-block
     * menu. The value is copied into the Contact on save and into the bundle on rotation.
     */
    private int callBlockType;
    private ContactDataManager contactRepository;
    private ProgressDialog importProgress;
    private ProgressDialog restoreProgress;
    /**
     * Each dialog passed to showManagedDialog is appended here, and no entry is removed while the
     * activity lives. onDestroy walks the list and dismisses whichever dialogs are still showing.
     */
    private ArrayList<Dialog> managedDialogs = new ArrayList<>();

    /**
     * The quoted 'IMG' is literal text in SimpleDateFormat, so the result is IMG_ followed by the
     * date, an underscore, the time to the second and ".jpg". Two captures within the same second
     * get the same name. The format uses the default locale.
     */
    private String createImageFileName() {
        Date date = new Date(System.currentTimeMillis());
        String timeStamp = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss").format(date);
        return timeStamp + ".jpg";
    }

    /**
     * EXTRA_OUTPUT asks the camera app to write the full image to the given file rather than
     * return a thumbnail. onActivityResult then crops that file through photoFile.
     */
    public static Intent createCaptureIntent(File captureImageFile) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureImageFile));
        return intent;
    }

    /**
     * Copies every row, blank ones included, so a restored list keeps its trailing empty row. Each
     * item must be a ThinkListEditItem whose tag is an Integer type, as the create and restore
     * paths set it; otherwise the casts throw.
     */
    private ArrayList<EntityUnitParcelable> buildEntityList(ThinkListAdapter adapter) {
        ArrayList<EntityUnitParcelable> list = new ArrayList<>();
        int count = adapter.getCount();
        for (int i = 0; i < count; ++i) {
            ThinkListEditItem item = (ThinkListEditItem) adapter.getItem(i);
            EntityUnitParcelable unit = new EntityUnitParcelable();
            unit.type = (Integer) item.getTag();
            unit.label = item.getPrompt().toString();
            unit.value = item.getText();
            list.add(unit);
        }
        return list;
    }

    /**
     * isShowing is checked first, and any exception from dismiss is logged and dropped. That way
     * one dialog whose window is already gone cannot stop onDestroy from dismissing the rest.
     */
    static void dismissSafely(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            LOGGER.warn("Ignoring exception while dismissing dialog: " + e.getMessage());
        }
    }

    /**
     * Saved bytes take priority over the mode, so a photo chosen before rotation survives it. A
     * zero-length array counts as no saved photo. Without saved bytes, create mode starts with an
     * empty photo, edit mode loads the stored one and import mode loads the system contact's
     * photo.
     */
    private void initPhotoEditor(Bundle savedState) {
        photoEditor = (PhotoEditorView) findViewById(R.id.pev_photo);
        photoEditor.setEditorListener(new PhotoEditorHandler(photoEditor));

        byte[] photoData;
        if (savedState != null && (photoData = savedState.getByteArray(BUNDLE_PHOTO_DATA)) != null
                && photoData.length > 0) {
            contactPhoto = new ContactPhoto();
            contactPhoto.setData(photoData);

            // Only edit mode attaches the id here, because updateContact passes the photo straight
            // to savePhoto. Create and import set the id in saveNewContact, after insertContact
            // returns it.
            if (mode == MODE_EDIT) {
                contactPhoto.setContactId(contactId);
            }
        } else if (mode == MODE_CREATE) {
            contactPhoto = new ContactPhoto();
        } else if (mode == MODE_EDIT) {
            contactPhoto = contactRepository.getPhoto(contactId);
        } else if (mode == MODE_IMPORT) {
            contactPhoto = contactRepository.loadSystemContactPhoto(contactId);
        }
        photoEditor.setPhoto(contactPhoto);
    }

    /**
     * Called from validatePhones when Contact.addPhone rejects a number. The message is formatted
     * with that number.
     */
    private void showDuplicatePhoneDialog(String phoneNumber) {
        showManagedDialog(new DialogBuilder(ContactEditActivity.this).setMessage(getString
                (R.string.dialog_content_duplicate_phone, phoneNumber)).setPositiveButton(R.string.btn_ok, null).create
                ());
    }

    /**
     * Called when contactRepository.getDuplicateNumbers returns entries. Each pair is listed as
     * "first: second"; for example, a pair of "A" and "555" shows as "A: 555".
     */
    private void showExistingPhoneDialog(List<Pair<String, String>> phoneList) {
        View dialogContent = LayoutInflater.from(this).inflate(R.layout.dialog_content_and_list, null, false);
        TextView contentView = (TextView) dialogContent.findViewById(R.id.tv_dialog_content);
        contentView.setText(R.string.dialog_content_existed_phone);
        ListView listView = (ListView) dialogContent.findViewById(R.id.lv_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.list_item_existed_phone);
        for (Pair<String, String> phone : phoneList) {
            String item = phone.first + ": " + phone.second;
            adapter.add(item);
        }
        listView.setAdapter(adapter);

        showManagedDialog(new DialogBuilder(ContactEditActivity.this)
                .setTitle(R.string.dialog_title_existed_phone)
                .setView(dialogContent)
                .setPositiveButton(R.string.btn_ok, null).create());
    }

    //List the phone number of contact and a confirm message box for importing
    private void showImportSmsDialog(List<String> phoneNumbers, final ImportSmsTask task) {
        // Shown only after the contact has been saved. Yes starts the import, while No or cancel
        // just finish the activity, and the saved contact stays in place either way.
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogContent = inflater.inflate(R.layout.dialog_content_import_sms, null, false);

        TextView contentView = (TextView) dialogContent.findViewById(R.id.tv_dialog_content);

        contentView.setText(R.string.text_import_sys_msg);

        final CheckBox deleteSysSmsCheckBox = (CheckBox) dialogContent.findViewById(R.id.delete_sys_sms_checkBox);
        // Checking the box calls DefaultSmsHelper.showDefaultSmsTipIfNeeded. If that returns false
        // the box is unchecked again, so the delete option stays on only when the helper returns
        // true.
        deleteSysSmsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String DefaultHelperDialogKey = getString(R.string.dialog_Key_default_sms_featue_delete_sms);
                if (isChecked) {
                    if (!DefaultSmsHelper.showDefaultSmsTipIfNeeded(ContactEditActivity.this, DefaultHelperDialogKey))
                        deleteSysSmsCheckBox.setChecked(false);
                }
            }
        });


        ListView listView = (ListView) dialogContent.findViewById(R.id.lv_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.list_item_existed_phone);
        for (String phoneNumber : phoneNumbers) {
            adapter.add(phoneNumber);
        }
        listView.setAdapter(adapter);

        Dialog dlg = new DialogBuilder(ContactEditActivity.this).setTitle(R.string.dialog_title_import_sys_msg)
                .setView(dialogContent)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SmsImportHandler importHandler = new SmsImportHandler(task);
                        // The checkbox is read when Yes is pressed, not when it changes. The
                        // listener is set before execute so that the first onStart reaches
                        // SmsImportHandler, which then owns finishing the activity.
                        CheckBox deleteSysSmsCheckBox = (CheckBox) dialogContent.findViewById(R.id.delete_sys_sms_checkBox);
                        boolean isDeleteSysSms = deleteSysSmsCheckBox.isChecked();
                        task.setDeleteSysSms(isDeleteSysSms);

                        task.setListener(importHandler);
                        task.execute();
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();

        // A cancel, for example the back key, is treated like No.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        showManagedDialog(dlg);
    }

    /**
     * The result intent and broadcast are sent only when contactRepository.deleteContact returns
     * true for the id. ACTION_DELETE lets the caller tell this apart from an edit.
     */
    private boolean deleteContact(Contact contact) {
        boolean result = contactRepository.deleteContact(contact.getId());
        if (result) {
            Intent deleteResultIntent = new Intent();
            deleteResultIntent.setAction(Intent.ACTION_DELETE);
            setResult(Activity.RESULT_OK, deleteResultIntent);

            sendBroadcast(new Intent("welvelix.intent.action.CONTACTS_CHANGED"));
        }
        return result;
    }

    /**
     * Returns true only when no duplicate numbers are reported, insertContact returns an id above
     * 0 and, if the photo has data, insertPhoto returns an id above 0. On duplicates it shows the
     * list and returns false, and onSaveClicked then does nothing more. If the photo insert fails,
     * the contact row stays inserted but the result is false.
     */
    private boolean saveNewContact(Contact contact, ContactPhoto contactPhoto) {
        boolean result = false;
        List<Pair<String, String>> duplicatePhoneNumberList = contactRepository.getDuplicateNumbers(contact);
        if (duplicatePhoneNumberList == null || duplicatePhoneNumberList.size() <= 0) {
            long contactId = contactRepository.insertContact(contact);
            if (contactId > 0) {
                if (!contactPhoto.hasData()) {
                    result = true;
                } else {
                    contactPhoto.setContactId(contactId);
                    long photoId = contactRepository.insertPhoto(contactPhoto);
                    result = photoId > 0;
                }
            }
        } else {
            showExistingPhoneDialog(duplicatePhoneNumberList);
        }
        return result;
    }

    /**
     * Asks the crop activity for a square 96 by 96 crop returned as a bitmap in the "data" extra;
     * onActivityResult reads that extra for REQUEST_PHOTO_CROP_PHOTO. The callers catch every
     * exception from starting it and show a toast instead.
     */
    public static Intent createCropIntent(Uri pickerImageUri) {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(pickerImageUri, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", 96);
        cropIntent.putExtra("outputY", 96);
        cropIntent.putExtra("return-data", true);
        return cropIntent;
    }

    /**
     * A negative lastType means there is no earlier row, so the default label and type are used.
     * Otherwise the label and type that PhoneFormatter gives as next after lastType are used. The
     * type goes into the tag, which buildEntityList, validatePhones and the add button cast back
     * to Integer.
     */
    private ThinkListEditItem createPhoneItem(int lastType) {
        ThinkListEditItem item = new ThinkListEditItem(this,
                lastType < 0 ? ContactFormats.PhoneFormatter.getDefaultLabel(getResources()) : ContactFormats.PhoneFormatter.getNextLabel(getResources(), lastType),
                getString(R.string.item_hint_phone));
        if (lastType < 0) {
            item.setTag(ContactFormats.PhoneFormatter.getDefaultType());
        } else {
            item.setTag(ContactFormats.PhoneFormatter.getNextType(lastType));
        }

        item.setInputType(InputType.TYPE_CLASS_PHONE);
        item.setPromptClickListener(phoneLabelSelector);
        return item;
    }

    /**
     * The three lists are independent; each one reads savedInstanceState or contact by itself.
     */
    private void initContactViews(Bundle savedInstanceState) {
        initNameList(savedInstanceState);
        initPhoneList(savedInstanceState);
        initEmailList(savedInstanceState);
    }

    private void showDuplicateEmailDialog(String email) {
        showManagedDialog(new DialogBuilder(ContactEditActivity.this).setMessage(getString(R.string.dialog_content_duplicate_email, email)).setPositiveButton(R.string.btn_ok, null).create());
    }

    /**
     * Adds every non-empty row to the contact in list order, and the first non-empty row is
     * flagged primary. For example, rows "", "555" and "777" give 555 with phoneCount 1, which is
     * primary, and 777 with count 2. Only the custom type passes its prompt text as the label. The
     * method stops at the first rejected number, shows the duplicate dialog and returns false. A
     * null contact returns false.
     */
    private boolean validatePhones(Contact contact) {
        boolean result = false;
        if (contact != null) {
            ThinkListAdapter adapter = phoneList.getAdapter();
            int count = adapter.getCount();
            int phoneCount = 0;
            for (int i = 0; i < count; ++i) {
                ThinkListEditItem item = (ThinkListEditItem) adapter.getItem(i);
                String phoneNumber = item.getText();
                if (!CommonUtils.isEmpty(phoneNumber)) {
                    ++phoneCount;
                    int type = (Integer) item.getTag();
                    String label = null;
                    // The custom type carries its own label
                    if (type == Phone.TYPE_CUSTOM) {
                        label = item.getPrompt().toString();
                    }

                    boolean added = contact.addPhone(type, label, phoneNumber, phoneCount == 1);
                    if (!added) {
                        showDuplicatePhoneDialog(phoneNumber);
                        return false;
                    }
                }
            }

            result = true;
        }
        return result;
    }

    /**
     * Runs the same duplicate check as saveNewContact. It returns true only when updateContact and
     * then savePhoto both succeed, and savePhoto is skipped if the update fails.
     */
    private boolean updateContact(Contact contact, ContactPhoto contactPhoto) {
        boolean result = false;
        List<Pair<String, String>> duplicatePhoneNumberList = contactRepository.getDuplicateNumbers(contact);
        if (duplicatePhoneNumberList == null || duplicatePhoneNumberList.size() <= 0) {
            result = contactRepository.updateContact(contact);
            if (result) {
                result = contactRepository.savePhoto(contactPhoto);
            }
        } else {
            showExistingPhoneDialog(duplicatePhoneNumberList);
        }
        return result;
    }

    /**
     * Mirrors createPhoneItem with EmailFormatter types. No input type is set, so the row keeps
     * its default keyboard.
     */
    private ThinkListEditItem createEmailItem(int lastType) {
        ThinkListEditItem item = new ThinkListEditItem(this,
                lastType < 0 ? ContactFormats.EmailFormatter.getDefaultLabel(getResources()) : ContactFormats.EmailFormatter.getNextLabel(getResources(), lastType),
                getString(R.string.item_hint_email));
        if (lastType < 0) {
            item.setTag(ContactFormats.EmailFormatter.getDefaultType());
        } else {
            item.setTag(ContactFormats.EmailFormatter.getNextType(lastType));
        }
        item.setPromptClickListener(emailLabelSelector);
        return item;
    }

    /**
     * Adds the dialog to the list before showing it, so onDestroy can dismiss it. Dialogs opened
     * through showDialog are not added here.
     */
    void showManagedDialog(Dialog dialog) {
        trackDialog(dialog);
        dialog.show();
    }

    /**
     * Appends under a lock on the list itself. onDestroy iterates the same list.
     */
    private void trackDialog(Dialog dialog) {
        synchronized (managedDialogs) {
            managedDialogs.add(dialog);
        }
    }

    /**
     * There are always exactly three rows, in this order: first name, last name, company.
     * buildContactFromForm reads them by index 0 to 2, and the restore branch expects at least
     * three saved units, which collectNameEntries writes.
     */
    private void initNameList(Bundle savedState) {
        nameList = (ThinkList) findViewById(R.id.tlv_name);

        List<ThinkListElement> items = new LinkedList<>();
        if (savedState != null) {
            ArrayList<EntityUnitParcelable> nameUnits = savedState.getParcelableArrayList(ContactEditActivity.BUNDLE_NAME);
            items.add(new ThinkListTextItem(this, getString(R.string.item_hint_first_name), nameUnits.get(0).value));
            items.add(new ThinkListTextItem(this, getString(R.string.item_hint_last_name), nameUnits.get(1).value));
            items.add(new ThinkListTextItem(this, getString(R.string.item_hint_company), nameUnits.get(2).value));
        } else if (mode == MODE_CREATE) {
            items.add(new ThinkListTextItem(this, getString(R.string.item_hint_first_name)));
            items.add(new ThinkListTextItem(this, getString(R.string.item_hint_last_name)));
            items.add(new ThinkListTextItem(this, getString(R.string.item_hint_company)));
        } else {
            items.add(new ThinkListTextItem(this, getString(R.string.item_hint_first_name), contact.getFirstName()));
            items.add(new ThinkListTextItem(this, getString(R.string.item_hint_last_name), contact.getLastName()));
            items.add(new ThinkListTextItem(this, getString(R.string.item_hint_company), contact.getCompany()));
        }

        ThinkListAdapter adapter = new ThinkListAdapter(items);
        adapter.setSelectable(false);
        nameList.setAdapter(adapter);
    }

    /**
     * Same rules as validatePhones, using Contact.addEmail and Email.TYPE_CUSTOM. The first
     * non-empty email is flagged primary, and the first rejected one stops the loop with a dialog.
     */
    private boolean validateEmails(Contact contact) {
        boolean result = false;
        if (contact != null) {
            ThinkListAdapter adapter = emailList.getAdapter();
            int count = adapter.getCount();
            int emailCount = 0;
            for (int i = 0; i < count; ++i) {
                ThinkListEditItem item = (ThinkListEditItem) adapter.getItem(i);
                String email = item.getText();
                if (!CommonUtils.isEmpty(email)) {
                    ++emailCount;
                    int type = (Integer) item.getTag();
                    String label = null;
                    // The custom type carries its own label
                    if (type == Email.TYPE_CUSTOM) {
                        label = item.getPrompt().toString();
                    }

                    boolean added = contact.addEmail(type, label, email, emailCount == 1);
                    if (!added) {
                        showDuplicateEmailDialog(email);
                        return false;
                    }
                }
            }

            result = true;
        }
        return result;
    }

    /**
     * Restored rows come back exactly as saved, including the blank trailing row, so no extra row
     * is appended in that branch. Every other branch ends with one blank row whose type follows
     * the last filled one.
     */
    private void initPhoneList(Bundle savedState) {
        phoneList = (ThinkList) findViewById(R.id.tlv_phone);
        List<ThinkListElement> items = new LinkedList<>();
        if (savedState != null) {
            ArrayList<EntityUnitParcelable> phoneUnits = savedState.getParcelableArrayList(ContactEditActivity.BUNDLE_PHONE);
            for (EntityUnitParcelable unit : phoneUnits) {
                ThinkListEditItem item = new ThinkListEditItem(this, unit.label, getString(R.string.item_hint_phone), unit.value);
                item.setTag(unit.type);
                item.setInputType(InputType.TYPE_CLASS_PHONE);
                item.setPromptClickListener(phoneLabelSelector);
                items.add(item);
            }
        } else if (mode == MODE_CREATE) {
            // Insert a phone item with default text if has initial value.
            if (initialPhoneNumber != null) {
                // The given number goes in a row of the default type. The blank row after it gets
                // the type PhoneFormatter gives as next after the default.
                ThinkListEditItem item = new ThinkListEditItem(this,
                        ContactFormats.PhoneFormatter.getDefaultLabel(getResources()),
                        getString(R.string.item_hint_phone),
                        initialPhoneNumber);
                item.setTag(ContactFormats.PhoneFormatter.getDefaultType());
                item.setInputType(InputType.TYPE_CLASS_PHONE);
                item.setPromptClickListener(phoneLabelSelector);
                items.add(item);
                items.add(createPhoneItem(ContactFormats.PhoneFormatter.getDefaultType()));
            } else {
                items.add(createPhoneItem(-1));
            }
        } else {
            List<Contact.ContactEntry> phoneList = contact.getPhones();
            if (phoneList != null && phoneList.size() > 0) {
                for (Contact.ContactEntry entry : phoneList) {
                    ThinkListEditItem item = new ThinkListEditItem(this,
                            ContactFormats.PhoneFormatter.getLabel(getResources(), entry.type, entry.label),
                            getString(R.string.item_hint_phone),
                            entry.value);
                    item.setTag(entry.type);
                    item.setInputType(InputType.TYPE_CLASS_PHONE);
                    item.setPromptClickListener(phoneLabelSelector);
                    items.add(item);
                }

                // The trailing blank row takes the type that follows the last stored phone, not
                // the default one.
                int lastType = phoneList.get(phoneList.size() - 1).type;
                items.add(createPhoneItem(lastType));
            } else {
                items.add(createPhoneItem(-1));
            }
        }

        final ThinkListEditAdapter adapter = new ThinkListEditAdapter(items);
        adapter.setSelectable(false);
        phoneList.setAdapter(adapter);

        ImageButton addPhoneBtn = (ImageButton) findViewById(R.id.btn_phone_add);
        // commitEdit runs before the row count and last tag are read, and before the list changes.
        // The new row's type is the one that follows the current last row's tag, and notifyChanged
        // redraws the list.
        addPhoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOGGER.debug("phone add button clicked");
                adapter.commitEdit();
                int lastType = (Integer) adapter.getItem(adapter.getCount() - 1).getTag();
                adapter.addItem(createPhoneItem(lastType));
                adapter.notifyChanged();
            }
        });
    }

    /**
     * True only for a crop result while the captured file is still on disk. The exists check keeps
     * a path left over from a cancelled capture from matching a later pick-and-crop.
     */
    private boolean isCropOfCameraFile(int requestCode) {
        return requestCode == REQUEST_PHOTO_CROP_PHOTO && photoFile != null && photoFile.exists();
    }

    /**
     * Same structure as initPhoneList, minus the initial-value branch and the phone input type.
     */
    private void initEmailList(Bundle savedState) {
        emailList = (ThinkList) findViewById(R.id.tlv_email);
        List<ThinkListElement> items = new LinkedList<>();
        if (savedState != null) {
            ArrayList<EntityUnitParcelable> emailUnits = savedState.getParcelableArrayList(ContactEditActivity.BUNDLE_EMAIL);
            for (EntityUnitParcelable unit : emailUnits) {
                ThinkListEditItem item = new ThinkListEditItem(this, unit.label, getString(R.string.item_hint_email), unit.value);
                item.setTag(unit.type);
                item.setPromptClickListener(emailLabelSelector);
                items.add(item);
            }
        } else if (mode == MODE_CREATE) {
            items.add(createEmailItem(-1));
        } else {
            List<Contact.ContactEntry> emailList = contact.getEmails();
            if (emailList != null && emailList.size() > 0) {
                for (Contact.ContactEntry entry : emailList) {
                    ThinkListEditItem item = new ThinkListEditItem(this,
                            ContactFormats.EmailFormatter.getLabel(getResources(), entry.type, entry.label),
                            getString(R.string.item_hint_email),
                            entry.value);
                    item.setTag(entry.type);
                    item.setPromptClickListener(emailLabelSelector);
                    items.add(item);
                }

                int lastType = emailList.get(emailList.size() - 1).type;
                items.add(createEmailItem(lastType));
            } else {
                items.add(createEmailItem(-1));
            }
        }

        final ThinkListEditAdapter adapter = new ThinkListEditAdapter(items);
        adapter.setSelectable(false);
        emailList.setAdapter(adapter);

        ImageButton addEmailBtn = (ImageButton) findViewById(R.id.btn_email_add);
        addEmailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOGGER.debug("email add button clicked");
                adapter.commitEdit();
                int lastType = (Integer) adapter.getItem(adapter.getCount() - 1).getTag();
                adapter.addItem(createEmailItem(lastType));
                adapter.notifyChanged();
            }
        });
    }

    private void initNotificationFields(Bundle savedState) {
        spoofNameEdit = (EditText) findViewById(R.id.et_nofification_from_name);
        spoofMessageEdit = (EditText) findViewById(R.id.et_nofification_message);

        spoofNameEdit.setHint(R.string.default_notification_from_name);
        spoofMessageEdit.setHint(R.string.default_notification_messages);

        if (savedState != null) {
            String oldFromName = savedState.getString(BUNDLE_SPOOF_NAME);
            // Restored and stored texts both go through the OrDefault helpers of
            // ContactDataManager before they are shown. Import mode with no saved state takes the
            // final branch and starts from the default strings, not from the system contact.
            String okFromName = ContactDataManager.getFromNameOrDefault(this, oldFromName);
            String oldMessages = savedState.getString(BUNDLE_SPOOF_MESSAGE);
            String okMessages = ContactDataManager.getMessagesNameOrDefault(this, oldMessages);
            spoofNameEdit.setText(okFromName);
            spoofMessageEdit.setText(okMessages);
        } else if (mode == MODE_EDIT) {
            String oldFromName = contact.getSpoofName();
            String okFromName = ContactDataManager.getFromNameOrDefault(this, oldFromName);
            String oldMessages = contact.getSpoofMessage();
            String okMessages = ContactDataManager.getMessagesNameOrDefault(this, oldMessages);
            spoofNameEdit.setText(okFromName);
            spoofMessageEdit.setText(okMessages);
        } else {
            // contact is being created
            spoofNameEdit.setText(R.string.default_notification_from_name);
            spoofMessageEdit.setText(R.string.default_notification_messages);
        }
    }

    /**
     * Import mode reads the type from the loaded system contact, while create mode starts at 0.
     * refreshCallBlockItem must run afterwards so the row shows the chosen type.
     */
    private void initCallBlockType(Bundle savedState) {
        if (savedState != null) {
            callBlockType = savedState.getInt(BUNDLE_CALL_BLOCK_TYPE, 0);
        } else if (mode == MODE_CREATE) {
            callBlockType = 0;

        } else {
            callBlockType = contact.getCallBlockType();
        }

        refreshCallBlockItem();
    }

    /**
     * Before KitKat, ACTION_GET_CONTENT is given the same crop extras as createCropIntent, so the
     * picker itself returns the cropped bitmap. From KitKat on, ACTION_OPEN_DOCUMENT returns a
     * Uri, and onActivityResult turns it into a file path and crops that file separately.
     */
    public static Intent createPickPhotoIntent() {
        Intent getPhotoIntent = new Intent();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getPhotoIntent.setAction(Intent.ACTION_GET_CONTENT);
            getPhotoIntent.setType("image/*");

            getPhotoIntent.putExtra("crop", "true");
            getPhotoIntent.putExtra("aspectX", 1);
            getPhotoIntent.putExtra("aspectY", 1);
            getPhotoIntent.putExtra("outputX", 96);
            getPhotoIntent.putExtra("outputY", 96);
            getPhotoIntent.putExtra("return-data", true);
        } else {
            getPhotoIntent.setType("image/*");
            getPhotoIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            getPhotoIntent.addCategory(Intent.CATEGORY_OPENABLE);
        }


        return getPhotoIntent;
    }

    /**
     * Only the text is stored, with no type or label, because initNameList rebuilds the three rows
     * by position.
     */
    private ArrayList<EntityUnitParcelable> collectNameEntries() {
        ArrayList<EntityUnitParcelable> nameUnits = new ArrayList<>();
        ThinkListAdapter adapter = nameList.getAdapter();
        int count = adapter.getCount();
        for (int i = 0; i < count; ++i) {
            EntityUnitParcelable nameUnit = new EntityUnitParcelable();
            ThinkListTextElement element = (ThinkListTextElement) adapter.getItem(i);
            nameUnit.value = element.getText();
            nameUnits.add(nameUnit);
        }
        return nameUnits;
    }

    private ArrayList<EntityUnitParcelable> collectPhoneEntries() {
        return buildEntityList(phoneList.getAdapter());
    }

    private ArrayList<EntityUnitParcelable> collectEmailEntries() {
        return buildEntityList(emailList.getAdapter());
    }

    /**
     * The back image button finishes without saving. The right text button runs onSaveClicked.
     * Import mode uses the edit title.
     */
    private void initTitleBar() {
        Button titleLeftButtonTxt = (Button) findViewById(R.id.btn_title_left_button_txt);
        titleLeftButtonTxt.setVisibility(View.INVISIBLE);

        ImageButton titleLeftButton = (ImageButton) findViewById(R.id.btn_title_left_button);
        titleLeftButton.setImageResource(R.drawable.title_button_back_select);
        titleLeftButton.setVisibility(View.VISIBLE);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button titleRightButton = (Button) findViewById(R.id.btn_title_right_button_txt);
        titleRightButton.setVisibility(View.VISIBLE);
        titleRightButton.setText(R.string.btn_save);
        titleRightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSaveClicked();
            }
        });

        TextView titleView = (TextView) findViewById(R.id.tv_title);
        if (mode == MODE_CREATE) {
            titleView.setText(R.string.title_message_contact_add);
        } else if (mode == MODE_EDIT || mode == MODE_IMPORT) {
            titleView.setText(R.string.title_message_contact_edit);
        }
    }

    /**
     * Only edit mode shows and wires the button; in the other modes it keeps the visibility set in
     * the layout.
     */
    private void initDeleteButton() {
        if (mode == MODE_EDIT) {
            Button deleteBtn = (Button) findViewById(R.id.btn_delete_contact);
            deleteBtn.setVisibility(View.VISIBLE);
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onDeleteClicked();
                }
            });
        }
    }

    /**
     * Both guards only log. The confirmation goes through showDialog, so DIALOG_DELETE_CONTACT is
     * built once and then reused.
     */
    private void onDeleteClicked() {
        if (mode != MODE_EDIT) {
            LOGGER.warn("onDeleteButtonClicked is called in non edit mode");
        } else if (contact == null) {
            LOGGER.warn("m_contact is not ready when delete button is clicked");
        } else {
            showDialog(DIALOG_DELETE_CONTACT);
        }
    }

    private void onSaveClicked() {
        // validatePhones and validateEmails add the phone and email rows to editedContact, so they
        // must run before the save calls; the contact from buildContactFromForm holds only names,
        // notification texts and the call-block type. A failed check has already shown its own
        // dialog, so the method just returns.
        editedContact = buildContactFromForm();
        if (editedContact == null) {
            LOGGER.warn("build new contact failed");
        } else if (!validatePhones(editedContact) || !validateEmails(editedContact)) {
            return;
        } else if (!editedContact.isEmpty()) {
            // In create mode a successful save goes straight to the contact-added dialog. In
            // import mode it first asks whether to delete the system contact, and that dialog then
            // leads to the same confirmation.
            if (mode == MODE_CREATE || mode == MODE_IMPORT) {
                boolean result = saveNewContact(editedContact, contactPhoto);
                if (result) {
                    if (mode == MODE_IMPORT) {
                        showDialog(DIALOG_DELETE_SYSTEM_CONTACT);
                    } else {
                        showDialog(DIALOG_CONTACT_ADDED);
                    }
                }
            } else if (mode == MODE_EDIT) {
                // The id set here is what makes updateContact target the existing record.
                // ACTION_EDIT in the result intent tells the caller this was an edit, not the
                // ACTION_DELETE set by deleteContact.
                editedContact.setId(contactId);
                boolean result = updateContact(editedContact, contactPhoto);
                if (result) {
                    Intent updateResultIntent = new Intent();
                    updateResultIntent.setAction(Intent.ACTION_EDIT);
                    setResult(Activity.RESULT_OK, updateResultIntent);

                    Intent replyIntent = new Intent("welvelix.intent.action.CONTACTS_CHANGED");
                    sendBroadcast(replyIntent);
                    sendBroadcast(new Intent("welvelix.contacts.photos.udpate"));

                    finish();
                }
            }
        } else if (mode == MODE_EDIT) {
            //An empty contact is not saved: offer to delete it when editing,
            //otherwise tell that it can't be empty.
            showDialog(DIALOG_DELETE_CONTACT);
        } else {
            // Reached for an empty contact in create or import mode; nothing is saved.
            showDialog(DIALOG_EMPTY_CONTACT);
        }
    }

    /**
     * The notification texts are taken exactly as typed. An empty field stays empty here, and only
     * the contact-added dialog falls back to the hint.
     */
    private Contact buildContactFromForm() {
        ThinkListAdapter adapterName = nameList.getAdapter();
        String firstName = ((ThinkListTextElement) adapterName.getItem(0)).getText();
        String lastName = ((ThinkListTextElement) adapterName.getItem(1)).getText();
        String company = ((ThinkListTextElement) adapterName.getItem(2)).getText();
        String notificationFrom = spoofNameEdit.getText().toString();
        String notificationText = spoofMessageEdit.getText().toString();
        Contact contactTmp = new Contact(firstName, lastName, notificationFrom, notificationText);
        contactTmp.setCompany(company);
        contactTmp.setCallBlockType(callBlockType);

        return contactTmp;
    }

    /**
     * Builds a new one-row adapter on each call instead of editing the old row. The label and icon
     * come from ContactDataManager for the current callBlockType, and tapping the row opens
     * DIALOG_CALL_BLOCK_TYPE.
     */
    private void refreshCallBlockItem() {
        callBlockList = (ThinkList) findViewById(R.id.tlv_call_block_type);
        List<ThinkListElement> items = new LinkedList<>();

        String label = ContactDataManager.getCallBlockTypeLabel(this, callBlockType);
        final Drawable icon = ContactDataManager.getBlockIcon(this, callBlockType);
        ThinkListIconItem item = new ThinkListIconItem(this, 0, getString(R.string.head_call_block_type), label, icon, null);
        item.setThinkItemClickListener(callBlockClickListener);
        item.setBackgroundResource(R.drawable.list_item_select);
        items.add(item);

        ThinkListAdapter adapter = new ThinkListAdapter(items);
        callBlockList.setAdapter(adapter);
    }

    /**
     * Every path ends in deleteContact. Yes first restores the contact to the system address book;
     * then, with the SMS box checked, deletion waits for SmsRestoreHandler, and otherwise it
     * happens at once. No and cancel delete without restoring. The phone list is read once, when
     * showDialog first creates this dialog.
     */
    private Dialog createRestoreDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogContent = inflater.inflate(R.layout.dialog_content_restore_contact, null, false);

        TextView contentView = (TextView) dialogContent.findViewById(R.id.tv_dialog_content);
        contentView.setText(R.string.dialog_content_restore_contact);

        ListView listView = (ListView) dialogContent.findViewById(R.id.lv_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.list_item_existed_phone);

        // These numbers are both listed in the dialog and passed to RestoreSmsTask, so the user
        // sees exactly the numbers whose messages are restored.
        List<Contact.ContactEntry> phoneList = contact.getPhones();
        final ArrayList<String> phones = new ArrayList<>();

        if (phoneList != null && phoneList.size() > 0) {
            for (Contact.ContactEntry entry : phoneList) {
                adapter.add(entry.value);
                phones.add(entry.value);
            }
        }
        listView.setAdapter(adapter);

        Dialog dlg = new DialogBuilder(ContactEditActivity.this)
                .setTitle(R.string.dialog_title_restore_sys_contact)
                .setView(dialogContent)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The restore result only controls the toast; the later steps run whether
                        // or not it succeeded.
                        if (contactRepository.restoreToSystemContacts(contact.getId())) {
                            CommonUtils.showToast(ContactEditActivity.this, getString(R.string.toast_restore_contact));
                        }

                        CheckBox restoreCheckBox = (CheckBox) dialogContent.findViewById(R.id.restore_sys_sms_checkBox);
                        if (restoreCheckBox.isChecked()) {
                            RestoreSmsTask restorer = new RestoreSmsTask(ContactEditActivity.this, phones);
                            SmsRestoreHandler restoreHandler = new SmsRestoreHandler(restorer);
                            restorer.setListener(restoreHandler);
                            restorer.execute();
                        } else {
                            deleteContact(contact);
                            finish();
                        }
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteContact(contact);
                        finish();
                    }
                })
                .create();

        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                deleteContact(contact);
                finish();
            }
        });

        return dlg;
    }

    /**
     * Returns false when the saved contact has no phones or the task reports zero messages, and
     * the caller then finishes. When it returns true, the import dialog or SmsImportHandler takes
     * over finishing.
     */
    private boolean importSystemSms() {
        if (editedContact == null || editedContact.getPhones() == null || editedContact.getPhones().size() <= 0) {
            return false;
        }
        List<String> phones = new ArrayList<>();

        List<Contact.ContactEntry> phoneList = editedContact.getPhones();
        if (phoneList != null && phoneList.size() > 0) {
            for (Contact.ContactEntry entry : phoneList) {
                phones.add(entry.value);
            }
        }

        // getMessageCount is read before the dialog appears, so a contact without matching
        // messages skips the import prompt.
        ImportSmsTask importer = new ImportSmsTask(this, phones);
        if (importer.getMessageCount() > 0) {
            showImportSmsDialog(phones, importer);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The order of choices must match the switch: index 0 takes a photo and index 1 picks one.
     */
    private Dialog createPhotoSourceDialog() {
        String[] choices = new String[2];
        choices[0] = getString(R.string.take_photo);
        choices[1] = getString(R.string.pick_photo);

        DialogBuilder builder = new DialogBuilder(this);
        builder.setTitle(R.string.dialog_title_contact_icon);
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case 0:
                        takePhoto();
                        break;
                    case 1:
                        pickPhoto();
                        break;
                    default:
                        break;
                }
            }
        });

        return builder.create();
    }

    /**
     * Any exception while starting the crop activity, including a missing one, is logged and
     * turned into a toast; the photo stays unchanged.
     */
    protected void cropImage(Uri pickedImageUri) {
        try {
            startActivityForResult(createCropIntent(pickedImageUri), REQUEST_PHOTO_CROP_PHOTO);
        } catch (Exception e) {
            LOGGER.warn("Cannot crop image, " + e.getMessage());
            Toast.makeText(ContactEditActivity.this, R.string.toast_photo_picker_not_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true on every call. The dialog is built once by onCreateDialog and then reused.
     */
    boolean showPhotoSourceDialog() {
        showDialog(DIALOG_PHOTO_SOURCE);
        return true;
    }

    /**
     * Wraps the capture file in a file Uri for the crop intent. Failures take the same toast path
     * as cropImage.
     */
    protected void cropFile(File pickedFile) {
        try {
            startActivityForResult(createCropIntent(Uri.fromFile(pickedFile)), REQUEST_PHOTO_CROP_PHOTO);
        } catch (Exception e) {
            LOGGER.warn("Cannot crop image, " + e.getMessage());
            Toast.makeText(ContactEditActivity.this, R.string.toast_photo_picker_not_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Items are matched by their text resource id, not by position: allow sets 0 and block sets 1.
     * The row is rebuilt only when the value actually changes, and the menu dismisses itself after
     * any choice.
     */
    public CallBlockMenu createCallBlockMenu() {
        final CallBlockMenu dlg = new CallBlockMenu(this);
        dlg.setTitle(R.string.dialog_callblock_pop_menu_title);
        dlg.setItems(new CallBlockMenu.BlockTypeItem[]{
                new CallBlockMenu.BlockTypeItem(R.drawable.ic_callblock_allow_incoming, R.string.call_block_type_allow_incoming),
                new CallBlockMenu.BlockTypeItem(R.drawable.ic_callblock_block_incoming, R.string.call_block_type_block_incoming)
        });

        dlg.setListener(new CallBlockMenu.BlockTypeListener() {
            @Override
            public void onItemSelected(CallBlockMenu.BlockTypeItem item, int position) {
                switch (item.textResId) {
                    case R.string.call_block_type_allow_incoming:
                        if (callBlockType != 0) {
                            callBlockType = 0;
                            refreshCallBlockItem();
                        }
                        break;

                    case R.string.call_block_type_block_incoming:
                        if (callBlockType != 1) {
                            callBlockType = 1;
                            refreshCallBlockItem();
                        }
                        break;
                    default:
                        break;
                }

                dlg.dismiss();
            }
        });

        dlg.setCanceledOnTouchOutside(true);
        return dlg;
    }

    /**
     * photoFile is set before the camera starts, so onActivityResult can crop the file and
     * onSaveInstanceState can keep its path if the activity is recreated meanwhile. The result of
     * mkdirs is not checked. Only ActivityNotFoundException is caught.
     */
    protected void takePhoto() {
        try {
            CAMERA_DIR.mkdirs();
            photoFile = new File(CAMERA_DIR, createImageFileName());
            startActivityForResult(createCaptureIntent(photoFile), REQUEST_PHOTO_CAPTURE_PHOTO);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.toast_photo_picker_not_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing picker app gives the same toast as a missing camera.
     */
    protected void pickPhoto() {
        try {
            startActivityForResult(createPickPhotoIntent(), REQUEST_PHOTO_PICKER_FROM_CONTACT);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.toast_photo_picker_not_found, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // This runs before the result code check, so the camera file is removed whether the crop
        // succeeded or was cancelled. photoFile is cleared only when delete() did not throw.
        if (isCropOfCameraFile(requestCode)) {
            try {
                photoFile.delete();
                photoFile = null;
            } catch (SecurityException e) {
                LOGGER.warn(e.getMessage());
            }
        }

        // The camera-file cleanup above runs even for cancelled results; everything below needs
        // RESULT_OK.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_PHOTO_PICKER_FROM_CONTACT:
                if (photoEditor != null) {
                    // Before KitKat the picker has already cropped the image and returns the
                    // bitmap directly. From KitKat on, the returned Uri is resolved to a file
                    // path; a null path or any exception drops the pick without a message, and
                    // otherwise the file goes on to cropping.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        Bitmap bitmap = resultData.getParcelableExtra("data");
                        photoEditor.setPhotoBitmap(bitmap);
                    } else {
                        Uri pickedImage = resultData.getData();
                        Uri pictureUri;
                        try {
                            String imagePath = FileUtils.getPath(getApplicationContext(), pickedImage);
                            if (imagePath == null) {
                                return;
                            }
                            File f = new File(imagePath);
                            pictureUri = Uri.fromFile(f);
                        } catch (Exception e) {
                            return;
                        }
                        cropImage(pictureUri);
                    }
                }
                break;
            case REQUEST_PHOTO_CROP_PHOTO:
                if (photoEditor != null) {
                    // The crop returns its bitmap in the "data" extra because createCropIntent set
                    // return-data.
                    Bitmap bitmap = resultData.getParcelableExtra("data");
                    photoEditor.setPhotoBitmap(bitmap);

                    //在SDcard里面删除这张图片
                    Uri cropImage = resultData.getData();
                    // Some crop activities also return a data Uri for a saved copy. That file is
                    // deleted by path and then passed to FileUtils.scanFiles. A Uri that does not
                    // resolve to a path is only logged.
                    if (cropImage != null) {
                        try {
                            String uriPath = FileUtils.getPath(getApplicationContext(), cropImage);
                            if (uriPath != null) {
                                FileDeleter.delete(uriPath);
                                FileUtils.scanFiles(getApplicationContext(), new String[]{uriPath}, null);
                            } else {
                                LOGGER.error("image crop file delete failed");
                            }
                        } catch (Exception e) {
                            LOGGER.error("image crop file delete with exception");
                        }
                    }

                }
                break;
            case REQUEST_PHOTO_CAPTURE_PHOTO:
                // A successful capture is chained into the crop. The captured file is removed when
                // the crop result arrives, by the check at the top of this method.
                cropFile(photoFile);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // requestWindowFeature must be called before setContentView, which follows below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Created before the mode branches, because edit and import load the contact through it.
        contactRepository = new ContactDataManager(this);

        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_EDIT.equals(action)) {
            mode = MODE_EDIT;
            contactId = intent.getLongExtra("ContactId", -1);
            // Edit and import require the extra; without it the activity throws in onCreate and
            // does not open.
            if (contactId == -1) {
                throw new IllegalStateException("Edit contact but does not pass contact id in intent");
            } else {
                contact = contactRepository.getContact(contactId);
            }
        } else if ("ActionImport".equals(action)) {
            mode = MODE_IMPORT;
            contactId = intent.getLongExtra("ContactId", -1);
            if (contactId == -1) {
                throw new IllegalStateException("Import contact but does not pass contact id in intent");
            } else {
                contact = contactRepository.loadSystemContact(contactId);
            }
        } else {
            initialPhoneNumber = getIntent().getStringExtra("PhoneNumber");
            mode = MODE_CREATE;
        }

        setContentView(R.layout.activity_contact_edit);

        // The order matters: initPhotoEditor needs mode, contactId and contactRepository; the list
        // and field inits need contact; initCallBlockType needs its list view to exist.
        initTitleBar();
        initPhotoEditor(savedState);
        initDeleteButton();
        initContactViews(savedState);
        initNotificationFields(savedState);
        initCallBlockType(savedState);

        // Restores the capture path last, so a camera result that arrives after recreation can
        // still be cropped and its file deleted.
        if (savedState != null && !TextUtils.isEmpty(savedState.getString(BUNDLE_PHOTO_FILE))) {
            photoFile = new File(savedState.getString(BUNDLE_PHOTO_FILE));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // OK does not delete here; it opens the restore dialog, which does the deletion on
            // each of its paths.
            case DIALOG_DELETE_CONTACT:
                // delete
                dialog = new DialogBuilder(ContactEditActivity.this).setMessage(R.string.dialog_content_delete_contact)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showDialog(DIALOG_RESTORE_CONTACT);
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, null).create();
                break;
            case DIALOG_RESTORE_CONTACT:
                dialog = createRestoreDialog();
                break;
            case DIALOG_PHOTO_SOURCE:
                dialog = createPhotoSourceDialog();
                break;
            case DIALOG_EMPTY_CONTACT:
                dialog = new DialogBuilder(ContactEditActivity.this)
                        .setMessage(R.string.dialog_content_empty_contact)
                        .setPositiveButton(R.string.btn_ok, null)
                        .create();
                break;
            case DIALOG_DELETE_SYSTEM_CONTACT: //Dialog for delete system contact
                dialog = new DialogBuilder(ContactEditActivity.this)
                        .setMessage(R.string.dialog_content_delete_system_contact)
                        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // A failed deletion is only logged. Yes, No and cancel all
                                // continue to the contact-added dialog.
                                boolean result = contactRepository.deleteSystemContact(contactId);
                                if (!result) {
                                    LOGGER.warn("fail to delete system contact with id " + contactId);
                                }
                                showDialog(DIALOG_CONTACT_ADDED);
                            }
                        })
                        .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showDialog(DIALOG_CONTACT_ADDED);
                            }
                        }).create();
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showDialog(DIALOG_CONTACT_ADDED);
                    }
                });
                break;

            // Shows after creating contact, which prompts user the contact is successfully added.
            case DIALOG_CONTACT_ADDED:
                // An empty field falls back to its hint, which initNotificationFields sets to the
                // default string. Because the dialog is cached by id, these values are fixed at
                // its first creation.
                String fromName = spoofNameEdit.getText().toString();
                if (CommonUtils.isEmpty(fromName)) {
                    fromName = spoofNameEdit.getHint().toString();
                }
                String messages = spoofMessageEdit.getText().toString();
                if (CommonUtils.isEmpty(messages)) {
                    messages = spoofMessageEdit.getHint().toString();
                }

                LayoutInflater inflater = LayoutInflater.from(this);
                View dialogContent = inflater.inflate(R.layout.dialog_content_and_list, null, false);
                TextView contentTV = (TextView) dialogContent.findViewById(R.id.tv_dialog_content);
                contentTV.setText(R.string.dialog_content_contact_added);

                ListView listView = (ListView) dialogContent.findViewById(R.id.lv_list);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.list_item_existed_phone);
                adapter.add(getString(R.string.dialog_content_item_spoof_name, fromName));
                adapter.add(getString(R.string.dialog_content_item_spoof_message, messages));
                listView.setAdapter(adapter);

                dialog = new DialogBuilder(ContactEditActivity.this)
                        .setTitle(R.string.dialog_title_contact_added)
                        .setView(dialogContent)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // The broadcast is sent before the SMS import prompt. The activity
                                // finishes here only when importSystemSms returns false.
                                Intent broadCastIntent = new Intent("welvelix.intent.action.CONTACTS_CHANGED");
                                sendBroadcast(broadCastIntent);

                                //import sys sms
                                boolean result = importSystemSms();
                                if (!result) {
                                    finish();
                                }
                            }
                        }).create();
                // The dialog cannot be cancelled, so the OK handler is the only way out and the
                // broadcast and import step always follow it.
                dialog.setCancelable(false);
                break;
            case DIALOG_CALL_BLOCK_TYPE: {

                //统计进入选择拨号盾类别对话框的次数
                Tracker.getInstance().trackPageView("/SelectContactCallBlockTypeDialog");

                dialog = createCallBlockMenu();
                break;
            }
            default:
                break;
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // super.onDestroy runs first. Then each dialog tracked by showManagedDialog is dismissed
        // if it is still showing; dialogs from showDialog are left to the Activity.
        for (Dialog dialog : managedDialogs) {
            dismissSafely(dialog);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each key here is read back by the matching init method or by onCreate.
        outState.putParcelableArrayList(BUNDLE_NAME, collectNameEntries());
        outState.putParcelableArrayList(BUNDLE_PHONE, collectPhoneEntries());
        outState.putParcelableArrayList(BUNDLE_EMAIL, collectEmailEntries());
        outState.putString(BUNDLE_SPOOF_NAME, spoofNameEdit.getText().toString());
        outState.putString(BUNDLE_SPOOF_MESSAGE, spoofMessageEdit.getText().toString());
        outState.putInt(BUNDLE_CALL_BLOCK_TYPE, callBlockType);

        // Photo bytes are written only when present, which matches the non-empty check in
        // initPhotoEditor.
        if (contactPhoto != null && contactPhoto.hasData()) {
            outState.putByteArray(BUNDLE_PHOTO_DATA, contactPhoto.getData());
        }
        // Keeps the capture path, so a camera or crop result that arrives after recreation still
        // finds its file.
        if (photoFile != null) {
            outState.putString(BUNDLE_PHOTO_FILE, photoFile.getPath());
        }
    }

    /**
     * Field initializers run when the object is built, before onCreate, so this listener already
     * exists when initCallBlockType calls refreshCallBlockItem.
     */
    private ThinkListClickable.ThinkItemClickListener callBlockClickListener = new ThinkListClickable.ThinkItemClickListener() {
        @Override
        public void onThinkItemClick(View v, int groupPos, int childPos) {
            showDialog(ContactEditActivity.DIALOG_CALL_BLOCK_TYPE);
        }
    };

    /**
     * Receives the ImportSmsTask callbacks. onStart opens a progress dialog sized to the message
     * count, and onProgress updates it with the running count. onFinished and onCancelled close
     * the dialog, show a toast if any messages were imported and finish the activity.
     */
    class SmsImportHandler implements ImportSmsTask.ImportSmsListener {
        private ImportSmsTask importer;
        private int savedCount = 0;

        public SmsImportHandler(ImportSmsTask importer) {
            this.importer = importer;
        }

        @Override
        public void onStart(int count) {
            // A new ProgressDialog is created for each onStart and tracked through
            // showManagedDialog, so onDestroy can dismiss it.
            importProgress = new ProgressDialog(ContactEditActivity.this);
            importProgress.setTitle(R.string.dialog_title_import_sys_msg);
            importProgress.setIcon(0);
            importProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            importProgress.setCancelable(false);
            importProgress.setMax(count);
            // Cancel stops the task with cancel(true) and finishes the activity right away,
            // without waiting for onCancelled.
            importProgress.setButton(DialogInterface.BUTTON_POSITIVE,
                    ContactEditActivity.this.getText(R.string.btn_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (importer != null) {
                                importer.cancel(true);
                            }

                            ContactEditActivity.this.finish();
                        }
                    }
            );
            importProgress.setProgress(0);
            showManagedDialog(importProgress);
        }

        @Override
        public void onCancelled() {
            if (importProgress != null) {
                importProgress.dismiss();
            }
            if (savedCount > 0) {
                String text = getString(R.string.toast_text_import_sys_msg_done, savedCount);
                CommonUtils.showToast(ContactEditActivity.this, text);
            }

            ContactEditActivity.this.finish();
        }

        @Override
        public void onProgress(int count) {
            // The last count is kept so that onCancelled can report how many messages were
            // imported before the cancel.
            savedCount = count;
            if (importProgress != null) {
                importProgress.setProgress(count);
            }
        }

        @Override
        public void onFinished(int count) {
            if (importProgress != null) {
                importProgress.dismiss();
            }

            if (count > 0) {
                String text = getString(R.string.toast_text_import_sys_msg_done, count);
                CommonUtils.showToast(ContactEditActivity.this, text);
            }
            ContactEditActivity.this.finish();
        }
    }

    /**
     * Receives the RestoreSmsTask callbacks. Each end path deletes the local contact and then
     * finishes, including the message shown when there is nothing to restore. This completes the
     * deferred delete from createRestoreDialog.
     */
    class SmsRestoreHandler implements RestoreSmsTask.RestoreCallback {
        private RestoreSmsTask restorer;
        private int restoredCount = 0;

        public SmsRestoreHandler(RestoreSmsTask restorer) {
            this.restorer = restorer;
        }

        @Override
        public void onProgress(int count) {
            restoredCount = count;
            if (restoreProgress != null) {
                restoreProgress.setProgress(count);
            }
        }

        @Override
        public void onCancelled() {
            if (restoreProgress != null) {
                restoreProgress.dismiss();
            }

            if (restoredCount > 0) {
                String text = getString(R.string.toast_restore_sys_msg_done, restoredCount);
                CommonUtils.showToast(ContactEditActivity.this, text);
            }

            // Deletion happens after a cancel too, so a cancelled restore still removes the
            // contact.
            deleteContact(contact);
            ContactEditActivity.this.finish();
        }

        @Override
        public void onFinished(int count) {
            if (restoreProgress != null) {
                restoreProgress.dismiss();
            }
            if (count > 0) {
                String text = getString(R.string.toast_restore_sys_msg_done, count);
                CommonUtils.showToast(ContactEditActivity.this, text);
            }

            deleteContact(contact);
            ContactEditActivity.this.finish();
        }

        @Override
        public void onStart(int count) {
            // With zero messages no progress dialog is created. A plain message appears instead,
            // and its OK or cancel performs the delete and finish.
            if (count > 0) {
                restoreProgress = new ProgressDialog(ContactEditActivity.this);
                restoreProgress.setIcon(0);
                restoreProgress.setTitle(R.string.dialog_title_restore_sys_sms);
                restoreProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                restoreProgress.setCancelable(false);
                restoreProgress.setMax(count);
                restoreProgress.setButton(DialogInterface.BUTTON_POSITIVE,
                        ContactEditActivity.this.getText(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            // Only cancels the task; deleting and finishing are left to the
                            // callbacks.
                            public void onClick(DialogInterface dialog, int which) {
                                if (restorer != null) {
                                    restorer.cancel(true);
                                }
                            }
                        }
                );
                restoreProgress.setProgress(0);
                showManagedDialog(restoreProgress);
            } else {
                Dialog dialog = new DialogBuilder(ContactEditActivity.this).setMessage(
                        R.string.text_no_msg_to_restore)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteContact(contact);
                                ContactEditActivity.this.finish();
                            }
                        }).create();
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        deleteContact(contact);
                        ContactEditActivity.this.finish();
                    }
                });
                showManagedDialog(dialog);
            }
        }
    }

    /**
     * Listens both for taps on the photo and for clicks in its own options dialog. With a photo,
     * the options offer remove (index 0) or change (index 1), and change opens the photo source
     * dialog; without a photo, the source dialog opens directly. The options dialog is shown with
     * show(), not through showManagedDialog.
     */
    private class PhotoEditorHandler implements DialogInterface.OnClickListener, PhotoEditorContract.PhotoEditorListener {
        private PhotoEditorView photoEditor;

        public PhotoEditorHandler(PhotoEditorView photoEditor) {
            this.photoEditor = photoEditor;
        }

        public Dialog createPhotoOptionsDialog() {
            String[] choices = new String[2];
            choices[0] = getString(R.string.remove_picture);
            choices[1] = getString(R.string.change_picture);

            DialogBuilder builder = new DialogBuilder(ContactEditActivity.this);
            builder.setTitle(R.string.dialog_title_contact_icon);
            builder.setItems(choices, this);

            return builder.create();
        }

        @Override
        public void onPhotoEditorEvent(int type) {
            // Events of any other type are ignored.
            if (type == EVENT_PHOTO_CLICKED) {
                if (photoEditor.hasPhoto()) {
                    createPhotoOptionsDialog().show();
                } else {
                    showPhotoSourceDialog();
                }
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Remove passes null to setPhotoBitmap.
            switch (which) {
                case 0:
                    photoEditor.setPhotoBitmap(null);
                    break;
                case 1:
                    showPhotoSourceDialog();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles a tap on a phone or email row's label. It offers the labels from labelsResId, whose
     * positions match valueArray. The entry at customIndex opens free text input instead of
     * picking a fixed label.
     */
    private final class LabelTypeSelector implements ThinkListEditItem.PromptClickListener {
        private int labelsResId;
        private int[] valueArray;
        private int customIndex;

        public LabelTypeSelector(int labelsResId, int[] valueArray, int customIndex) {
            this.labelsResId = labelsResId;
            this.valueArray = valueArray;
            this.customIndex = customIndex;
        }

        /**
         * An empty entry leaves both the label and the type unchanged. Otherwise the typed text
         * becomes the label, and the custom type value is stored as promptLabel's tag.
         */
        private Dialog createCustomLabelDialog(final View promptLabel, final TextView promptTV) {
            final EditText input = new EditText(ContactEditActivity.this);
            return new DialogBuilder(ContactEditActivity.this).setTitle(R.string.dialog_title_input_custom_label)
                    .setView(input)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String customLabel = input.getText().toString();
                            if (!CommonUtils.isEmpty(customLabel)) {
                                promptTV.setText(customLabel);
                                promptLabel.setTag(valueArray[customIndex]);
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, null).create();
        }

        @Override
        public void onPromptClick(final View promptLabel, final TextView promptTV, int labelType) {
            // The label resource array and valueArray are matched by index. For example, choosing
            // position 2 shows labels[2] and tags valueArray[2], so both arrays need the same
            // order and length.
            CharSequence[] labelTypes = getResources().getTextArray(labelsResId);
            final AlertDialog dlg = new DialogBuilder(ContactEditActivity.this)
                    .setTitle(R.string.dialog_title_choose_sub_bype)
                    .setItems(labelTypes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The custom entry opens a second dialog, and nothing changes until OK
                            // is pressed there.
                            if (which == customIndex) {
                                Dialog customDialog = createCustomLabelDialog(promptLabel, promptTV);
                                showManagedDialog(customDialog);
                            } else {
                                String[] labels = getResources().getStringArray(labelsResId);
                                promptTV.setText(labels[which]);
                                promptLabel.setTag(valueArray[which]);
                            }
                        }
                    }).create();
            showManagedDialog(dlg);
        }
    }
}
