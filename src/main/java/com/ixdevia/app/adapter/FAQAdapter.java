package com.ixdevia.app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.ixdevia.app.R;

import java.util.HashMap;
import java.util.List;

/**
 * FAQ articles: each group is an article name and expands to one child, the article's text
 * (HTML from the server).
 */
public class FAQAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<String> headers;
    private HashMap<String, String> textByHeader;

    public FAQAdapter(Context context, List<String> headers, HashMap<String, String> textByHeader) {
        this.context = context;
        this.headers = headers;
        this.textByHeader = textByHeader;
    }

    @Override
    public int getGroupCount() {
        return headers.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return headers.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return textByHeader.get(headers.get(groupPosition));
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_faq_group, parent, false);
        }
        ((TextView) view.findViewById(R.id.tv_faq_name)).setText((String) getGroup(groupPosition));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_faq_text, parent, false);
        }
        String text = (String) getChild(groupPosition, childPosition);
        ((TextView) view.findViewById(R.id.tv_faq_text)).setText(text == null ? "" : Html.fromHtml(text));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
