/*
 * Drives the sliding menu list, where header entries form the separator type (disabled and left
 * blank) and all others are item rows with icon, title and counter badge. The selected look comes
 * from the checked position of the ListView passed at construction, so that list's choice state
 * decides which row is highlighted. The rows at adapter positions 5 and 6 are not compared with
 * their own positions but with checked positions 12 and 13.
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
import com.ixdevia.app.entity.LeftMenuItem;

import java.util.ArrayList;

public class AdapterSlidingMenu extends BaseAdapter {

    public static final String TAG = "AdapterSlidingMenu";

    private LayoutInflater inflater;
    private ArrayList<LeftMenuItem> items;
    /**
     * Two view types keep reused header views and item views apart.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    /**
     * Read only for getCheckedItemPosition when choosing the selected styling.
     */
    private ListView list;

    public AdapterSlidingMenu(Context ctx, ArrayList<LeftMenuItem> items, ListView list) {
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.list = list;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).isGroupHeader() ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // ListView needs every value from getItemViewType to be below this count; the two types
        // here are 0 and 1.
        return 2;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.i(TAG, ""+position);
        ViewHolder holder = null;
        int rowType = getItemViewType(position);

        LeftMenuItem item = items.get(position);
        // A new row is inflated only when none is passed in; the list reuses views only within the
        // same type.
        if (convertView == null) {
            holder = new ViewHolder();
            // A header gets the row layout too, left blank by the binding below.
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
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Only item rows are bound; every styling property is set in both branches, so a reused
        // row never keeps an earlier row's look.
        switch (rowType) {
            case TYPE_ITEM:
                holder.title.setText(items.get(position).getTitle());
                Log.d(TAG, "position: " + position + " getCheckedItemPosition: " + this.list.getCheckedItemPosition());
                // items 5 and 6 are compared against list positions 12 and 13
                if(position == 5) position = 12;
                if(position == 6) position = 13;

                //if item selected
                if (position == this.list.getCheckedItemPosition()) {
                    Log.i(TAG,""+position);
                    // Position is turned back from 12 or 13, so for the rows at 5 and 6 the icon
                    // is looked up from the row's own item.
                    if(position == 12) position = 5;
                    if(position == 13) position = 6;
                    // Selected styling: highlight background, light icon, white title and a
                    // visible selector bar.
                    holder.layout.setBackgroundColor(holder.layout.getContext().getResources().getColor(R.color.sm_item_selected));
                    holder.icon.setImageDrawable(holder.layout.getContext().getResources().getDrawable(items.get(position).getDrawableResourceLight()));
                    holder.title.setTextColor(holder.layout.getContext().getResources().getColor(android.R.color.white));
                    holder.selector.setVisibility(View.VISIBLE);
                    // The counter comes from item, fetched before the remap, so it
                    // always belongs to this row. A zero or negative count hides the badge and
                    // clears the text so a reused row shows no old number.
                    if ( item.getCounter() > 0 ) {
                        holder.info.setVisibility(View.VISIBLE);
                        holder.info.setText(String.valueOf(item.getCounter()));
                    } else {
                        holder.info.setVisibility(View.INVISIBLE);
                        holder.info.setText(null);
                    }
                } else {
					// The same reversal is needed here, since the unselected branch also indexes
					// items by position for the dark icon.
					if(position == 12) position = 5;
					if(position == 13) position = 6;
                    // Default styling: plain background, dark icon, secondary text color and a
                    // hidden selector.
                    holder.layout.setBackgroundColor(holder.layout.getContext().getResources().getColor(R.color.sm_item_default));
                    holder.icon.setImageDrawable(holder.layout.getContext().getResources().getDrawable(items.get(position).getDrawableResourceDark()));
                    holder.title.setTextColor(holder.layout.getContext().getResources().getColor(android.R.color.secondary_text_dark));
                    holder.selector.setVisibility(View.INVISIBLE);

                    if ( item.getCounter() > 0 ) {
                        holder.info.setVisibility(View.VISIBLE);
                        holder.info.setText(String.valueOf(item.getCounter()));
                    } else {
                        holder.info.setVisibility(View.INVISIBLE);
                        holder.info.setText(null);
                    }
                }
                break;
            // Header rows bind nothing and keep the blank inflated row.
            case TYPE_SEPARATOR:
                break;
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked or selected; other rows defer to BaseAdapter, which
        // enables every position.
        return items.get(position).isGroupHeader() ? false : super.isEnabled(position);
    }


    private class ViewHolder {
        LinearLayout layout;
        View selector;
        ImageView icon;
        TextView title;
        TextView info;
    }
}
