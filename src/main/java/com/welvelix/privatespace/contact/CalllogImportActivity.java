/*
 * Builds its list on a background AsyncTask. LoadCallsTask reads number, cached name and date from
 * the phone's call log, newest first, and folds the rows into one entry per number. On the main
 * thread it then replaces entries and refreshes the adapter. The adapter shows each entry as name
 * or number, call count, number and a time or date. A tap looks the number up in ExternalContactDb
 * to choose the editor's action. The editor's result, received under REQUEST_ADD_CONTACT, decides
 * what this screen returns.
 */
package com.welvelix.privatespace.contact;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelix.common.CommonUtils;
import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.privatespace.contact.db.ExternalContactDb;
import com.welvelix.privatespacefree.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the numbers of the phone's call log, latest call first, one row a number. Tapping a number
 * opens ContactEditActivity: the number of a phone contact imports that contact ("ActionImport"),
 * any other number starts a new contact with it. An OK result from the editor closes this screen
 * with RESULT_OK; any result closes it.
 */
public class CalllogImportActivity extends ThinkActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Request code that ties the editor's result back to onActivityResult.
     */
    private static final int REQUEST_ADD_CONTACT = 27;

    /**
     * One row: a number, the cached name and date of its newest call, and how many calls it has.
     */
    private static class CallEntry {
        String number;
        String name;
        int count;
        long date;
    }

    /**
     * Refilled only in onPostExecute on the main thread; the adapter reads it directly.
     */
    private final List<CallEntry> entries = new ArrayList<>();
    private ImageButton backButton;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position serves as id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the list offers one, otherwise inflates a new one.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(CalllogImportActivity.this).inflate(R.layout.conv_select_list_item, parent, false);
            // The title falls back to the number when the call log has no cached name. The date
            // shows as a time for today's calls and as a date otherwise.
            CallEntry entry = entries.get(position);
            ((TextView) view.findViewById(R.id.from)).setText(TextUtils.isEmpty(entry.name) ? entry.number : entry.name);
            ((TextView) view.findViewById(R.id.msgs_count)).setText("(" + entry.count + ")");
            ((TextView) view.findViewById(R.id.subject)).setText(entry.number);
            ((TextView) view.findViewById(R.id.date)).setText(DateUtils.isToday(entry.date)
                    ? CommonUtils.formatTime(entry.date) : CommonUtils.formatDate(entry.date));
            return view;
        }
    };

    private class LoadCallsTask extends AsyncTask<Void, Void, List<CallEntry>> {
        @Override
        protected List<CallEntry> doInBackground(Void... args) {
            // The LinkedHashMap keeps numbers in first-seen order, and rows arrive newest first,
            // so a number's first row holds its latest date and name. Example: A at 10:00, B at
            // 9:00, A at 8:00 give A (2 calls, 10:00) then B (1 call, 9:00).
            Map<String, CallEntry> byNumber = new LinkedHashMap<>();
            Cursor c = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[] {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE}, null, null,
                    CallLog.Calls.DATE + " DESC");
            // A null cursor yields an empty list.
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        String number = c.getString(0);
                        // Rows without a number cannot be grouped and are skipped.
                        if (TextUtils.isEmpty(number)) {
                            continue;
                        }
                        // Grouping is by the exact number string, so one number stored in two
                        // formats gives two rows.
                        CallEntry entry = byNumber.get(number);
                        if (entry == null) {
                            entry = new CallEntry();
                            entry.number = number;
                            entry.name = c.getString(1);
                            entry.date = c.getLong(2);
                            byNumber.put(number, entry);
                        }
                        entry.count++;
                    }
                } finally {
                    c.close();
                }
            }
            return new ArrayList<>(byNumber.values());
        }

        @Override
        protected void onPostExecute(List<CallEntry> result) {
            // Replaces rather than appends, so a repeated load does not duplicate rows.
            entries.clear();
            entries.addAll(result);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, where window features are fixed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_conv_import_select);

        Button cancelButton = (Button) findViewById(R.id.btn_title_left_button_txt);
        // The title bar's text button is hidden; only the back image button is used.
        cancelButton.setVisibility(View.INVISIBLE);
        backButton = (ImageButton) findViewById(R.id.btn_title_left_button);
        backButton.setImageResource(R.drawable.title_button_back_select);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.item_text_import_calllog);

        ListView listView = (ListView) findViewById(R.id.lv_convs);
        // The empty view shows while entries is empty, including before the load finishes.
        listView.setEmptyView(findViewById(R.id.list_empty_view));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        new LoadCallsTask().execute();
    }

    @Override
    public void onClick(View v) {
        if (backButton == v) {
            // Back reports cancellation explicitly before closing.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Entries match the list rows one to one, so the position indexes straight into them.
        String number = entries.get(position).number;
        long phoneContactId = new ExternalContactDb(this).findContactId(number);
        Intent intent = new Intent(this, ContactEditActivity.class);
        // Only an id above 0 counts as a found phone contact; 0 or a negative value falls through
        // to a new contact.
        if (phoneContactId > 0) {
            intent.setAction("ActionImport");
            intent.putExtra("ContactId", phoneContactId);
        } else {
            intent.setAction(Intent.ACTION_INSERT);
            intent.putExtra("PhoneNumber", number);
        }
        startActivityForResult(intent, REQUEST_ADD_CONTACT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                // An empty Intent goes with RESULT_OK; a cancelled editor leaves this screen's
                // result unset.
                setResult(Activity.RESULT_OK, new Intent());
            }
            finish();
        }
    }
}
