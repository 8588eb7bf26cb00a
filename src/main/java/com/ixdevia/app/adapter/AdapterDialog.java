/*
 * Shows one chat conversation as rows grouped under sticky date headers. Each message's layout
 * depends on whether it was addressed to the user read from the database in the constructor: those
 * get the interlocutor layout, the rest the own-message layout. The message list is the caller's
 * list, held by reference, so add, addAll and updateItems change it in place and then call
 * notifyDataSetChanged to redraw. getView fills names, avatar and text, then shows either an
 * attachment icon with its time or the time alone. Tapping the icon reports FILES and the row
 * position to the listener.
 */
package com.ixdevia.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.entity.DialogModel;
import com.ixdevia.app.entity.UserModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class AdapterDialog extends BaseAdapter implements StickyListHeadersAdapter {
    private static final String TAG = "AdapterDialog";
    /**
     * Type code passed to OnClickListener.onItemClicked when an attachment icon is tapped; the
     * byte widens to the short parameter.
     */
    public static final byte FILES = 0x00;

    private ArrayList<DialogModel> items;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private UserModel userModel;
    private OnClickListener listener;
    private boolean showSystemMessage;
    private AdapterDialog.ViewHolderHeader holder;

    /**
     * The ordinals, 0 and 1, are the view type numbers returned by getItemViewType, and the number
     * of values is what getViewTypeCount reports.
     */
    private enum RowType {
        ROW_TYPE_ME, ROW_TYPE_INTERLOCUTOR
    }

    public interface OnClickListener {
        void onItemClicked(short type, int position);
    }

    /**
     * Lower-case extensions compared exactly in getView, so an upper-case extension such as PNG
     * matches none of them.
     */
    private static final String PNG = "png";
    private static final String TXT = "txt";
    private static final String PDF = "pdf";
    private static final String XLS = "xls";
    private static final String XLSX = "xlsx";
    private static final String DOC = "doc";
    private static final String DOCX = "docx";

    public AdapterDialog(Context context, ArrayList<DialogModel> items, OnClickListener listener, boolean showSystemMessage) {
        this.showSystemMessage = showSystemMessage;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = ImageLoader.getInstance();
        this.items = items;
        // Its id decides the row type of every message; when it is null, getItemViewType returns
        // -1 for all rows.
        userModel = UserModel.getUserFromDatabase(context);
        this.listener = listener;
    }

    /**
     * Merges messages by id. Each incoming message replaces every stored message with an equal id
     * at the same index, and one with no match is appended at the end. For example, stored ids 1,
     * 2 and an update of 2, 3 give 1, the new 2, then 3. One notifyDataSetChanged after the loop
     * redraws once for the whole batch.
     */
    public void updateItems(ArrayList<DialogModel> itemsArr) {
        for (DialogModel updateItem : itemsArr) {
            boolean itemFind = false;
            for (int i = 0; i < this.items.size(); i++) {
                DialogModel item = this.items.get(i);
                if (item.getId() == (updateItem.getId())) {
                    itemFind = true;
                    this.items.set(i, updateItem);
                    Log.d(TAG, "updateItem: " + updateItem.getText());
                }
            }
            if (!itemFind) {
                this.items.add(updateItem);
                Log.d(TAG, "addItem: " + updateItem.getText());
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // A message whose recipient is the current user is drawn as the interlocutor's, and any
        // other as the user's own. With no list or no user the type is -1, and getView then binds
        // nothing and returns convertView as passed.
        if (items != null && userModel != null)
            return items.get(position).getTo().equals(userModel.getId()) ?
                    RowType.ROW_TYPE_INTERLOCUTOR.ordinal() : RowType.ROW_TYPE_ME.ordinal();
        else return -1;
    }

    @Override
    public int getViewTypeCount() {
        // ListView recycles a view only into a row of the same type, so each type keeps its own
        // layout.
        return RowType.values().length;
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
    public boolean areAllItemsEnabled() {
        return false;
    }

    public void add(DialogModel object) {
        items.add(object);
        notifyDataSetChanged();
    }

    public void addAll(ArrayList<DialogModel> chatItems) {
        items.addAll(chatItems);
        notifyDataSetChanged();
    }

    class ViewHolder {
        private ImageView ivAvatar;
        private TextView tvName;
        private TextView tvLastName;
        private TextView tvMessage;
        private TextView tvTime;
        private TextView tvTimeAttach;
        private ImageView ivAttach;
    }

    class ViewHolderHeader {
        TextView date;
        LinearLayout llMainContent;
    }

    private ViewHolder getViewHolder(View view) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.ivAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
        viewHolder.tvName = (TextView) view.findViewById(R.id.tv_name);
        viewHolder.tvLastName = (TextView) view.findViewById(R.id.tv_last_name);
        viewHolder.tvMessage = (TextView) view.findViewById(R.id.tv_message);
        viewHolder.tvTime = (TextView) view.findViewById(R.id.tv_time);
        viewHolder.tvTimeAttach = (TextView) view.findViewById(R.id.tv_time_attachment);
        viewHolder.ivAttach = (ImageView) view.findViewById(R.id.iv_attachment);
        return viewHolder;
    }

    @SuppressLint("CutPasteId")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Computed before inflating because a recycled convertView always carries the layout of
        // this row type.
        final int rowType = getItemViewType(position);
        final DialogModel item = (DialogModel) getItem(position);
        ViewHolder viewHolder = null;
        if (rowType == RowType.ROW_TYPE_INTERLOCUTOR.ordinal()) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dialog_interlocutor, parent, false);
                viewHolder = getViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else viewHolder = (ViewHolder) convertView.getTag();

            // Senders "-1" and "-2" get fixed icons; for other senders this branch sets no avatar,
            // so it keeps what the inflated or recycled layout shows.
            if (item.getFrom().equals("-1")) {
                viewHolder.ivAvatar.setImageResource(R.drawable.ic_administrator);
            } else if (item.getFrom().equals("-2")) {
                viewHolder.ivAvatar.setImageResource(R.drawable.ic_arbitration);
            }
            if (item.getuFromFirstName() != null)
                viewHolder.tvName.setText(item.getuFromFirstName());
            if (item.getuFromLastName() != null)
                viewHolder.tvLastName.setText(item.getuFromLastName());
        }

        if (rowType == RowType.ROW_TYPE_ME.ordinal()) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dialog_me, parent, false);
                viewHolder = getViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else viewHolder = (ViewHolder) convertView.getTag();
            // The photo path is appended right after the fixed image-cache path, so a photo value
            // of /a.jpg gives files_url followed by /files/userpics/imagecache/310x310/a.jpg.
            if (item.getuFromPhoto() != null)
                imageLoader.displayImage(parent.getContext().getString(R.string.files_url) + "/files/userpics/imagecache/310x310" + item.getuFromPhoto(),
                        viewHolder.ivAvatar);
            if (item.getuFromFirstName() != null)
                viewHolder.tvName.setText(item.getuFromFirstName());
            if (item.getuFromLastName() != null)
                viewHolder.tvLastName.setText(item.getuFromLastName());
        }

        if (viewHolder != null) {
            if (item.getText() != null)
                viewHolder.tvMessage.setText(item.getText());

            // Rows with attachments put the time in tvTime beside the icon; rows without hide the
            // icon and use tvTimeAttach. Both branches set both views' visibility, so a recycled
            // row shows only one time.
            if (item.getFiles() != null && item.getFiles().size() > 0) {
                viewHolder.ivAttach.setVisibility(View.VISIBLE);
                // A new listener is set on each bind so a recycled icon reports the position of
                // the message it now shows.
                viewHolder.ivAttach.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClicked(FILES, position);
                    }
                });

                viewHolder.tvTime.setVisibility(View.VISIBLE);
                viewHolder.tvTime.setText(item.getTimeFormatted());

                viewHolder.tvTimeAttach.setVisibility(View.GONE);

                if (item.getFiles() != null) {
                    if (item.getFiles().size() > 1) {
                        viewHolder.ivAttach.setImageResource(R.drawable.ic_file_multiple_grey600_24dp);
                    } else if (item.getFiles().size() == 1) {
                        String fileUrl = item.getFiles().get(0);
                        // The name is guessed from the URL and its extension taken after the last
                        // dot, so a URL ending in report.pdf yields pdf and the PDF icon.
                        String fileName = URLUtil.guessFileName(fileUrl, null, null);
                        String ext = FilenameUtils.getExtension(fileName);
                        if (ext.equals(PNG)) {
                            // File URLs are server-relative paths and get the files_url setting prefixed.
                            imageLoader.displayImage(parent.getContext().getString(R.string.files_url) + fileUrl, viewHolder.ivAttach);
                        } else {
                            // The extensions are distinct, so at most one icon is set; an unknown
                            // extension leaves the previous image in place.
                            if (ext.equals(TXT))
                                viewHolder.ivAttach.setImageResource(R.drawable.txt32);
                            if (ext.equals(DOC) || ext.equals(DOCX))
                                viewHolder.ivAttach.setImageResource(R.drawable.doc);
                            if (ext.equals(XLS) || ext.equals(XLSX))
                                viewHolder.ivAttach.setImageResource(R.drawable.xls);
                            if (ext.equals(PDF))
                                viewHolder.ivAttach.setImageResource(R.drawable.pdf);
                        }
                    }
                }
            } else {
                viewHolder.ivAttach.setVisibility(View.GONE);
                viewHolder.tvTimeAttach.setVisibility(View.VISIBLE);
                viewHolder.tvTimeAttach.setText(item.getTimeFormatted());

                viewHolder.tvTime.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        holder = null;
        if (convertView == null) {
            holder = new AdapterDialog.ViewHolderHeader();
            convertView = inflater.inflate(R.layout.item_dialog_separator, parent, false);
            holder.date = (TextView) convertView.findViewById(R.id.message_time);
            holder.llMainContent = (LinearLayout) convertView.findViewById(R.id.main_content);
            convertView.setTag(holder);
        } else {
            holder = (AdapterDialog.ViewHolderHeader) convertView.getTag();
        }

        // Headers are requested by row position and show the date of that row's message.
        DialogModel message = items.get(position);
        // Message times are in seconds; multiplying by 1000L gives milliseconds in long
        // arithmetic, so 1,500 seconds becomes 1,500,000 ms.
        Date currentMessageDate = new Date(message.getTime() * 1000L);
        String date = new SimpleDateFormat("dd.MM.yy").format(currentMessageDate);
        holder.date.setText(date);
        return convertView;
    }

    /**
     * StickyListHeaders puts consecutive rows with the same id under one header, so consecutive
     * messages with the same day of month in the default time zone share a header.
     */
    @Override
    public long getHeaderId(int position) {
        DialogModel message = items.get(position);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(message.getTime() * 1000L);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return day;
    }

}
