/*
 * Shows referral figures: onActivityCreated sends getRef with the auth from BaseFragment, and the
 * answer comes back through onGetResponse, which parses it, saves the promo code and fills one
 * TextView from a format string.
 */
package com.ixdevia.app.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.cashpumpapi.parsers.RefParcer;
import com.ixdevia.app.entity.RefModel;
import com.ixdevia.app.server_api_new.RequestHelper;
import com.ixdevia.app.utils.Prefs;

import org.json.JSONObject;

/**
 * Referrals screen (the cabinet's referrals tile): the user's referral link, promo code, clicks,
 * registrations and referral balance as getRef returns them. The promo code is kept in Prefs like
 * the cabinet does.
 */
public class FragmentReferrals extends BaseFragment {

    public static final String TAG = "FragmentReferrals";

    private TextView tvReferrals;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_referrals, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvReferrals = (TextView) view.findViewById(R.id.tv_referrals);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.menu_referrals);
        // onViewCreated has already run by now, so tvReferrals is set before the answer is
        // handled.
        requestHelperRetrofit.getRef(auth);
    }

    @Override
    public void onGetResponse(RequestHelper.RequestType requestType, JSONObject response) {
        // Other request types reaching this listener are ignored, and an answer carrying errors_
        // leaves the text as it was.
        if (requestType == RequestHelper.RequestType.getRef && !response.has("errors_")) {
            RefModel refModel = RefParcer.parseRating(response.toString());
            Prefs.setMyPromo(context, refModel.getPromo());
            // Arguments follow the order referrals_figures expects: link, promo, clicks,
            // registrations, balance, then the currency string.
            tvReferrals.setText(getString(R.string.referrals_figures, refModel.getLink(), refModel.getPromo(),
                    refModel.getClicks(), refModel.getRegs(), refModel.getBalance(), getString(R.string.currency)));
        }
    }
}
