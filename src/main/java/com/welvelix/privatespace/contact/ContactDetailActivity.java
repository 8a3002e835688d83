/*
 * Shows one stored contact's details and lets the user change its call-block type and spoof
 * notification text, import or restore its messages, and restore it to the system contacts.
 * onCreate reads the contact id from the launching intent and loads the contact into the shared
 * `contact` field through ContactDataManager. refreshContent then rebuilds every ThinkList section
 * from that field. Row clicks open managed dialogs by id through showDialog, so onCreateDialog
 * builds each dialog once and onPrepareDialog refills the spoof fields before every showing.
 * Changes are saved through the same data manager and only the affected section is redrawn; a
 * result from the edit screen either reloads everything or, after a delete, closes this screen
 * with a delete result.
 */
package com.welvelix.privatespace.contact;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelix.common.CommonUtils;
import com.welvelix.common.Logger;
import com.welvelix.common.Tracker;
import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.common.ui.dialog.DialogBuilder;
import com.welvelix.common.ui.thinklist.ThinkLabelItem;
import com.welvelix.common.ui.thinklist.ThinkList;
import com.welvelix.common.ui.thinklist.ThinkListAdapter;
import com.welvelix.common.ui.thinklist.ThinkListClickable;
import com.welvelix.common.ui.thinklist.ThinkListElement;
import com.welvelix.common.ui.thinklist.ThinkListIconItem;
import com.welvelix.common.ui.thinklist.ThinkTextItem;
import com.welvelix.privatespace.contact.model.Contact;
import com.welvelix.privatespace.contact.model.ContactFormats;
import com.welvelix.privatespace.contact.model.ContactPhoto;
import com.welvelix.privatespace.contact.view.CallBlockMenu;
import com.welvelix.privatespace.message.DefaultSmsHelper;
import com.welvelix.privatespace.message.MsgComposeActivity;
import com.welvelix.privatespace.message.SmsImportDialog;
import com.welvelix.privatespace.message.SmsRestorer;
import com.welvelix.privatespacefree.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 联系人详情页面，显示联系人基本信息，支持编辑/删除/联系人回复短信/设置骗子通知/从系统导入短信记录操作
 */
public class ContactDetailActivity extends ThinkActivity {

    private static final Logger LOG = new Logger(ContactDetailActivity.class.getSimpleName());

    /**
     * Request code for ContactEditActivity (0x1b = 27). ContactImportActivity uses the same value,
     * and both onActivityResult methods compare against it.
     */
    public static final int REQUEST_EDIT_CONTACT = 0x1b;

    /**
     * Managed dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them,
     * so the two values must stay distinct.
     */
    private static final int DIALOG_UPDATE_SPOOF_CONTENT = 0;
    private static final int DIALOG_SELECT_CALL_BLOCK_TYPE = 1;

    /**
     * Item ids of the two action rows; contactActionListener receives them as its id argument to
     * pick the action.
     */
    private static final int ACTION_IMPORT_SYSTEM_SMS = 0;
    private static final int ACTION_RESTORE_CONTACT = 1;

    /**
     * Created once in onCreate and used for every read and save on this screen.
     */
    private ContactDataManager contactDao;
    /**
     * Shared by all sections and dialogs; setters change it in place and updateContact persists
     * it. onActivityResult may replace it with a fresh copy.
     */
    private Contact contact;

    /**
     * Kept so that loadPhoto, the edit button and onActivityResult can reload by id after the
     * contact object has changed.
     */
    private long contactId;

    /**
     * The back arrow finishes without setting a result. The edit button passes ACTION_EDIT and the
     * id, and the reply is handled in onActivityResult.
     */
    private void setupTitleBar() {

        ImageButton backButton = (ImageButton) findViewById(R.id.btn_title_left_button);
        backButton.setImageResource(R.drawable.title_button_back_select);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.title_message_contact_detail);

        // 编辑按钮
        View rightButtonTxt = findViewById(R.id.btn_title_right_button_txt);
        // The text variant of the right button is hidden so only the image edit button is shown.
        rightButtonTxt.setVisibility(View.GONE);
        ImageButton editButton = (ImageButton) findViewById(R.id.btn_title_right_button);
        editButton.setImageResource(R.drawable.title_button_edit);
        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContactDetailActivity.this, ContactEditActivity.class);
                intent.setAction(Intent.ACTION_EDIT);
                intent.putExtra("ContactId", contactId);
                // Started for a result so that onActivityResult can reload the details or close
                // after a delete.
                ContactDetailActivity.this.startActivityForResult(intent, REQUEST_EDIT_CONTACT);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_contact_detail);

        // The title bar is wired before the contact is loaded, so back and edit still work when
        // the contact is null.
        setupTitleBar();

        Intent inIntent = getIntent();
        // The id is -1 when the extra is missing. getContact decides what that returns, and
        // on null nothing is filled in.
        contactId = inIntent.getLongExtra("ContactId", -1);
        contactDao = new ContactDataManager(ContactDetailActivity.this);
        contact = contactDao.getContact(contactId);
        if (contact != null) {
            // Every setup method dereferences `contact`, so this null check guards the whole
            // refresh. Each section replaces its adapter completely, so running refreshContent
            // again redraws from the current contact without adding duplicate rows.
            refreshContent();
        }
    }

    /**
     * 刷新联系人容器
     */
    private void refreshContent() {
        // 显示名称数据
        setupNameList();
        // 显示电话数据
        setupPhoneList();
        // 显示邮箱数据
        setupEmailList();
        // 显示骗子通知设置数据
        setupSpoofList();
        // 显示手机拦截设置数据
        setupCallBlockList();
        // 显示联系人操作
        setupContactActions();
        // 显示联系人照片
        loadPhoto();
    }

    /**
     * 设置联系人名称显示数据
     */
    private void setupNameList() {
        // The name row (id 0) is bold, black and 20dip; the subtitle row (id 1) follows it.
        // Dividers are turned off so the two rows read as one header block.
        ThinkList nameListView = (ThinkList) findViewById(R.id.tlv_name);
        List<ThinkListElement> listElementList = new LinkedList<ThinkListElement>();

        // 联系人名称
        ThinkLabelItem nameItem = new ThinkLabelItem(this, 0, contact.getDisplayName(ContactDetailActivity.this));
        nameItem.setTextColor(Color.BLACK);
        nameItem.setTextBold(true);
        nameItem.setTextSizeInDip(20);
        listElementList.add(nameItem);
        // 联系人subtitle
        ThinkLabelItem subtitleItem = new ThinkLabelItem(this, 1, contact.getSubtitle());
        listElementList.add(subtitleItem);

        ThinkListAdapter adapter = new ThinkListAdapter(listElementList);
        adapter.setDividerVisible(false);
        nameListView.setAdapter(adapter);
    }

    /**
     * 设置联系人电话号码显示数据
     */
    private void setupPhoneList() {
        // Builds one row per phone entry. Tapping the row body dials through callNumberListener,
        // and tapping its operation panel opens the message composer. The whole list is hidden
        // when there are no entries or the list is null.
        ThinkList phoneListView = (ThinkList) findViewById(R.id.tlv_phone);
        List<Contact.ContactEntry> phoneList = contact.getPhoneEntries();
        if (null != phoneList && phoneList.size() > 0) {
            phoneListView.setVisibility(View.VISIBLE);
            List<ThinkListElement> phoneListElementList = new LinkedList<ThinkListElement>();
            for (final Contact.ContactEntry ce : phoneList) {
                // 手机号类型
                String phoneType = ContactFormats.PhoneFormatter.format(getResources(), ce.type, ce.label);
                ThinkListIconItem phoneEntry = new ThinkListIconItem(this, 0, phoneType, ce.value, getResources()
                        .getDrawable(R.drawable.msg_icon));
                // Copied into a final local so that each anonymous panel listener captures its own
                // entry's number.
                final String phoneNumber = ce.value;

                phoneEntry.setBackgroundResource(R.drawable.list_item_select);
                // callNumberListener reads the number back from the row's content, which is
                // ce.value passed to the constructor above.
                phoneEntry.setThinkItemClickListener(callNumberListener);

                // The operation panel can be null; in that case the row only offers the dial
                // action.
                LinearLayout operationPanel = phoneEntry.getOperationPanel();
                if (operationPanel != null) {
                    operationPanel.setBackgroundResource(R.drawable.list_item_select);
                    operationPanel.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ContactDetailActivity.this, MsgComposeActivity.class);
                            intent.putExtra("bundle_contact_phone_number", phoneNumber);
                            startActivity(intent);
                        }
                    });
                }

                phoneEntry.refresh();
                phoneListElementList.add(phoneEntry);
            }

            ThinkListAdapter adapter = new ThinkListAdapter(phoneListElementList);
            phoneListView.setAdapter(adapter);
        } else {
            phoneListView.setVisibility(View.GONE);
        }
    }

    /**
     * 设置骗子通知显示数据
     */
    private void setupSpoofList() {
        // 更新，加载骗子通知内容
        String spoofFromName = ContactDataManager.getFromNameOrDefault(ContactDetailActivity.this,
                contact.getSpoofName());
        // Both values go through the same OrDefault helpers that the edit dialog uses, so the rows
        // show exactly the text the dialog starts with.
        String spoofMessages = ContactDataManager.getMessagesNameOrDefault(ContactDetailActivity.this,
                contact.getSpoofMessage());

        ThinkList spoofListView = (ThinkList) findViewById(R.id.tlv_spoof_notification);
        List<ThinkListElement> spoofListElementList = new LinkedList<ThinkListElement>();

        // 摘要标题
        ThinkListIconItem spoofNameEntry = new ThinkListIconItem(this, 0, getString(R.string.head_spoof_name),
                spoofFromName, null);
        // Both spoof rows share spoofListener, so tapping either one opens the same edit dialog.
        spoofNameEntry.setThinkItemClickListener(spoofListener);
        spoofNameEntry.setBackgroundResource(R.drawable.list_item_select);
        spoofListElementList.add(spoofNameEntry);

        // 摘要标题
        ThinkListIconItem spoofMessageEntry = new ThinkListIconItem(this, 0, getString(R.string.head_spoof_message),
                spoofMessages, null);
        spoofMessageEntry.setThinkItemClickListener(spoofListener);
        spoofMessageEntry.setBackgroundResource(R.drawable.list_item_select);
        spoofListElementList.add(spoofMessageEntry);

        ThinkListAdapter spoofAdapter = new ThinkListAdapter(spoofListElementList);
        spoofListView.setAdapter(spoofAdapter);
    }

    /**
     * 设置来电拦截显示数据
     */
    private void setupCallBlockList() {

        // The label and the icon are both derived from the current call-block type. The menu's
        // selection handler re-runs this method so both change together.
        ThinkList callBlockListView = (ThinkList) findViewById(R.id.tlv_call_block_type);
        String callBlockType = ContactDataManager.getCallBlockTypeLabel(ContactDetailActivity.this,
                contact.getCallBlockType());
        Drawable callBlockIcon = ContactDataManager.getBlockIcon(ContactDetailActivity.this, contact.getCallBlockType());

        List<ThinkListElement> callBlockListElementList = new LinkedList<ThinkListElement>();

        ThinkListIconItem callBlockTypeEntry = new ThinkListIconItem(this, 0, getString(R.string.head_call_block_type),
                callBlockType, callBlockIcon, null);
        callBlockTypeEntry.setThinkItemClickListener(callBlockListener);
        callBlockTypeEntry.setBackgroundResource(R.drawable.list_item_select);
        callBlockListElementList.add(callBlockTypeEntry);

        ThinkListAdapter callBlockAdapter = new ThinkListAdapter(callBlockListElementList);
        callBlockListView.setAdapter(callBlockAdapter);
    }

    /**
     * 设置联系人邮箱显示数据
     */
    private void setupEmailList() {

        // The header, divider and list are shown or hidden together. Email rows have no click
        // listener and act as display only.
        ThinkList emailListView = (ThinkList) findViewById(R.id.tlv_email);
        TextView emailHeader = (TextView) findViewById(R.id.table_header_email);
        View emailDivider = findViewById(R.id.list_section_divider_email);

        List<Contact.ContactEntry> emailList = contact.getEmailEntries();
        if (null != emailList && emailList.size() > 0) {
            emailHeader.setVisibility(View.VISIBLE);
            emailDivider.setVisibility(View.VISIBLE);

            emailListView.setVisibility(View.VISIBLE);
            List<ThinkListElement> emailListElementList = new LinkedList<ThinkListElement>();
            for (Contact.ContactEntry ce : emailList) {
                // 邮箱类型
                String emailType = ContactFormats.EmailFormatter.format(getResources(), ce.type, ce.label);
                ThinkListIconItem emailEntry = new ThinkListIconItem(this, 0, emailType, ce.value);
                emailListElementList.add(emailEntry);
            }

            ThinkListAdapter adapter = new ThinkListAdapter(emailListElementList);
            emailListView.setAdapter(adapter);
        } else {
            emailHeader.setVisibility(View.GONE);
            emailListView.setVisibility(View.GONE);
            emailDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Each row's item id is an ACTION_ constant, and contactActionListener switches on it.
     */
    private void setupContactActions() {
        ThinkList contactActionListView = (ThinkList) findViewById(R.id.tlv_contact_actions);
        List<ThinkListElement> contactActionListElementList = new LinkedList<ThinkListElement>();

        ThinkTextItem importSmsItem = new ThinkTextItem(this, ACTION_IMPORT_SYSTEM_SMS,
                getString(R.string.contact_menu_import_sys_sms));
        importSmsItem.setThinkItemClickListener(contactActionListener);
        contactActionListElementList.add(importSmsItem);

        ThinkTextItem restoreItem = new ThinkTextItem(this, ACTION_RESTORE_CONTACT,
                getString(R.string.contact_menu_restore_contact));
        restoreItem.setThinkItemClickListener(contactActionListener);
        contactActionListElementList.add(restoreItem);

        ThinkListAdapter contactActionAdapter = new ThinkListAdapter(contactActionListElementList);
        contactActionListView.setAdapter(contactActionAdapter);
    }

    /**
     * 加载联系人图片
     */
    private void loadPhoto() {
        ImageView photoView = (ImageView) findViewById(R.id.iv_photo);
        // The photo is read from the data manager by id, not from `contact`. The default head
        // image is used when there is no photo object or it has no photo.
        ContactPhoto photo = contactDao.getPhoto(contactId);
        if (null != photo && photo.hasPhoto()) {
            photoView.setImageBitmap(photo.getBitmap());
        } else {// 未设置图片加载资源默认头像。
            photoView.setImageResource(R.drawable.default_head);
        }
    }

    /**
     * The menu offers allow (position 0) and block (position 1). The selection handler reads and
     * changes the shared `contact`, so a cached menu still acts on the current data.
     */
    public CallBlockMenu createCallBlockDialog() {
        final CallBlockMenu callBlockMenu = new CallBlockMenu(this);

        callBlockMenu.setTitle(R.string.dialog_callblock_pop_menu_title);

        // 设置选择项
        CallBlockMenu.BlockTypeItem[] blockTypeItems = new CallBlockMenu.BlockTypeItem[] {
                new CallBlockMenu.BlockTypeItem(R.drawable.ic_callblock_allow_incoming, R.string.call_block_type_allow_incoming),
                new CallBlockMenu.BlockTypeItem(R.drawable.ic_callblock_block_incoming, R.string.call_block_type_block_incoming) };

        callBlockMenu.setBlockTypes(blockTypeItems);

        callBlockMenu.setOnBlockTypeListener(new CallBlockMenu.BlockTypeListener() {

            @Override
            public void onBlockTypeSelected(CallBlockMenu.BlockTypeItem item, int position) {
                // Branches on the item's title resource rather than its position, so the logic
                // does not depend on the order of blockTypeItems.
                switch (item.titleRes) {
                case R.string.call_block_type_allow_incoming:
                    // The contact is saved, the row redrawn and CONTACTS_CHANGED broadcast only when
                    // the type really changes. In this switch, 0 means allow incoming and 1 means
                    // block incoming. Choosing the current type only closes the menu.
                    if (contact.getCallBlockType() != 0) {
                        contact.setCallBlockType(0);
                        contactDao.updateContact(contact);
                        setupCallBlockList();
                        // 发送广播联系人数据改变。
                        Intent intent = new Intent("welvelix.intent.action.CONTACTS_CHANGED");
                        sendBroadcast(intent);
                    }
                    break;
                case R.string.call_block_type_block_incoming:
                    if (contact.getCallBlockType() != 1) {
                        contact.setCallBlockType(1);
                        contactDao.updateContact(contact);
                        setupCallBlockList();
                        // 发送广播联系人数据改变。
                        Intent intent = new Intent("welvelix.intent.action.CONTACTS_CHANGED");
                        sendBroadcast(intent);
                    }
                    break;
                default:
                    break;
                }
                // Dismissed for every choice, including unknown items and choosing the type that
                // is already set.
                callBlockMenu.dismiss();
            }

        });

        callBlockMenu.setCanceledOnTouchOutside(true);
        return callBlockMenu;
    }

    /**
     * 号码拦截点击事件
     */
    private ThinkListClickable.ItemClickListener callBlockListener = new ThinkListClickable.ItemClickListener() {
        @Override
        public void onThinkItemClick(View clickedView, int itemId, int argInt) {
            // On the first showDialog call, Android builds the dialog through onCreateDialog and
            // caches it; later calls reuse that same menu.
            showDialog(DIALOG_SELECT_CALL_BLOCK_TYPE);
        }
    };

    /**
     * 骗子通知设置点击监听事件。
     */
    private ThinkListClickable.ItemClickListener spoofListener = new ThinkListClickable.ItemClickListener() {
        @Override
        public void onThinkItemClick(View clickedView, int itemId, int argInt) {
            // The cached spoof dialog is refilled by onPrepareDialog before each showing, so it
            // always starts from the saved values.
            showDialog(DIALOG_UPDATE_SPOOF_CONTENT);
        }
    };

    /**
     * 点击号码时拨打该号码
     */
    private ThinkListClickable.ItemClickListener callNumberListener = new ThinkListClickable.ItemClickListener() {
        @Override
        public void onThinkItemClick(View clickedView, int itemId, int argInt) {
            // Only rows built as ThinkListIconItem carry a number. ACTION_CALL places the call
            // directly rather than opening the dialer. If no activity handles it, the error is
            // only logged and the user sees nothing.
            if (clickedView instanceof ThinkListIconItem) {
                final String phoneNumber = ((ThinkListIconItem) clickedView).getContent();
                try {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + phoneNumber));
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    LOG.error(ex.getMessage());
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results with RESULT_OK are handled. A cancelled edit leaves the screen as it was.
        switch (requestCode) {
        case REQUEST_EDIT_CONTACT:
            if (resultCode == RESULT_OK) {
                if (Intent.ACTION_EDIT.equals(data.getAction())) {
                    // Reloaded from storage so the screen shows what the edit screen stored. If
                    // the reload returns null, the old content stays on screen.
                    contact = contactDao.getContact(contactId);
                    if (null != contact) {
                        refreshContent();
                    }
                } else if (Intent.ACTION_DELETE.equals(data.getAction())) {
                    // 联系人已删除
                    Intent result = new Intent();
                    // Passes the delete on to this screen's own caller as ACTION_DELETE with
                    // RESULT_OK, then closes, because the contact no longer exists.
                    result.setAction(Intent.ACTION_DELETE);
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Returns null for any id that is not handled below.
        Dialog dlg = null;
        switch (id) {
        case DIALOG_UPDATE_SPOOF_CONTENT: {
            Tracker.getInstance().trackScreen("ContactSpoofEditDialog");

            // 更新，加载骗子通知内容
            String spoofFromName = ContactDataManager.getFromNameOrDefault(ContactDetailActivity.this,
                    contact.getSpoofName());
            String spoofMessages = ContactDataManager.getMessagesNameOrDefault(ContactDetailActivity.this,
                    contact.getSpoofMessage());

            // Inflated with no parent because the dialog supplies its own container when setView
            // is called.
            View content = LayoutInflater.from(ContactDetailActivity.this).inflate(R.layout.dialog_update_spoof_content,
                    null, false);

            // 设置提示内容
            TextView tvContent = (TextView) content.findViewById(R.id.tv_dialog_content);
            tvContent.setText(R.string.dialog_content_contact_spoof);

            final EditText etFromName = (EditText) content.findViewById(R.id.et_nofification_from_name);
            etFromName.setText(spoofFromName);
            final EditText etMessage = (EditText) content.findViewById(R.id.et_nofification_message);
            etMessage.setText(spoofMessages);

            dlg = new DialogBuilder(ContactDetailActivity.this).setTitle(
                    R.string.dialog_title_edit_spoof_content).setPositiveButton(R.string.btn_save,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The old values are computed at click time through the same helpers
                            // that filled the fields. This way, fields left untouched compare
                            // equal and nothing is saved.
                            Context context = getApplicationContext();
                            String oldSpoofFromName = ContactDataManager.getFromNameOrDefault(context,
                                    contact.getSpoofName());
                            String oldSpoofMessage = ContactDataManager.getMessagesNameOrDefault(context,
                                    contact.getSpoofMessage());

                            String newSpoofFromName = etFromName.getText().toString();
                            String newSpoofMesage = etMessage.getText().toString();

                            // 如果文件内容有修改再保存。
                            if (!newSpoofFromName.equals(oldSpoofFromName) || !newSpoofMesage.equals(oldSpoofMessage)) {
                                contact.setSpoofName(newSpoofFromName);
                                contact.setSpoofMessage(newSpoofMesage);

                                contactDao.updateContact(contact);

                                // 更新，加载骗子通知内容
                                setupSpoofList();
                            }
                        }
                    }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                // Cancel only closes the dialog. Because of onPrepareDialog, unsaved typing is
                // dropped the next time the dialog opens.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setView(content).create();
            break;
        }

        case DIALOG_SELECT_CALL_BLOCK_TYPE: {
            Tracker.getInstance().trackScreen("/SelectContactCallBlockTypeDialog");
            // No onPrepareDialog case exists for this id, so the cached menu is shown as is. Its
            // handler reads `contact` when an item is chosen.
            dlg = createCallBlockDialog();
            break;
        }
        default:
            break;
        }
        return dlg;
    }

    /*
     * 显示恢复dialog
     */
    private void showRestoreDialog() {
        // This dialog is built fresh on each call without showDialog, so it never passes through
        // onPrepareDialog.
        final Contact fContact = contact;

        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.dialog_content_restore_contact, null, false);

        // 设置提示文字
        TextView dialogContent = (TextView) dialogView.findViewById(R.id.tv_dialog_content);
        dialogContent.setText(R.string.dialog_content_restore_contact);

        // 默认checkbox为false
        final CheckBox restoreSysSmsCheckbox = (CheckBox) dialogView.findViewById(R.id.restore_sys_sms_checkBox);
        // The restore-messages option starts off on every showing.
        restoreSysSmsCheckbox.setChecked(false);
        restoreSysSmsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String dialogKey = getString(R.string.dialog_Key_default_sms_featue_restore);
                if (isChecked) {
                    // If the helper returns false, the box is unchecked again, so the box stays
                    // checked only after the helper returned true.
                    boolean setDefault = DefaultSmsHelper.showDefaultSmsTipIfNeeded(ContactDetailActivity.this, dialogKey);
                    if (!setDefault) {
                        restoreSysSmsCheckbox.setChecked(false);
                    }
                }
            }
        });

        // 设置弹出号码列表
        ListView contactListView = (ListView) dialogView.findViewById(R.id.lv_list);
        // The displayed list and phoneNumberStrs are filled in the same loop, so the numbers shown
        // are exactly the numbers whose messages get restored. Both stay empty if the contact has
        // no phones.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item_existed_phone);
        List<Contact.ContactEntry> phoneList = fContact.getPhoneEntries();
        final List<String> phoneNumberStrs = new ArrayList<String>();
        if (null != phoneList && phoneList.size() > 0) {
            for (Contact.ContactEntry ce : phoneList) {
                adapter.add(ce.value);
                phoneNumberStrs.add(ce.value);
            }
        }

        contactListView.setAdapter(adapter);

        AlertDialog dlg = new DialogBuilder(this).setTitle(R.string.dialog_title_restore_sys_contact).setPositiveButton(R.string.btn_yes,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 只在恢复到系统联系人成功时提示。
                        if (contactDao.restoreToSystemContacts(contact.getId())) {
                            CommonUtils.showToast(ContactDetailActivity.this,
                                    getString(R.string.toast_restore_contact));
                        }
                        // 恢复联系人短信。
                        // 只有在setDefaultAppSucess才恢复联系人短信。
                        CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.restore_sys_sms_checkBox);
                        // The checkbox is read at click time, so it reflects any reset done by the
                        // change listener.
                        if (checkBox.isChecked()) {
                            SmsRestorer smsRestorer = new SmsRestorer(ContactDetailActivity.this);

                            // 不显示恢复短信进度窗
                            smsRestorer.setShowProgress(false);

                            // Receives the phone numbers collected when the dialog was built, not
                            // numbers read again at click time.
                            smsRestorer.restore(phoneNumberStrs);
                        }
                    }
                }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setView(dialogView)
                .create();

        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        // Ties the dialog to this activity before showing it.
        dlg.setOwnerActivity(this);
        dlg.show();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Android calls this before every showing of a managed dialog. The spoof case refills both
        // fields from the saved contact, which discards text typed earlier and then cancelled.
        super.onPrepareDialog(id, dialog);
        String spoofFromName = null;
        String spoofMessages = null;
        switch (id) {
        case DIALOG_UPDATE_SPOOF_CONTENT:
            // 更新，加载骗子通知内容
            spoofFromName = ContactDataManager.getFromNameOrDefault(ContactDetailActivity.this, contact.getSpoofName());
            spoofMessages = ContactDataManager.getMessagesNameOrDefault(ContactDetailActivity.this,
                    contact.getSpoofMessage());

            // The fields are found through the dialog, because the content view inflated in
            // onCreateDialog is not kept in a field.
            EditText etFromName = (EditText) dialog.findViewById(R.id.et_nofification_from_name);
            etFromName.setText(spoofFromName);
            EditText etMessage = (EditText) dialog.findViewById(R.id.et_nofification_message);
            etMessage.setText(spoofMessages);
            break;
        default:
            break;
        }
    }

    private ThinkListClickable.ItemClickListener contactActionListener = new ThinkListClickable.ItemClickListener() {
        @Override
        public void onThinkItemClick(View clickedView, int id, int argInt) {
            switch (id) {
            case ACTION_IMPORT_SYSTEM_SMS:
                LOG.info("import sys sms");
                // Collects every phone number of the contact. If there are none, an empty list is
                // passed to the import dialog.
                List<Contact.ContactEntry> contactNumberList = contact.getPhoneEntries();
                List<String> numbers = new ArrayList<String>();
                if (null != contactNumberList && contactNumberList.size() > 0) {
                    for (Contact.ContactEntry contactNumber : contactNumberList) {
                        numbers.add(contactNumber.value);
                    }
                }
                new SmsImportDialog(ContactDetailActivity.this).startImport(numbers);
                Tracker.getInstance().trackEvent("ContactDetail", "ButtonClicked", "ImportSystemSms", 0L);
                break;
            case ACTION_RESTORE_CONTACT:
                LOG.info("restore contact");
                // The tracking event is sent right after the dialog is shown, whether or not the
                // user confirms the restore.
                showRestoreDialog();
                Tracker.getInstance().trackEvent("ContactDetail", "ButtonClicked", "RestoreContact", 0L);
                break;
            default:
                break;
            }
        }
    };
}
