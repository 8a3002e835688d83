package com.welvelix.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.view.View;
import android.widget.TextView;

import com.welvelix.common.ui.thinklist.ThinkList;
import com.welvelix.common.ui.thinklist.ThinkListEditAdapter;
import com.welvelix.common.ui.thinklist.ThinkListElement;
import com.welvelix.common.ui.thinklist.ThinkListItemInputText;
import com.welvelix.privatespace.PrivateSpaceActivity;
import com.welvelix.privatespace.TestHost;
import com.welvelix.privatespace.contact.ContactEditActivity;
import com.welvelix.privatespacefree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Rules the thinklist rows and the tab host carry for their callers. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

    /** Typed text survives the adapter binding its rows again once commitEdit() has kept it. */
    @Test
    public void inputRowKeepsTypedTextThroughCommitEdit() {
        Context ctx = RuntimeEnvironment.getApplication();
        ThinkListItemInputText row = new ThinkListItemInputText(ctx, "hint", "first");
        List<ThinkListElement> rows = new ArrayList<ThinkListElement>();
        rows.add(row);
        ThinkListEditAdapter adapter = new ThinkListEditAdapter(rows);
        new ThinkList(ctx).setAdapter(adapter);
        EditText field = row.findViewById(R.id.et_list_item_text);
        assertEquals("first", field.getText().toString());
        field.setText("typed");
        adapter.commitEdit();
        adapter.beginUpdate();
        adapter.notifyDataSetChanged();
        assertEquals("typed", row.getText());
    }

    /** A phone row's remove button takes that row out of the contact editor; the last row stays. */
    @Test
    public void removeButtonTakesThePhoneRowOut() throws Exception {
        TestHost.install();
        Intent insert = new Intent(Intent.ACTION_INSERT).setClassName(RuntimeEnvironment.getApplication(),
                ContactEditActivity.class.getName());
        ContactEditActivity a = Robolectric.buildActivity(ContactEditActivity.class, insert).setup().get();
        ViewGroup phones = a.findViewById(R.id.tlv_phone);
        ((EditText) phones.getChildAt(0).findViewById(R.id.et_list_item_text)).setText("5550301");
        a.findViewById(R.id.btn_phone_add).performClick();
        ((EditText) phones.getChildAt(1).findViewById(R.id.et_list_item_text)).setText("5550302");
        phones.getChildAt(0).findViewById(R.id.btn_remove).performClick();
        assertEquals(1, phones.getChildCount());
        assertEquals("5550302", ((EditText) phones.getChildAt(0).findViewById(R.id.et_list_item_text)).getText().toString());
        phones.getChildAt(0).findViewById(R.id.btn_remove).performClick();
        assertEquals(1, phones.getChildCount());
    }

    /** Each tab's descriptor, whichever names it overrides, gives the host its title. */
    @Test
    public void tabDescriptorsGiveTheirTitles() throws Exception {
        TestHost.install();
        PrivateSpaceActivity main = Robolectric.buildActivity(PrivateSpaceActivity.class).setup().get();
        String[] tags = {"MessageThread", "Contacts", "Calllog", "Setting", "More"};
        int[] titles = {R.string.tab_name_message_thread, R.string.tab_name_contacts, R.string.tab_name_calllog,
                R.string.tab_name_setting, R.string.tab_name_more};
        for (int i = 0; i < tags.length; i++) {
            View indicator = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tags[i])).getIndicatorAsView();
            TextView title = indicator.findViewById(R.id.th_tv_tab_title);
            assertEquals(main.getString(titles[i]), title.getText().toString());
        }
    }
}
