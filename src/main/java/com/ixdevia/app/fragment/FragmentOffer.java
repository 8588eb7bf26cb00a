/*
 * Shows an offer screen whose description is collapsed until the more button is pressed. Pressing
 * it removes the line limit and hides both the button and the view v_more. An expand flag is
 * written to and read back from the saved instance state, and the scroll view returns to the top
 * each time the activity is created.
 */
package com.ixdevia.app.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.adapter.AdapterOfferCountry;
import com.ixdevia.app.entity.MyGridView;
import com.material.widget.PaperButton;

public class FragmentOffer extends BaseFragment {

    public static final String TAG = "FragmentOffer";
    private PaperButton pbMore;
    private TextView tvDescr, tvMoreCountries;
    private MyGridView gvCountry;
    private AdapterOfferCountry adapterOfferCountry;
    private boolean expand;
    private View vMore;
    private NestedScrollView psvOffer;

    private int cScroll = 0;

    public FragmentOffer() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters on the layout's root are not applied
        // against a container.
        return inflater.inflate(R.layout.fragment_offer_cpa_test, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gvCountry = (MyGridView) view.findViewById(R.id.gv_country);
        pbMore = (PaperButton) view.findViewById(R.id.pb_more);
        vMore = view.findViewById(R.id.v_more);
        tvDescr = (TextView) view.findViewById(R.id.tv_desc);
        tvMoreCountries = (TextView) view.findViewById(R.id.tv_more_countries);
        psvOffer = (NestedScrollView) view.findViewById(R.id.psv_offer);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // State is read back only when the fragment is re-created; on a first launch expand keeps
        // its default of false.
        if (savedInstanceState != null) {
            getValueFromSI(savedInstanceState);
        }
        initText();
        // The scroll position is reset to the top every time, whether or not state was restored.
        psvOffer.setScrollY(0);
    }

    public void initText() {

        pbMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 9999 works as an effectively unlimited line count, so the whole description
                // shows.
                tvDescr.setMaxLines(9999);
                vMore.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
            }
        });
    }

    public void getValueFromSI(Bundle savedInstanceState) {
        expand = savedInstanceState.getBoolean("expand");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("expand", expand);
        super.onSaveInstanceState(outState);
    }
}
