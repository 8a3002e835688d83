/*
 * Lists the device's system contacts so the user can pick one to import. onCreate sets up the
 * title bar, a floating hint window and the list with its index ruler, then loads the contacts on
 * a background task and binds them to the adapter and the ruler. Tapping a row opens
 * ContactEditActivity in import mode for that contact. When that screen returns, this one finishes
 * and passes RESULT_OK on only if the edit returned it. The hint view added to the window manager
 * in onCreate is removed again in onDestroy.
 */
package com.welvelix.privatespace.contact;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.privatespace.contact.view.PinnedHeaderListView;
import com.welvelix.privatespace.contact.view.RulerView;
import com.welvelix.privatespacefree.R;

public class ContactImportActivity extends ThinkActivity implements View.OnClickListener,AdapterView.OnItemClickListener {

    private ContactDataManager contactDao;

    private ImageButton backButton;
    private ListView contactListView;
    private RulerView rulerView;
    private TextView overlayHint;
    private ContactAdapter contactAdapter;

    /**
     * loadSystemContacts runs off the main thread, and the adapter is updated back on the UI
     * thread in onPostExecute.
     */
    private class LoadContactsTask extends AsyncTask<Void, Void, ContactDataManager.ContactListData> {
        @Override
        protected ContactDataManager.ContactListData doInBackground(Void... args) {
            // Runs on a worker thread, so the contact query does not block the UI thread.
            return contactDao.loadSystemContacts();
        }
        @Override
        protected void onPostExecute(ContactDataManager.ContactListData contacts) {
            contactAdapter.setData(contacts);
            rulerView.bindTo(contactListView, contactAdapter);
            // The ruler is shown only when there is at least one row. INVISIBLE, unlike GONE,
            // keeps its layout space.
            if (contactAdapter.getCount() > 0) {
                rulerView.setVisibility(View.VISIBLE);
            } else {
                rulerView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void addOverlayHint() {
        // The hint lives in its own window, which is neither focusable nor touchable, so touches
        // pass through to the list. It starts invisible and is handed to the ruler in
        // setupListView.
        overlayHint = (TextView) View.inflate(this, R.layout.overlay_hint, null);
        overlayHint.setVisibility(View.INVISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        // Added straight to the window manager, outside the layout, so onDestroy must remove it
        // with removeViewImmediate.
        getWindowManager().addView(overlayHint, lp);
    }

    private void setupTitleBar() {
        Button textBackButton = (Button) findViewById(R.id.btn_title_left_button_txt);
        textBackButton.setVisibility(View.INVISIBLE);

        // add back button
        backButton = (ImageButton) findViewById(R.id.btn_title_left_button);
        backButton.setImageResource(R.drawable.title_button_back_select);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);

        TextView tvTitle = (TextView) this.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.title_import_contact);
    }

    private void loadContacts() {
        // The loading flag is set before the task starts; onPostExecute then replaces the data
        // through setData.
        contactAdapter.setLoading(true);
        new LoadContactsTask().execute();
    }

    private void setupListView() {

        contactListView = (ListView) findViewById(R.id.contactlistview);
        contactListView.setDividerHeight(0);
        contactListView.setOnCreateContextMenuListener(this);

        contactAdapter = new ContactAdapter(this);
        contactAdapter.setShowHeaders(true);
        contactListView.setAdapter(contactAdapter);

        // The pinned header is only attached when the layout actually holds a PinnedHeaderListView
        // and the adapter enables the feature.
        if (contactListView instanceof PinnedHeaderListView && contactAdapter.isPinnedHeaderEnabled()) {
            final PinnedHeaderListView contactListView = (PinnedHeaderListView) this.contactListView;
            final LayoutInflater inflater = getLayoutInflater();
            final View pinnedHeader = inflater.inflate(R.layout.list_section, contactListView, false);
            contactListView.setPinnedHeaderView(pinnedHeader);
        }
        // The adapter doubles as the scroll listener.
        contactListView.setOnScrollListener(contactAdapter);
        contactListView.setOnItemClickListener(this);
        // The list does not save or restore its own state, so every start shows freshly loaded
        // data.
        contactListView.setSaveEnabled(false);

        rulerView = (RulerView) findViewById(R.id.ruler_view);
        // Requires overlayHint to exist already, which is why onCreate calls addOverlayHint before
        // setupListView.
        rulerView.setOverlayView(overlayHint);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 相关数据获取
        contactDao = new ContactDataManager(this);

        setContentView(R.layout.activity_contact_import);
        setupTitleBar();
        addOverlayHint();
        setupListView();
        // Called last because the task's onPostExecute uses the adapter, list and ruler created
        // above.
        loadContacts();
    }

    @Override
    protected void onDestroy() {
        // The adapter is closed and the overlay window removed before super.onDestroy.
        contactAdapter.close();
        getWindowManager().removeViewImmediate(overlayHint);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (backButton == view) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's tag holder supplies the system contact id that is passed to the edit screen.
        ContactAdapter.ContactItemHolder holder = (ContactAdapter.ContactItemHolder) view.getTag();
        long contactId = holder.contactId;
        Intent intent = new Intent(ContactImportActivity.this, ContactEditActivity.class);
        // The "ActionImport" action, unlike ACTION_EDIT, tells the edit screen to treat the id as
        // a contact being imported.
        intent.setAction("ActionImport");
        intent.putExtra("ContactId", contactId);
        startActivityForResult(intent, ContactDetailActivity.REQUEST_EDIT_CONTACT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case ContactDetailActivity.REQUEST_EDIT_CONTACT: {
                if(resultCode == RESULT_OK) {
                    Intent result = new Intent();
                    setResult(RESULT_OK,result);
                }
                // Finishes after any result from the edit screen, including a cancel. In that case
                // no result is set here, so the caller gets the default.
                finish();
                break;
            }
            default:
                break;
        }
    }
}
