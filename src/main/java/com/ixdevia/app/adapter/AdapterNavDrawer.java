/*
 * Supplies the navigation drawer's rows, which are either group headers or selectable items, both
 * built from the same row layout. Headers are disabled and left unbound. Items are styled at bind
 * time from drawerList's checked position. The checked item gets the selected background, light
 * icon, white title and visible selector bar; the others get the default background and dark icon.
 * A counter above zero appears as a badge in either state, and since styling reads the checked
 * position when a row is drawn, the list must be redrawn after the check changes for the highlight
 * to move.
 */
package com.ixdevia.app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.entity.DrawerItem;

import java.util.ArrayList;

public class AdapterNavDrawer extends BaseAdapter {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    private static final String TAG = "AdapterNavDrawer";
    private ArrayList<DrawerItem> drawerItems;
    /**
     * Read on every bind to find which item is checked.
     */
    private ListView drawerList;
    private LayoutInflater inflater;

    public AdapterNavDrawer(Context context, ArrayList<DrawerItem> drawerItems, ListView drawerList) {
        this.drawerItems = drawerItems;
        this.drawerList = drawerList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are type 1 and items type 0, the two values counted by getViewTypeCount.
        return drawerItems.get(position).isGroupHeader() ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return drawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return drawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Together with isEnabled below, this makes headers unclickable and unselectable while
        // items keep the default behaviour.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return drawerItems.get(position).isGroupHeader() ? false : super.isEnabled(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int rowType = getItemViewType(position);
        DrawerItem item = drawerItems.get(position);
        Log.d(TAG, item.getTitle());
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // A header gets the row layout too, left blank by the binding below; a holder is reused
            // only by rows of its own type.
            switch (rowType) {
                case TYPE_SEPARATOR:
                case TYPE_ITEM:
                    convertView = inflater.inflate(R.layout.item_sliding_menu_list, parent, false);
                    holder.layout = (LinearLayout) convertView.findViewById(R.id.main_content);
                    holder.selector = convertView.findViewById(R.id.iv_drawer_item_backlight);
                    holder.icon = (ImageView) convertView.findViewById(R.id.iv_drawer_item_image);
                    holder.title = (TextView) convertView.findViewById(R.id.tv_drawer_item_title);
                    holder.info = (TextView) convertView.findViewById(R.id.tv_drawer_info_item);
                    break;
            }
            assert convertView != null;
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        // Only items are bound, so each branch below sets every styled field to undo what a
        // recycled row showed.
        if (rowType == TYPE_ITEM) {
            holder.title.setText(drawerItems.get(position).getTitle());
            Log.d(TAG, "position: " + position + " getCheckedItemPosition: " + drawerList.getCheckedItemPosition());
            // getCheckedItemPosition is ListView.INVALID_POSITION when nothing is checked, which
            // matches no position, so no row is highlighted.
            if (position == drawerList.getCheckedItemPosition()) {
                holder.layout.setBackgroundColor(holder.layout.getContext().getResources().getColor(R.color.sm_item_selected));
                holder.icon.setImageDrawable(holder.layout.getContext().getResources().getDrawable(drawerItems.get(position).getDrawableResourceLight()));
                holder.title.setTextColor(holder.layout.getContext().getResources().getColor(android.R.color.white));
                holder.selector.setVisibility(View.VISIBLE);
                // A zero or negative counter hides the badge with INVISIBLE, which keeps its space
                // reserved, and clears its text as well.
                if (item.getCounter() > 0) {
                    holder.info.setVisibility(View.VISIBLE);
                    holder.info.setText(String.valueOf(item.getCounter()));
                } else {
                    holder.info.setVisibility(View.INVISIBLE);
                    holder.info.setText(null);
                }
            } else {
                holder.layout.setBackgroundColor(holder.layout.getContext().getResources().getColor(R.color.sm_item_default));
                holder.icon.setImageDrawable(holder.layout.getContext().getResources().getDrawable(drawerItems.get(position).getDrawableResourceDark()));
                holder.title.setTextColor(holder.layout.getContext().getResources().getColor(android.R.color.secondary_text_dark));
                holder.selector.setVisibility(View.INVISIBLE);
                if (item.getCounter() > 0) {
                    holder.info.setVisibility(View.VISIBLE);
                    holder.info.setText(String.valueOf(item.getCounter()));
                } else {
                    holder.info.setVisibility(View.INVISIBLE);
                    holder.info.setText(null);
                }
            }
        }
        return convertView;
    }

    private class ViewHolder {
        LinearLayout layout;
        View selector;
        ImageView icon;
        TextView title;
        TextView info;
    }

}
