/*
 * RecyclerView adapter that binds a list of RateModel items to RateViewHolder rows inflated from
 * item_rate, setting logo, nickname and rate from each model.
 */
package com.ixdevia.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixdevia.app.R;
import com.ixdevia.app.ViewHolders.RateViewHolder;
import com.ixdevia.app.entity.RateModel;

import java.util.ArrayList;

public class RecyclerRateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<RateModel> rateModels;

    public RecyclerRateAdapter(ArrayList<RateModel> itemList) {
        // The list is kept by reference, so later changes to it show up once the adapter is
        // notified.
        this.rateModels = itemList;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_rate, parent, false);
        return  RateViewHolder.newInstance(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RateModel rateModel = rateModels.get(position);
        RateViewHolder rateViewHolder = (RateViewHolder) holder;
        // A null field is skipped rather than cleared, so a recycled holder keeps the previous
        // row's value for that field.
        if (rateModel.getLogo() != null){
            rateViewHolder.setLogo(rateModel.getLogo());
        }
        if (rateModel.getNickname() != null){
            rateViewHolder.setName(rateModel.getNickname());
        }
        if (rateModel.getRate() != null){
            rateViewHolder.setRate(rateModel.getRate());
        }
    }

    @Override
    public int getItemCount() {
        return rateModels.size();
    }

}
