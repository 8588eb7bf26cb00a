/*
 * Serves a language spinner in one of two modes, fixed by whether a FragmentOptions was passed:
 * null gives the login layout with flags, and non-null gives the options layout. The closed view
 * always shows the language index stored in Prefs, whatever the spinner's own selection. Picking a
 * drop-down entry stores its position as the language and recreates the host activity so the
 * screen reloads. This requires the context to be a BaseActivitySlidingMenu, and in options mode a
 * MainActivitySlidingMenu as well.
 */
package com.ixdevia.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.activity.BaseActivitySlidingMenu;
import com.ixdevia.app.activity.MainActivitySlidingMenu;
import com.ixdevia.app.fragment.FragmentOptions;
import com.ixdevia.app.utils.Prefs;

import java.util.List;

public class AdapterSpinnerLanguage extends BaseAdapter implements SpinnerAdapter {

    private Context context;
    private List<String> items;
    private LayoutInflater inflater;
    private FragmentOptions fragmentOptions;
    int selectedPos = 0;


    public AdapterSpinnerLanguage(Context ctx, List<String> items, FragmentOptions fragmentOptions){
        this.fragmentOptions = fragmentOptions;
        this.context = ctx;
        this.items = items;
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        View spView;
        // The closed view is inflated fresh on every call, and convertView is not used.
        if (fragmentOptions  == null) {
            spView = inflater.inflate(R.layout.item_login_lang, parent, false);
            final CheckedTextView spText = (CheckedTextView) spView.findViewById(R.id.ctvSpinner);
            final ImageView flag = (ImageView) spView.findViewById(R.id.iv_flag);
            // Index 0 gets the ru flag; any other index gets the us flag.
            if(Prefs.getLanguage(context) == 0){
                flag.setBackgroundResource(R.drawable.ru);
            }
            else{
                flag.setBackgroundResource(R.drawable.us);
            }
            // The stored index is used directly as a list index, so it must lie within items: 1
            // with two items shows items[1].
            spText.setText(items.get(Prefs.getLanguage(context)));
            spText.setTextColor(context.getResources().getColor(R.color.color_primary));
        } else {
            spView = inflater.inflate(R.layout.item_spinner_language, parent, false);
            final TextView spText = (TextView) spView.findViewById(R.id.spText);
            spText.setText(items.get(Prefs.getLanguage(context)));
        }
        return spView;
    }

    @Override
    public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
        // The mode never changes for one adapter, so a reused view's tag always holds the holder
        // type this branch casts to.
        if (fragmentOptions  == null) {
            final ViewHolderLogin viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_login_lang, parent, false);
                viewHolder = new ViewHolderLogin();
                viewHolder.tvConv = ((CheckedTextView) convertView.findViewById(R.id.ctvSpinner));
                viewHolder.ivFlag = (ImageView) convertView.findViewById(R.id.iv_flag);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderLogin) convertView.getTag();
            }
            viewHolder.tvConv.setText(items.get(position));

            // The same flag rule applies by drop-down position: entry 0 gets ru and the rest get
            // us.
            if (position == 0) {
                viewHolder.ivFlag.setBackgroundResource(R.drawable.ru);
            } else {
                viewHolder.ivFlag.setBackgroundResource(R.drawable.us);
            }
            // The row click listener handles selection itself: it saves the position, then
            // recreates the activity so the new language takes effect.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Prefs.setLanguage(context, position);
                    ((BaseActivitySlidingMenu) context).recreate();
                }
            });
        } else {
            final ViewHolderOptions viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_spinner_drop_language, parent, false);
                viewHolder = new ViewHolderOptions();
                viewHolder.tvConv = ((CheckedTextView) convertView.findViewById(R.id.ctvSpinner));
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderOptions) convertView.getTag();
            }
            viewHolder.tvConv.setText(items.get(position));
            // In options mode the listener sits on the text view, not the whole row.
            viewHolder.tvConv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the position, clears the activity's isContactUpdate field, then
                    // recreates; either cast throws ClassCastException if the context is another
                    // activity type.
                    Prefs.setLanguage(context, position);
                    ((MainActivitySlidingMenu) context).isContactUpdate = false;
                    ((BaseActivitySlidingMenu) context).recreate();
                }
            });
        }
        return convertView;
    }
    /**
     * Shared base holder: the login mode uses ViewHolderLogin for the flag, and the options mode
     * uses ViewHolderOptions with only tvConv assigned.
     */
    public class ViewHolder {
        CheckedTextView tvConv;
    }

    public class ViewHolderLogin extends ViewHolder {
        ImageView ivFlag;
    }

    public class ViewHolderOptions extends ViewHolder {
        ImageView ivFlag;
    }
}
