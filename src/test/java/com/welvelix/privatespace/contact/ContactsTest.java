/*
 * Drives the contacts screen under Robolectric against a real ContactDataManager. Each test seeds
 * private contacts through the manager, and sometimes the platform contacts or SMS providers too.
 * It then starts ContactsListActivity, waits for the list to load in the background, clicks rows,
 * buttons and dialog items, and checks the started intents, the stored records and the provider
 * rows. The static helpers are package-visible and shared: add and addPhoneContact seed data,
 * license sets the licence flag, await pumps the main looper while background work runs, and
 * texts, find, tapRow and chooseItem read and drive the view tree. setUp must run TestHost.install
 * before the context and manager are taken.
 */
package com.welvelix.privatespace.contact;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelix.privatespace.AppPrefs;
import com.welvelix.privatespace.ContactsListActivity;
import com.welvelix.privatespace.LicenseChecker;
import com.welvelix.privatespace.TestHost;
import com.welvelix.privatespace.contact.model.Contact;
import com.welvelix.privatespace.contact.model.ConciseContact;
import com.welvelix.privatespace.contact.model.ContactPhoto;
import com.welvelix.privatespace.contact.view.CallBlockMenu;
import com.welvelix.privatespace.contact.view.CheckableContactItemView;
import com.welvelix.privatespace.message.MessageManager;
import com.welvelix.privatespace.message.MsgComposeActivity;
import com.welvelix.privatespace.message.SystemSms;
import com.welvelix.privatespacefree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The contacts tab: list, add (behind the licence), call-block, long-press actions, delete with restore; and the number finder. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Robolectric's application context, used by the helpers, the manager and the provider
     * queries.
     */
    private Context ctx;
    /**
     * Built anew in every setUp over the application context; tests seed through it and then read
     * back from it.
     */
    private ContactDataManager cdm;

    @Before
    public void setUp() throws Exception {
        // Runs first, so whatever it installs is already in place when the application is fetched
        // and ContactDataManager is built on it.
        TestHost.install();
        ctx = RuntimeEnvironment.getApplication();
        cdm = new ContactDataManager(ctx);
    }

    /**
     * Builds a Contact from the first and last name (last may be null) with its other two fields
     * null. Each number is added as phone type 2, which the list shows as "Mobile", and only the
     * first one is marked primary. Returns the id that insertContact gives back. With no numbers
     * the contact has no phones.
     */
    static long add(ContactDataManager cdm, String first, String last, String... numbers) {
        Contact c = new Contact(first, last, null, null);
        for (int i = 0; i < numbers.length; i++) {
            c.addPhone(2, null, numbers[i], i == 0);
        }
        return cdm.insertContact(c);
    }

    /** A contact in the phone's own address book, as its contacts app writes it. */
    static long addPhoneContact(Context ctx, String name, String number) {
        // An empty raw contact is inserted first; the id parsed from the returned URI ties both
        // data rows below to it.
        Uri raw = ctx.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        long rawId = ContentUris.parseId(raw);
        ContentValues v = new ContentValues();
        // Columns are written by their provider names: data1 holds the name here and the number in
        // the second row.
        v.put("raw_contact_id", rawId);
        v.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        v.put("data1", name);
        ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
        // The same ContentValues is reused: raw_contact_id carries over, mimetype and data1 are
        // overwritten, and data2 = 2 is the phone type (mobile).
        v.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        v.put("data1", number);
        v.put("data2", 2);
        ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
        // Reads the aggregate contact id back by display name, since only the raw contact id is
        // known at this point.
        return phoneContacts(ctx).get(name);
    }

    /**
     * Maps each display name in the contacts provider to its _id. If two contacts share a name,
     * the row read last wins.
     */
    static java.util.Map<String, Long> phoneContacts(Context ctx) {
        java.util.Map<String, Long> out = new java.util.HashMap<>();
        try (Cursor c = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] {"_id", "display_name"}, null, null, null)) {
            while (c.moveToNext()) out.put(c.getString(1), c.getLong(0));
        }
        return out;
    }

    /** AppPrefs.prefs(ctx).edit().putBoolean(LicenseChecker.KEY_LICENSED, true).commit(), from outside the package. */
    static void license(Context ctx) {
        // The prefs accessor is called reflectively, with an explicit Context parameter type, and
        // its result is used as SharedPreferences.
        android.content.SharedPreferences p = org.robolectric.util.ReflectionHelpers.callStaticMethod(AppPrefs.class, "prefs",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Context.class, ctx));
        // commit writes synchronously, so the click that follows already sees the licence flag.
        p.edit().putBoolean(LicenseChecker.KEY_LICENSED, true).commit();
    }

    /** Runs posted and background work until the condition holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 2000 times with a 5 ms sleep, about ten seconds plus idle time. Each round
        // drains the main looper, so callbacks posted by background loads get to run.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One more drain after the condition holds lets callbacks queued by the just-finished work
        // run before the test looks at views. It then fails with "timed out" if the condition is
        // still false.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Returns the visible, non-empty texts of the tree in depth-first order, so a whole list can
     * be compared with one expected list.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // Blank text views are left out, so empty fields in a row never show up in the expected
        // lists.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Forces a measure and layout pass in a fixed 480 by 6000 frame. The tall height lets the
     * ListView create a child view for each of the few rows, which getChildAt and texts then read.
     */
    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 6000);
    }

    static ListView loadedList(Activity a, int count) throws InterruptedException {
        // Waits until the adapter reports exactly count rows, and only then lays out; laying out
        // earlier would build children for an older row set.
        ListView list = a.findViewById(R.id.contactlistview);
        await(() -> list.getAdapter().getCount() == count);
        layout(list);
        return list;
    }

    /** Clicks the item of the latest list dialog whose label is the given string. */
    static void chooseItem(String label) {
        // Works on the most recent dialog, which must be an AlertDialog with a list. Items are
        // matched by the toString of each adapter item.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = d.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (label.equals(lv.getAdapter().getItem(i).toString())) {
                // The view argument is null, and the position doubles as the id. The looper is
                // drained so that any dialog or activity start posted by the click has happened
                // before returning.
                lv.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // On no match, the failure message lists the labels that are present.
        fail(label + " not in " + texts(lv));
    }

    /**
     * which is an AlertDialog button constant such as BUTTON_POSITIVE; the looper is drained
     * afterwards so the handler's posted work has run.
     */
    static void clickButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapRow(Dialog d, String label) {
        // Searches the dialog's whole window from its decor view.
        tapRow(d.getWindow().getDecorView(), label);
    }

    /** Taps the clickable row (the view or its nearest clickable parent) that shows the label. */
    static void tapRow(View root, String label) {
        // find returns the first exact match, depth-first. The assertion uses the label as its
        // message.
        View v = find(root, label);
        assertNotNull(label, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for a TextView whose text equals the string exactly. Unlike collect, it
     * also searches hidden views.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    private ContactsListActivity startList() {
        // setup runs the activity through create, start, resume and becoming visible before it is
        // returned.
        return Robolectric.buildActivity(ContactsListActivity.class).setup().get();
    }

    private void longPress(ListView list, int position) {
        // Calls the long-click listener directly, with the position also used as the id.
        // getChildAt(position) relies on loadedList having laid out the rows.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
    }

    @Test
    public void listShowsSectionsInOrderAndRulerPastTenRows() throws Exception {
        long bob = add(cdm, "Bob", "Brown", "5550101");
        add(cdm, "alice", "Adams", "5550102");
        add(cdm, "Anna", "Avery", "5550103");
        // The photo belongs to the contact that sorts third, so its row is child 2 of the list.
        ContactPhoto photo = new ContactPhoto();
        photo.setContactId(bob);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(96, 96, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        photo.setData(png.toByteArray());
        cdm.insertPhoto(photo);
        ContactsListActivity a = startList();
        ListView list = loadedList(a, 3);
        // Sorting ignores case: "alice" comes before "Anna" because "ali" < "ann", and both fall
        // under "A". A section letter shows only above the first row of its section.
        assertEquals(Arrays.asList("A", "alice Adams", "Mobile 5550102", "Anna Avery", "Mobile 5550103",
                "B", "Bob Brown", "Mobile 5550101"), texts(list));
        android.widget.ImageView head = ((CheckableContactItemView) list.getChildAt(2)).headView;
        // The row shows the default head until the photo has loaded.
        await(() -> ((android.graphics.drawable.BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 96);
        // With three rows the ruler stays invisible.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.ruler_view).getVisibility());

        // Eight more contacts bring the total to 11, past the ten-row mark at which the ruler
        // appears.
        for (int i = 0; i < 8; i++) add(cdm, "Carl" + i, null, "555020" + i);
        // The broadcast tells the open screen that its data changed; loadedList then waits for all
        // 11 rows.
        a.sendBroadcast(new Intent("welvelix.intent.action.CONTACTS_CHANGED"));
        loadedList(a, 11);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ruler_view).getVisibility());
    }

    @Test
    public void addIsGatedByTheLicence() throws Exception {
        ContactsListActivity a = startList();
        // Waits for the empty view, so the load of the empty list has finished before any click.
        await(() -> a.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        // Clears the record of earlier dialogs, so the assertNull below checks only the click that
        // follows.
        ShadowDialog.reset();
        a.findViewById(R.id.btn_title_right_button).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        ViewGroup empty = a.findViewById(R.id.empty_view);
        tapRow(empty, a.getString(R.string.item_text_add_contact));
        // Without the licence, the add row starts nothing either.
        assertNull(shadowOf(a).getNextStartedActivity());

        license(ctx);
        tapRow(empty, a.getString(R.string.item_text_import_calllog));
        // Once licensed, the empty view's import row opens the call-log import screen directly.
        assertEquals(CalllogImportActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        int[] labels = {R.string.contact_menu_insert_contact_from_contacts, R.string.contact_menu_insert_contact_from_convs,
                R.string.contact_menu_insert_contact_from_callogs, R.string.contact_menu_insert_contact_from_edit};
        Class<?>[] screens = {ContactImportActivity.class, ConvImportActivity.class, CalllogImportActivity.class,
                ContactEditActivity.class};
        // labels[i] and screens[i] are paired. Each menu choice must start exactly its screen and
        // nothing more, which the second, null check proves.
        for (int i = 0; i < labels.length; i++) {
            a.findViewById(R.id.btn_title_right_button).performClick();
            chooseItem(a.getString(labels[i]));
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }

    @Test
    public void tapOpensDetail() throws Exception {
        long id = add(cdm, "Dora", null, "5550111");
        ContactsListActivity a = startList();
        ListView list = loadedList(a, 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), started.getComponent().getClassName());
        // The detail screen gets the contact id in the "ContactId" extra; -1 is only the fallback
        // for a missing extra.
        assertEquals(id, started.getLongExtra("ContactId", -1));
    }

    @Test
    public void callBlockPerContactAndGlobalMode() throws Exception {
        long id = add(cdm, "Eve", null, "5550121");
        ContactsListActivity a = startList();
        ListView list = loadedList(a, 1);
        ((CheckableContactItemView) list.getChildAt(0)).blockView.performClick();
        tapRow(ShadowDialog.getLatestDialog(), a.getString(R.string.call_block_type_block_incoming));
        assertEquals(1, cdm.getContact(id).getCallBlockType());

        // The left title button opens the global call-block menu, and choosing "block all" stores
        // global mode 1 in the app prefs.
        a.findViewById(R.id.btn_title_left_button).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu instanceof CallBlockMenu);
        tapRow(menu, a.getString(R.string.menu_item_global_call_block_all));
        assertEquals(1, AppPrefs.getGlobalCallBlock(ctx));
        // Under a global mode a tap on the row's icon explains instead of offering the menu.
        ((CheckableContactItemView) loadedList(a, 1).getChildAt(0)).blockView.performClick();
        assertEquals(a.getString(R.string.dialog_msg_pop_change_callblock_disable),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void longPressCallsMessagesAndRecommends() throws Exception {
        add(cdm, "Finn", null, "5550131");
        add(cdm, "Gina", null, "5550141", "5550142");
        ContactsListActivity a = startList();
        ListView list = loadedList(a, 2);
        // Row 0 has a single number, so "call" starts ACTION_CALL at once, with a tel: URI built
        // from that number.
        longPress(list, 0);
        chooseItem(a.getString(R.string.contact_menu_call));
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550131", call.getDataString());

        longPress(list, 1);
        // Row 1 has two numbers, so "recommend" first opens a second list that asks which number
        // to use. Its items read "Mobile " followed by the number.
        chooseItem(a.getString(R.string.contact_menu_recommend));
        chooseItem("Mobile 5550142");
        Intent compose = shadowOf(a).getNextStartedActivity();
        assertEquals(MsgComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("5550142", compose.getStringExtra("bundle_contact_phone_number"));
        assertEquals(a.getString(R.string.sms_content_recommend), compose.getStringExtra("bundle_sms_body"));

        longPress(list, 0);
        chooseItem(a.getString(R.string.contact_menu_send_message));
        compose = shadowOf(a).getNextStartedActivity();
        assertEquals("5550131", compose.getStringExtra("bundle_contact_phone_number"));
        // A plain "send message" carries only the number; unlike "recommend", it has no preset
        // body.
        assertNull(compose.getStringExtra("bundle_sms_body"));
    }

    @Test
    public void deleteRestoresContactAndItsSmsToThePhone() throws Exception {
        long id = add(cdm, "Hugo", "Hall", "5550151");
        add(cdm, "Ivy", null, "5550161");
        // Stores an SMS in the private message store, linked to the contact that findContact
        // returns for that number.
        MessageManager.getInstance(ctx).saveNewSms(cdm.findContact("5550151"),
                new SystemSms(ctx, "5550151", "See you at noon", 1000L, -1, 1, -1, 0, 1, null));
        // The SMS box needs the companion app as the default SMS app.
        android.content.pm.PackageInfo companion = new android.content.pm.PackageInfo();
        // The SMS box needs the companion package installed and set as the default SMS app.
        companion.packageName = "com.welvelix.message";
        companion.versionCode = 2;
        shadowOf(ctx.getPackageManager()).installPackage(companion);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.welvelix.message");
        // Precondition: the platform SMS provider does not hold the message yet.
        assertFalse(smsBodies().contains("See you at noon"));
        ContactsListActivity a = startList();
        ListView list = loadedList(a, 2);
        longPress(list, 0);
        chooseItem(a.getString(R.string.contact_menu_delete_contact));
        // The first positive click confirms the delete. It leads to a restore dialog whose
        // checkbox also asks for the contact's SMS to be restored.
        clickButton(AlertDialog.BUTTON_POSITIVE);
        AlertDialog restore = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.CheckBox smsBox = restore.findViewById(R.id.restore_sys_sms_checkBox);
        smsBox.setChecked(true);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        // After the delete, the contact is gone from the private store, both by id and by number.
        assertNull(cdm.getContact(id));
        assertNull(cdm.findContact("5550151"));
        assertEquals(Arrays.asList("I", "Ivy", "Mobile 5550161"), texts(loadedList(a, 1)));
        // The platform contacts provider now holds the deleted contact's full name and number.
        try (Cursor c = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {"display_name", "data1"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Hugo Hall", c.getString(0));
            assertEquals("5550151", c.getString(1));
        }
        // The SMS is written to the platform provider in the background, so the test waits for it
        // instead of asserting at once.
        await(() -> smsBodies().contains("See you at noon"));
    }

    @Test
    public void restoreKeepsThePrivateContactAndItsSmsWithoutTheCompanionApp() throws Exception {
        long id = add(cdm, "Kim", null, "5550181");
        MessageManager.getInstance(ctx).saveNewSms(cdm.findContact("5550181"),
                new SystemSms(ctx, "5550181", "Private note", 1000L, -1, 1, -1, 0, 1, null));
        ContactsListActivity a = startList();
        longPress(loadedList(a, 1), 0);
        chooseItem(a.getString(R.string.contact_menu_restore_contact));
        AlertDialog restore = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.CheckBox smsBox = restore.findViewById(R.id.restore_sys_sms_checkBox);
        smsBox.setChecked(true);
        // Without the companion app as default SMS app the box refuses to be checked, so no SMS
        // restore is asked for.
        assertFalse(smsBox.isChecked());
        clickButton(AlertDialog.BUTTON_POSITIVE);
        // A restore copies the contact to the phone's address book and also keeps it in the
        // private store.
        assertTrue(phoneContacts(ctx).containsKey("Kim"));
        assertNotNull(cdm.getContact(id));
        // Drains posted work, so any SMS write would already have happened before its absence is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(smsBodies().contains("Private note"));
    }

    /**
     * Bodies of all rows in the platform SMS provider; a null cursor gives an empty list.
     */
    private List<String> smsBodies() {
        List<String> out = new ArrayList<>();
        try (Cursor c = ctx.getContentResolver().query(Uri.parse("content://sms"), new String[] {"body"}, null, null, null)) {
            while (c != null && c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    @Test
    public void finderTellsTheContactOfEachNumber() {
        long id = add(cdm, "Jack", null, "+1 650-555-0171", "5550172");
        // findContact matches loosely: "6505550171" finds the contact stored as "+1 650-555-0171",
        // and "555-0172" finds "5550172". It returns a ConciseContact whose getId and getContactId
        // both give the contact id.
        ConciseContact byLoose = cdm.findContact("6505550171");
        assertEquals(id, byLoose.getId());
        assertEquals("Jack", byLoose.getName());
        assertEquals(id, cdm.findContact("555-0172").getContactId());
        // findContactStrict needs the number with its country code: "+16505550171" matches, while
        // the same digits without it do not.
        assertEquals(id, cdm.findContactStrict("+16505550171").getId());
        assertNull(cdm.findContactStrict("6505550171"));
        // An unknown number gives null from both finders.
        assertNull(cdm.findContact("5550999"));
        assertNull(cdm.findContactStrict("5550999"));
    }
}
