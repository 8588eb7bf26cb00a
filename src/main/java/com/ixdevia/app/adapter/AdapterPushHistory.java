/*
 * Shows the history of push messages, one row per message with its text and creation date. Each
 * call inflates a fresh row and ignores convertView, so the holder only groups the two lookups.
 * getItem returns null and getItemId returns 0 for every position.
 */
package com.ixdevia.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.entity.PushModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class AdapterPushHistory extends BaseAdapter {
    private static final String TAG = "AdapterPushHistory";

    private final ArrayList<PushModel> pushModels;
    private final Context context;

    public AdapterPushHistory(Context context, ArrayList<PushModel> pushModels){
        this.pushModels = pushModels;
        this.context = context;
    }

    @Override
    public int getCount() {
        return pushModels.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final ViewHolder holder = new ViewHolder();
        final PushModel pushModel = pushModels.get(position);
        View view = LayoutInflater.from(context).inflate(R.layout.push_history_item,parent,false);
        holder.text = (TextView) view.findViewById(R.id.tv_text);
        holder.created = (TextView) view.findViewById(R.id.tv_created);
        // A null value and the literal string "null" both skip parsing; any other value must be
        // numeric, or Long.parseLong throws NumberFormatException.
        if (pushModel.getCreated() != null && !"null".equals(pushModel.getCreated())) {
            // created is a unix timestamp in seconds
            Date date = new Date( Long.parseLong(pushModel.getCreated()) * 1000 );
            // The date is formatted as day.month.year in GMT, so it does not depend on the device
            // zone: 86400 becomes 02.01.1970.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            holder.created.setText(dateFormat.format(date));
        } else {
            // A null value gives setText(null), an empty field; the string "null" is shown as that
            // word.
            holder.created.setText(pushModel.getCreated());
        }
        holder.text.setText(pushModel.getText());
        return view;
    }
    private class ViewHolder{
        TextView text;
        TextView created;
    }
}
