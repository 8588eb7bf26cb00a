/*
 * RecyclerView version of the conversation list. It binds the same row fields as AdapterDialogs
 * but clears each field when its data is null and makes the last message bold while unread. The
 * list grows through addItems, is merged with server changes through updateItems, which then
 * re-sorts it, and loses a row through deleteItem. Taps and long presses on a row reach the
 * listener held in a static field, since the static ViewHolder has no reference to the adapter.
 * Each constructor call replaces that listener for all instances.
 */
package com.ixdevia.app.adapter;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.entity.DialogListModel;

import java.util.ArrayList;
import java.util.Collections;

public class AdapterDialogsRecycle extends RecyclerView.Adapter<AdapterDialogsRecycle.ViewHolder> {
    private static final String TAG = "AdapterDialogsRecycle";
    private ArrayList<DialogListModel> items;
    public static OnClickListener listener;
    private String userID;

    /**
     * Creates the list on first use, so an adapter built with a null list can still receive items;
     * the full notify redraws every row.
     */
    public void addItems(ArrayList<DialogListModel> itemsArr) {
        if (items == null)
            items = new ArrayList<>();
        this.items.addAll(itemsArr);
        notifyDataSetChanged();
    }

    /**
     * Each incoming dialog is matched by id. Status 2 removes the stored entry, any other status
     * replaces it in place, and a dialog with no match is appended whatever its status. The stored
     * list must not be null here.
     */
    public void updateItems(ArrayList<DialogListModel> itemsArr) {
        for (DialogListModel updateItem : itemsArr) {
            boolean itemFind = false;
            for (int i = 0; i < items.size(); i++) {
                DialogListModel item = items.get(i);
                if (item.getId().equals(updateItem.getId())) {
                    itemFind = true;
                    if (updateItem.getStatus() == 2) this.items.remove(item);
                    else items.set(i, updateItem);
                }
            }
            if (!itemFind) this.items.add(updateItem);
        }

        // DialogListModel serves as the Comparator, so its compare defines the order after a
        // merge; since positions can move, the whole list is redrawn rather than single items.
        Collections.sort(items, new DialogListModel());
        notifyDataSetChanged();
    }

    public interface OnClickListener {
        void onItemClicked(View view, int position);
        boolean onItemLongClicked(int position);
    }

    public AdapterDialogsRecycle(ArrayList<DialogListModel> items, String userID, OnClickListener listener) {
        this.items = items;
        AdapterDialogsRecycle.listener = listener;
        this.userID = userID;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_messages_without_delete, null);
        return new ViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DialogListModel item = items.get(position);

        // Without a recipient or a known user the other party cannot be found, so the blank avatar
        // is used.
        if (item.getTo() != null && userID != null) {
            String interlocutor;
            if (item.getTo().equals(userID))
                interlocutor = item.getFrom();
            else interlocutor = item.getTo();

            // Other ids than "-1" and "-2" get the blank picture, as a recycled holder may have shown
            // a special icon.
            holder.ivAvatar.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
            if (interlocutor.equals("-1")) {
                holder.ivAvatar.setImageResource(R.drawable.ic_administrator);
            }
            if (interlocutor.equals("-2")) {
                holder.ivAvatar.setImageResource(R.drawable.ic_arbitration);
            }
        } else holder.ivAvatar.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);

        if (item.getTitle() != null)
            holder.tvName.setText(item.getTitle());
        else holder.tvName.setText("");

        if (item.getFiles() > 0)
            holder.ivFile.setVisibility(View.VISIBLE);
        else
            holder.ivFile.setVisibility(View.GONE);

        if (item.getDateFormatted() != null)
            holder.tvDate.setText(item.getDateFormatted());
        else holder.tvDate.setText("");

        // Read dialogs show date and body in gray with the normal typeface, unread ones in the
        // primary color with a bold body.
        if (item.isRead())
            holder.tvDate.setTextColor(holder.tvDate.getContext().getResources().getColor(R.color.gray_main));
        else
            holder.tvDate.setTextColor(holder.tvDate.getContext().getResources().getColor(R.color.color_primary));

        if (item.getLastMessage() != null) {
            holder.tvBody.setText(item.getLastMessage());

            if (item.isRead()) {
                holder.tvBody.setTextColor(holder.tvBody.getContext().getResources().getColor(R.color.gray_main));
                holder.tvBody.setTypeface(Typeface.DEFAULT);
            } else {
                holder.tvBody.setTextColor(holder.tvBody.getContext().getResources().getColor(R.color.color_primary));
                holder.tvBody.setTypeface(Typeface.DEFAULT_BOLD);
            }

        } else holder.tvBody.setText("");
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public DialogListModel getItem(int position) {
        return items.get(position);
    }

    /**
     * notifyItemRemoved lets RecyclerView animate the removal; rows after position shift up by
     * one.
     */
    public void deleteItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {

        LinearLayout llMain;
        ImageView ivAvatar;
        TextView tvName;
        ImageView ivFile;
        TextView tvDate;
        TextView tvBody;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            llMain = (LinearLayout) itemLayoutView.findViewById(R.id.ll_main);
            ivAvatar = (ImageView) itemLayoutView.findViewById(R.id.iv_avatar);
            tvName = (TextView) itemLayoutView.findViewById(R.id.tv_name);
            ivFile = (ImageView) itemLayoutView.findViewById(R.id.iv_file);
            tvDate = (TextView) itemLayoutView.findViewById(R.id.tv_date);
            tvBody = (TextView) itemLayoutView.findViewById(R.id.tv_body);
            // Only the row's main layout takes clicks, and the holder itself is the listener for
            // both kinds.
            llMain.setOnClickListener(this);
            llMain.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current place in the adapter, which can be
            // RecyclerView.NO_POSITION while a change is still pending.
            listener.onItemClicked(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            boolean result = false;
            if (listener != null) {
                listener.onItemLongClicked(getAdapterPosition());
                result = true;
            }

            return result;
        }
    }
}
