package com.ixdevia.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevia.app.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Files attached to a message or check: a thumbnail for images, the file name for the rest, and a
 * delete button. After a delete the listener is told, so that the host can re-measure its list.
 */
public class AdapterAttachments extends BaseAdapter {

    public interface OnClickListener {
        void onItemClicked();
    }

    private static final int THUMB_SIDE = 128;

    private Context context;
    private OnClickListener listener;
    private ArrayList<File> items = new ArrayList<>();

    public AdapterAttachments(Context context, OnClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void addItem(File file) {
        items.add(file);
        notifyDataSetChanged();
    }

    /**
     * A copy, so that the caller's list does not change with the adapter's.
     */
    public ArrayList<File> getItems() {
        return new ArrayList<>(items);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    static class ViewHolder {
        ImageView ivThumb;
        TextView tvName;
        ImageButton ibDelete;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_attachment, viewGroup, false);
            holder = new ViewHolder();
            holder.ivThumb = (ImageView) view.findViewById(R.id.iv_attachment_thumb);
            holder.tvName = (TextView) view.findViewById(R.id.tv_attachment_name);
            holder.ibDelete = (ImageButton) view.findViewById(R.id.ib_attachment_delete);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final File file = items.get(i);
        holder.tvName.setText(file.getName());
        Bitmap thumb = decodeThumb(file);
        holder.ivThumb.setImageBitmap(thumb);
        holder.ivThumb.setVisibility(thumb != null ? View.VISIBLE : View.GONE);
        holder.ibDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                items.remove(file);
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onItemClicked();
                }
            }
        });
        return view;
    }

    /** A small thumbnail of an image file; null for files that are not images. */
    private Bitmap decodeThumb(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= THUMB_SIDE) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
