package com.ixdevia.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import com.ixdevia.app.R;

/**
 * The files of one message, one row each with the file name; getItem returns the file's path.
 */
public class AdapterMessageFiles extends BaseAdapter {

    private Context context;
    private ArrayList<String> files;

    public AdapterMessageFiles(Context context, ArrayList<String> files) {
        this.context = context;
        this.files = files;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int i) {
        return files.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_message_file, viewGroup, false);
        }
        ((TextView) view.findViewById(R.id.tv_message_file_name))
                .setText(URLUtil.guessFileName(files.get(i), null, null));
        return view;
    }
}
