package com.ixdevia.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.entity.SpinnerDestination;

import java.util.ArrayList;

/**
 * Destinations of a new dialog (support, arbitrage): icon and name, in the closed spinner and in
 * its drop-down.
 */
public class AdapterSpinnerCreateDialog extends BaseAdapter implements SpinnerAdapter {

    private Context context;
    private ArrayList<SpinnerDestination> items;

    public AdapterSpinnerCreateDialog(Context context, ArrayList<SpinnerDestination> items) {
        this.context = context;
        this.items = items;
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

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_spinner_destination, viewGroup, false);
        }
        SpinnerDestination destination = items.get(i);
        ((ImageView) view.findViewById(R.id.iv_destination)).setImageResource(destination.getImageRes());
        ((TextView) view.findViewById(R.id.tv_destination)).setText(destination.getDestination());
        return view;
    }

    @Override
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        return getView(i, view, viewGroup);
    }
}
