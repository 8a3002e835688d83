/*
 * Drives the contact screens through Robolectric and checks each outcome twice: on screen, and in
 * ContactDataManager or the phone providers that TestHost registers. Helpers imported from
 * ContactsTest add contacts, tap rows and dialog buttons, collect texts and wait for lists. The
 * local helpers find EditTexts by position inside a list view, open the editor with an action and
 * an optional extra, and press save. Most tests follow the same order: fill fields, save, answer
 * the dialogs that appear, then read the stored contact back through cdm.
 */
package com.welvelix.privatespace.contact;

import static com.welvelix.privatespace.contact.ContactsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.welvelix.privatespace.TestHost;
import com.welvelix.privatespace.contact.model.Contact;
import com.welvelix.privatespace.contact.model.ConciseContact;
import com.welvelix.privatespace.message.MsgComposeActivity;
import com.welvelix.privatespacefree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The contact screens: edit (new, change, delete, photo), import from the phone book and the call log, detail, select. */
@RunWith(RobolectricTestRunner.class)
public class ContactEditTest {

    private Context ctx;
    private ContactDataManager cdm;

    @Before
    public void setUp() throws Exception {
        TestHost.install();
        ctx = RuntimeEnvironment.getApplication();
        cdm = new ContactDataManager(ctx);
    }

    /**
     * Depth-first in child order, so indexes follow the layout order. In tlv_name, for example,
     * index 0 is the first name and index 1 the last name.
     */
    private static List<EditText> edits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static EditText field(Activity a, int listId, int index) {
        // Throws IndexOutOfBoundsException when the list holds fewer fields than index + 1.
        return edits(a.findViewById(listId), new ArrayList<>()).get(index);
    }

    /**
     * The extra's runtime type picks the key: Long goes to ContactId, String to PhoneNumber, and
     * null adds nothing. An int argument boxes to Integer, matches neither check, and is dropped
     * without any error.
     */
    private static ContactEditActivity edit(String action, Object extra) {
        Intent i = new Intent(action);
        if (extra instanceof Long) i.putExtra("ContactId", (Long) extra);
        if (extra instanceof String) i.putExtra("PhoneNumber", (String) extra);
        // Gives the intent an explicit component, as a real start of ContactEditActivity would
        // have.
        i.setClassName(RuntimeEnvironment.getApplication(), ContactEditActivity.class.getName());
        return Robolectric.buildActivity(ContactEditActivity.class, i).setup().get();
    }

    private static void save(Activity a) {
        a.findViewById(R.id.btn_title_right_button_txt).performClick();
        // Runs work the click posted to the main looper, such as dialogs or the save itself,
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogText() {
        // Reads whichever dialog was shown last, so it must be called right after the step that
        // shows the expected dialog.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
    }

    @Test
    public void newContactWithPhonesEmailSpoofAndBlock() throws Exception {
        ContactEditActivity a = edit(Intent.ACTION_INSERT, null);
        field(a, R.id.tlv_name, 0).setText("Kate");
        field(a, R.id.tlv_name, 1).setText("Kim");
        field(a, R.id.tlv_phone, 0).setText("5550201");
        a.findViewById(R.id.btn_phone_add).performClick();
        field(a, R.id.tlv_phone, 1).setText("5550202");
        field(a, R.id.tlv_email, 0).setText("kate@example.com");
        ((EditText) a.findViewById(R.id.et_nofification_from_name)).setText("Mom");
        ((EditText) a.findViewById(R.id.et_nofification_message)).setText("Dinner?");
        // Taps the block row by its current label to open the chooser, then picks the block option
        // inside the dialog that opens.
        tapRow(a.findViewById(R.id.tlv_call_block_type), a.getString(R.string.call_block_type_allow_incoming));
        tapRow(ShadowDialog.getLatestDialog(), a.getString(R.string.call_block_type_block_incoming));
        save(a);
        // Because a notification sender name was entered, saving first shows a confirmation that
        // quotes it. Only its positive button finishes the editor.
        assertTrue(dialogText(), dialogText().contains("Sender: Mom"));
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());

        // The contact is found through its second number, which shows the added row was stored
        // too.
        Contact c = cdm.getContact(cdm.findContact("5550202").getId());
        assertEquals("Kate Kim", c.getName());
        assertEquals(Arrays.asList("5550201", "5550202"), Arrays.asList(c.getPhones().get(0).value, c.getPhones().get(1).value));
        // The row added with btn_phone_add gets a different phone type from the first row.
        assertNotEquals(c.getPhones().get(0).type, c.getPhones().get(1).type);
        assertEquals("kate@example.com", c.getEmails().get(0).value);
        assertEquals("Mom", c.getSpoofName());
        assertEquals("Dinner?", c.getSpoofMessage());
        assertEquals(1, c.getCallBlockType());
    }

    /** A phone row's remove button takes that row out of the contact editor; the last row stays. */
    @Test
    public void removeButtonTakesThePhoneRowOut() throws Exception {
        ContactEditActivity a = edit(Intent.ACTION_INSERT, null);
        ViewGroup phones = a.findViewById(R.id.tlv_phone);
        ((EditText) phones.getChildAt(0).findViewById(R.id.et_list_item_text)).setText("5550301");
        a.findViewById(R.id.btn_phone_add).performClick();
        ((EditText) phones.getChildAt(1).findViewById(R.id.et_list_item_text)).setText("5550302");
        // Removing row 0 shifts 5550302 up to index 0, which the next assertion checks.
        phones.getChildAt(0).findViewById(R.id.btn_remove).performClick();
        assertEquals(1, phones.getChildCount());
        assertEquals("5550302", ((EditText) phones.getChildAt(0).findViewById(R.id.et_list_item_text)).getText().toString());
        // With one row left, remove leaves the row count at 1.
        phones.getChildAt(0).findViewById(R.id.btn_remove).performClick();
        assertEquals(1, phones.getChildCount());
    }

    @Test
    public void editChangesTheStoredContact() throws Exception {
        long id = add(cdm, "Liam", "Lo", "5550211");
        // The id is a Long, so edit() passes it as ContactId.
        ContactEditActivity a = edit(Intent.ACTION_EDIT, id);
        assertEquals("Liam", field(a, R.id.tlv_name, 0).getText().toString());
        field(a, R.id.tlv_name, 1).setText("Long");
        field(a, R.id.tlv_phone, 0).setText("5550212");
        field(a, R.id.tlv_email, 0).setText("liam@example.com");
        save(a);
        ShadowActivity sa = shadowOf(a);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        // The result intent carries ACTION_EDIT, which the caller uses to tell an edit from a
        // delete.
        assertEquals(Intent.ACTION_EDIT, sa.getResultIntent().getAction());
        assertTrue(a.isFinishing());
        Contact c = cdm.getContact(id);
        assertEquals("Liam Long", c.getName());
        assertEquals("5550212", c.getPhones().get(0).value);
        assertEquals(1, c.getPhones().size());
        assertEquals("liam@example.com", c.getEmails().get(0).value);
        // The old number can no longer be found, so editing row 0 replaced the phone rather than
        // adding one.
        assertNull(cdm.findContact("5550211"));
        List<String> sent = new ArrayList<>();
        // Collects the action of every broadcast the application has sent during this test.
        for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) sent.add(b.getAction());
        assertTrue(sent.toString(), sent.containsAll(Arrays.asList("welvelix.intent.action.CONTACTS_CHANGED",
                "welvelix.contacts.photos.udpate")));
    }

    @Test
    public void numbersOfAnotherContactOrTwiceAreRefused() throws Exception {
        add(cdm, "Mia", null, "+1 650 555 0221");
        // The existing contact stores the number formatted, while the editor gets bare digits. The
        // dialog still names Mia as the owner, so the clash is found across the two forms.
        ContactEditActivity a = edit(Intent.ACTION_INSERT, "6505550221");
        field(a, R.id.tlv_name, 0).setText("Max");
        save(a);
        assertTrue(dialogText(), dialogText().contains("6505550221: Mia"));
        field(a, R.id.tlv_phone, 0).setText("5550222");
        // The same number in two rows gives the duplicate message. The editor stays open and
        // nothing is stored under that number.
        field(a, R.id.tlv_phone, 1).setText("5550222");
        save(a);
        assertEquals(a.getString(R.string.dialog_content_duplicate_phone, "5550222"),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertFalse(a.isFinishing());
        assertNull(cdm.findContact("5550222"));

        // A fresh editor with every field empty is refused with its own message.
        ContactEditActivity empty = edit(Intent.ACTION_INSERT, null);
        save(empty);
        assertEquals(a.getString(R.string.dialog_content_empty_contact),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void deleteFromTheEditorKeepsThePhoneBookUnlessAsked() throws Exception {
        long id = add(cdm, "Nora", null, "5550231");
        ContactEditActivity a = edit(Intent.ACTION_EDIT, id);
        // The delete button shows a confirmation; its positive button leads to a second dialog
        // that quotes the number. Answering that one with negative still removes the private
        // contact and returns ACTION_DELETE.
        a.findViewById(R.id.btn_delete_contact).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialogText(), dialogText().contains("5550231"));
        clickButton(AlertDialog.BUTTON_NEGATIVE);
        assertNull(cdm.getContact(id));
        assertEquals(Intent.ACTION_DELETE, shadowOf(a).getResultIntent().getAction());
        assertTrue(a.isFinishing());
        assertFalse(phoneContacts(ctx).containsKey("Nora"));
    }

    @Test
    public void photoFromTheCameraIsCroppedAndStored() throws Exception {
        ContactEditActivity a = edit(Intent.ACTION_INSERT, null);
        field(a, R.id.tlv_name, 0).setText("Olga");
        a.findViewById(R.id.pev_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        chooseItem(a.getString(R.string.take_photo));
        ShadowActivity sa = shadowOf(a);
        // The camera intent's EXTRA_OUTPUT names the file to write. The test creates that file
        // itself, as the camera app would.
        Intent capture = sa.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File shot = new File(((android.net.Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertTrue(shot.createNewFile());
        // The capture result carries no data intent; the editor answers it by starting a crop
        // activity.
        sa.receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = sa.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap cropped = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(0xff336699);
        // The crop result returns a 96 by 96 bitmap of one colour in the data extra.
        sa.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // Handling the crop result deletes the camera's file.
        assertFalse("the camera file is left in DCIM", shot.exists());
        save(a);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        // Olga is the only stored contact, so index 0 is hers.
        long id = cdm.loadAllContacts().getContactAt(ctx, 0).getId();
        Bitmap stored = cdm.getPhoto(id).getBitmap();
        assertEquals(96, stored.getWidth());
        // Width 96 and the same colour at (10, 10) show the cropped bitmap was stored at its own
        // size and colour.
        assertEquals(0xff336699, stored.getPixel(10, 10));
    }

    @Test
    public void importFromThePhoneBookThenRemoveItThere() throws Exception {
        long phoneId = addPhoneContact(ctx, "Paul Park", "5550241");
        ContactImportActivity list = Robolectric.buildActivity(ContactImportActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.contactlistview);
        // The list loads asynchronously; await polls until the single phone-book entry is in the
        // adapter.
        await(() -> lv.getAdapter().getCount() == 1);
        // Children exist only after layout; without it getChildAt(0) would return null.
        layout(lv);
        assertTrue(texts(lv).toString(), texts(lv).contains("Paul Park"));
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("ActionImport", started.getAction());
        // An existing phone-book entry opens the editor with ActionImport and the phone-book id
        // rather than ACTION_INSERT.
        assertEquals(phoneId, started.getLongExtra("ContactId", -1));

        // Building the editor from the list's own intent shows how the phone-book name is split
        // into first and last name.
        ContactEditActivity a = Robolectric.buildActivity(ContactEditActivity.class, started).setup().get();
        assertEquals("Paul", field(a, R.id.tlv_name, 0).getText().toString());
        assertEquals("Park", field(a, R.id.tlv_name, 1).getText().toString());
        assertEquals("5550241", field(a, R.id.tlv_phone, 0).getText().toString());
        save(a);
        // Saving an imported contact asks whether to delete it from the phone book. The first
        // positive answer removes it there, and the second finishes the editor.
        assertEquals(a.getString(R.string.dialog_content_delete_system_contact),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(phoneContacts(ctx).containsKey("Paul Park"));
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals("Paul Park", cdm.findContact("5550241").getName());
    }

    @Test
    public void importFromTheCallLog() throws Exception {
        long phoneId = addPhoneContact(ctx, "Quinn", "5550252");
        // 5550251 is logged twice and shows as one row marked "(2)". 5550252 belongs to Quinn, so
        // the list has two rows.
        for (String number : new String[] {"5550251", "5550252", "5550251"}) {
            ContentValues v = new ContentValues();
            v.put(CallLog.Calls.NUMBER, number);
            v.put(CallLog.Calls.DATE, System.currentTimeMillis());
            v.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
            ctx.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
        }
        CalllogImportActivity list = Robolectric.buildActivity(CalllogImportActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.lv_convs);
        await(() -> lv.getAdapter().getCount() == 2);
        layout(lv);
        assertTrue(texts(lv).toString(), texts(lv).containsAll(Arrays.asList("5550251", "(2)")));
        // Row order is not fixed, so the index of the row for the unknown number is looked up.
        int unknown = texts(lv.getChildAt(0)).contains("5550251") ? 0 : 1;
        // A number with no phone-book entry opens a new contact with the number filled in. Quinn's
        // number opens an import of Quinn's entry.
        lv.performItemClick(lv.getChildAt(unknown), unknown, unknown);
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSERT, started.getAction());
        ContactEditActivity a = Robolectric.buildActivity(ContactEditActivity.class, started).setup().get();
        assertEquals("5550251", field(a, R.id.tlv_phone, 0).getText().toString());

        lv.performItemClick(lv.getChildAt(1 - unknown), 1 - unknown, 1 - unknown);
        started = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("ActionImport", started.getAction());
        assertEquals(phoneId, started.getLongExtra("ContactId", -1));
    }

    /**
     * Robolectric's showDialog(int) calls onPrepareDialog before the dialog's onCreate has built its views; the
     * platform's creates the dialog first. This does what the platform does before the first show, and leaves the
     * dialog where Robolectric's showDialog finds it.
     */
    private static void platformCreatesDialog(Activity a, int id) {
        // Calls the activity's protected dialog callbacks by reflection. create() builds the
        // dialog's views before onPrepareDialog touches them. Placing the dialog in the shadow's
        // dialogForId map makes a later showDialog with this id reuse it instead of building a new
        // one.
        android.app.Dialog d = ReflectionHelpers.callInstanceMethod(a, "onCreateDialog", ClassParameter.from(int.class, id));
        d.create();
        ReflectionHelpers.callInstanceMethod(a, "onPrepareDialog", ClassParameter.from(int.class, id),
                ClassParameter.from(android.app.Dialog.class, d));
        java.util.Map<Integer, android.app.Dialog> byId = ReflectionHelpers.getField(shadowOf(a), "dialogForId");
        byId.put(id, d);
    }

    @Test
    public void detailShowsTheContactAndEditsSpoofAndBlock() throws Exception {
        Contact c = new Contact("Rita", "Ross", "Bank", null);
        c.addPhone(2, null, "5550261", true);
        c.addEmail(1, null, "rita@example.com", true);
        long id = cdm.insertContact(c);
        Intent i = new Intent().putExtra("ContactId", id);
        ContactDetailActivity a = Robolectric.buildActivity(ContactDetailActivity.class, i).setup().get();
        List<String> shown = texts(a.getWindow().getDecorView());
        // The detail screen joins first and last name and shows the number, email and "Bank", plus
        // the default notification message and the default block label.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Rita Ross", "5550261", "rita@example.com", "Bank",
                a.getString(R.string.default_notification_messages), a.getString(R.string.call_block_type_allow_incoming))));

        // Must come before the spoof row tap, so dialog 0 already has its views when that tap
        // shows it.
        platformCreatesDialog(a, 0);
        tapRow(a.findViewById(R.id.tlv_spoof_notification), "Bank");
        AlertDialog spoof = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) spoof.findViewById(R.id.et_nofification_message)).setText("Your statement");
        // The positive button stores the message at once, with no save step, and the detail row is
        // updated to show it.
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Your statement", cdm.getContact(id).getSpoofMessage());
        assertTrue(texts(a.findViewById(R.id.tlv_spoof_notification)).contains("Your statement"));

        tapRow(a.findViewById(R.id.tlv_call_block_type), a.getString(R.string.call_block_type_allow_incoming));
        tapRow(ShadowDialog.getLatestDialog(), a.getString(R.string.call_block_type_block_incoming));
        // The block choice is likewise stored as soon as it is picked.
        assertEquals(1, cdm.getContact(id).getCallBlockType());
        assertTrue(texts(a.findViewById(R.id.tlv_call_block_type)).contains(a.getString(R.string.call_block_type_block_incoming)));

        // Tapping a number row places a call through ACTION_CALL with a tel: URI.
        tapRow(a.findViewById(R.id.tlv_phone), "5550261");
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550261", call.getDataString());

        // Restoring after confirmation writes the contact into the phone book and keeps the
        // private copy.
        tapRow(a.findViewById(R.id.tlv_contact_actions), a.getString(R.string.contact_menu_restore_contact));
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(phoneContacts(ctx).containsKey("Rita Ross"));
        assertNotNull(cdm.getContact(id));

        View number = find(a.findViewById(R.id.tlv_phone), "5550261");
        while (!(number instanceof com.welvelix.common.ui.thinklist.ThinkListIconItem)) number = (View) number.getParent();
        ((com.welvelix.common.ui.thinklist.ThinkListIconItem) number).getOperationPanel().performClick();
        Intent compose = shadowOf(a).getNextStartedActivity();
        assertEquals(MsgComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("5550261", compose.getStringExtra("bundle_contact_phone_number"));

        a.findViewById(R.id.btn_title_right_button).performClick();
        // The title button opens the editor for a result. The test builds that editor itself and
        // hands its result back through receiveResult, which makes the detail screen reload the
        // new name.
        Intent editIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        ContactEditActivity editor = Robolectric.buildActivity(ContactEditActivity.class, editIntent).setup().get();
        field(editor, R.id.tlv_name, 0).setText("Rina");
        save(editor);
        shadowOf(a).receiveResult(editIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertTrue(texts(a.getWindow().getDecorView()).contains("Rina Ross"));
    }

    @Test
    public void selectContactsForAMessage() throws Exception {
        add(cdm, "Sam", null, "5550271", "5550272");
        add(cdm, "Tia", null, "5550273");
        add(cdm, "Uma", null);
        ContactSelectActivity a = Robolectric.buildActivity(ContactSelectActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.contactlistview);
        await(() -> lv.getAdapter().getCount() == 3);
        layout(lv);
        // After two row clicks the title reads 2 of 3 selected.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        lv.performItemClick(lv.getChildAt(2), 2, 2);
        assertEquals(a.getString(R.string.title_select_contact, 2, 3), ((android.widget.TextView) a.findViewById(R.id.tv_title)).getText().toString());
        a.findViewById(R.id.btn_title_right_button_txt).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result crosses to the caller as a parcel.
        Parcel p = Parcel.obtain();
        shadowOf(a).getResultIntent().getExtras().writeToParcel(p, 0);
        p.setDataPosition(0);
        android.os.Bundle back = android.os.Bundle.CREATOR.createFromParcel(p);
        // The unparcelled Bundle needs the app's class loader to recreate ConciseContact objects
        // from the parcel.
        back.setClassLoader(ConciseContact.class.getClassLoader());
        Parcelable[] picked = back.getParcelableArray("bundleSelectedPhones");
        List<String> numbers = new ArrayList<>();
        for (Parcelable pc : picked) numbers.add(((ConciseContact) pc).getNumber());
        // Sorted because the order of the selected numbers in the result is not asserted.
        java.util.Collections.sort(numbers);
        assertEquals(Arrays.asList("5550272", "5550273"), numbers);
    }
}
