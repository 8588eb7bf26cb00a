/*
 * Fills the list of conversations, one row per dialog showing the other party's avatar, the title,
 * a file marker, the date and the last message. The user read from the database in the constructor
 * goes into a static field shared by all instances. getView uses that user's id to tell which
 * party of a dialog is the other one. The date's color marks whether the dialog is read.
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
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.entity.DialogListModel;
import com.ixdevia.app.entity.UserModel;

import java.util.ArrayList;

public class AdapterDialogs extends BaseAdapter {
    private static final String TAG = "AdapterMessages";
    /**
     * Static, so each AdapterDialogs constructed overwrites it for all instances; getView reads it
     * without a null check, so a user must be stored before the first row is drawn.
     */
    private static UserModel userModel;
    private ArrayList<DialogListModel> items;
    private LayoutInflater inflater;

    public AdapterDialogs(Context context, ArrayList<DialogListModel> items) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        userModel = UserModel.getUserFromDatabase(context);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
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
        int rowType = getItemViewType(position);
        DialogListModel item = (DialogListModel) getItem(position);

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_messages, parent, false);
            holder = new ViewHolder();
            holder.llMain = (LinearLayout) convertView.findViewById(R.id.ll_main);
            holder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.ivFile = (ImageView) convertView.findViewById(R.id.iv_file);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            holder.tvBody = (TextView) convertView.findViewById(R.id.tv_body);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        Log.d(TAG, "user id = " + userModel.getId());

        String interlocutor;
        // When the current user is the recipient the other party is the sender, otherwise the
        // recipient; a dialog from 7 to 3 seen by user 3 gives interlocutor 7.
        if (item.getTo().equals(userModel.getId()))
            interlocutor = item.getFrom();
        else
            interlocutor = item.getTo();

        // "-1" and "-2" are special party ids with fixed icons; other ids get the blank picture, as
        // a recycled row may have shown a special icon.
        holder.ivAvatar.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
        if (interlocutor.equals("-1")) {
            holder.ivAvatar.setImageResource(R.drawable.ic_administrator);
        }
        if (interlocutor.equals("-2")) {
            holder.ivAvatar.setImageResource(R.drawable.ic_arbitration);
        }

        holder.tvName.setText(item.getTitle());
        // getFiles is a count; any count above zero shows the marker, and zero hides it with GONE
        // so a recycled row drops a marker it had.
        if (item.getFiles() > 0) {
            holder.ivFile.setVisibility(View.VISIBLE);
        } else {
            holder.ivFile.setVisibility(View.GONE);
        }
        holder.tvDate.setText(item.getDateFormatted());

        // Read dialogs get the primary color and unread ones gray; both branches set a color, so a
        // recycled row never keeps its old one.
        if (item.isRead())
            holder.tvDate.setTextColor(holder.tvDate.getContext().getResources().getColor(R.color.color_primary));
        else
            holder.tvDate.setTextColor(holder.tvDate.getContext().getResources().getColor(R.color.gray_main));

        holder.tvBody.setText(item.getLastMessage());

        return convertView;
    }

    private class ViewHolder {
        LinearLayout llMain;
        ImageView ivAvatar;
        TextView tvName;
        ImageView ivFile;
        TextView tvDate;
        TextView tvBody;
    }

}
