/*
 * Feeds country rows, each a name plus a flag image fetched by URL, from a caller-supplied list
 * into a list view. The expand flag is set only in the constructor: when it is false and there are
 * more than three countries, the adapter reports three rows, so only the first three show. getView
 * reuses rows through a holder kept in the view tag, then strips click handling from the row.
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
import com.ixdevia.app.entity.Country;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;

public class AdapterOfferCountry extends BaseAdapter {

    private final Context context;
    private final ArrayList<Country> values;
    private boolean expand;

    public AdapterOfferCountry(Context context, ArrayList<Country> values, boolean expand) {
        this.expand = expand;
        this.context = context;
        this.values = values;
    }

    @Override
    public int getCount() {
        // Collapsed lists are capped at three rows: 5 countries with expand false gives 3, while 2
        // countries gives 2 in either mode.
        if(!expand && values.size() > 3) {
            Log.d("AdapterOfferCountry", "3acaac");
            return 3;
        }
        else {
            Log.d("AdapterOfferCountry ", values.size() + "");
            return values.size();
        }
    }

    @Override
    public Object getItem(int i) {
        return values.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final ViewHolder viewHolder;
        // A null view means no row can be reused, so one is inflated and its lookups are cached in
        // the tag; otherwise the cached holder is reused.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_country, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.tvCountry = (TextView) view
                    .findViewById(R.id.tv_country);
            viewHolder.ivCountry = (ImageView) view
                    .findViewById(R.id.iv_country);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        final Country country = values.get(position);

        // A null name or flag skips that field, so a reused row keeps whatever text or image it
        // last showed.
        if (country.getName() != null) {
            Log.d("AdapterOfferCountry", country.getName());
            viewHolder.tvCountry.setText(country.getName());
        }

        if (country.getFlag() != null) {
            Log.d("AdapterOfferCountry", country.getFlag());
            ImageLoader imageLoader = ImageLoader.getInstance();
            // The URL is files_url, then the fixed flags path, then the flag value, then ".png",
            // so the flag must be a bare code with no extension.
            imageLoader.displayImage(
                    context.getString(R.string.files_url) + "/files/userpics/images/flags/"
                            + country.getFlag() + ".png", viewHolder.ivCountry);
        }
        view.setClickable(false);
        // Drops any click listener a reused row may carry.
        view.setOnClickListener(null);
        return view;
    }
    /**
     * Builds a Locale with an empty language and the given region code, and returns that region's
     * display name in the default locale with surrounding spaces trimmed.
     */
    private String getCountryName(String countryId){
        Locale loc = new Locale("", countryId);
        return loc.getDisplayCountry().trim();
    }

    /**
     * Class for store reference to view element
     */
    public class ViewHolder {
        TextView tvCountry;
        ImageView ivCountry;

    }

}
