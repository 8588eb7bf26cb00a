/*
 * Binds rating rows, each with an avatar loaded from the file server, a nickname and a rate text.
 * updateAdapter swaps in a new list and notifies the view, and getCount and getView read whichever
 * list is current. Rows are reused through a holder kept in the view tag.
 */
package com.ixdevia.app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.entity.RateModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class AdapterRate extends BaseAdapter {

    public static final String TAG = "AdapterRate";

    private ArrayList<RateModel> rateModels;
    private Context context;

    public AdapterRate(ArrayList<RateModel> itemList, final Context context) {
        this.rateModels = itemList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return rateModels.size();
    }

    /**
     * Stores the given list reference rather than a copy, then notifies the view so it queries the
     * count and rows again.
     */
    public void updateAdapter(ArrayList<RateModel> itemList) {
        this.rateModels = itemList;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int i) {
        return rateModels.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final ViewHolder viewHolder;
        // A null view is inflated and its lookups are cached in the tag; a reused view gives back
        // its cached holder.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_rate, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.avatar = (ImageView) view
                    .findViewById(R.id.logo);
            viewHolder.rating = (TextView) view.findViewById(R.id.rate);
            viewHolder.nick = (TextView) view.findViewById(R.id.nick);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final RateModel model = rateModels.get(position);

        // The logo value is appended to the files_url setting unchanged, so it must carry its own
        // path separator.
        if (model.getLogo() != null) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(
                                context.getString(R.string.files_url) + model.getLogo(), viewHolder.avatar);
            Log.d(TAG, "image = " + context.getString(R.string.files_url) + model.getLogo());
        }

        // A null nickname or rate leaves that text as it was, which on a reused row is an earlier
        // item's value.
        if (model.getNickname() != null) {
            viewHolder.nick.setText(model.getNickname());
        }
        if (model.getRate() != null) {
            viewHolder.rating.setText(model.getRate());
        }

        return view;
    }

    public class ViewHolder {
        ImageView avatar;
        TextView nick, rating;
    }
}
