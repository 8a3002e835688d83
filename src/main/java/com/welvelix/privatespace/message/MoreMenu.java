package com.welvelix.privatespace.message;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.List;

/**
 * A popup list of menu items anchored under a title button; a tap dismisses it and reports the
 * item's id.
 */
public class MoreMenu {
    public static class Item {
        final int id;
        final String title;

        public Item(int id, String title) {
            this.id = id;
            this.title = title;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    public interface Listener {
        void onItemClick(View view, int position, int id);
    }

    private final PopupWindow popup;

    public MoreMenu(Context context, final List<Item> items, final Listener listener) {
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<Item>(context, android.R.layout.simple_list_item_1, items));
        list.setBackgroundColor(Color.WHITE);
        popup = new PopupWindow(list, (int) (200 * context.getResources().getDisplayMetrics().density),
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                popup.dismiss();
                listener.onItemClick(view, position, items.get(position).id);
            }
        });
    }

    public void show(View anchor) {
        popup.showAsDropDown(anchor);
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void dismiss() {
        popup.dismiss();
    }
}
