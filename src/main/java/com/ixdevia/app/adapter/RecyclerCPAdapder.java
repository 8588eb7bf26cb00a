/*
 * RecyclerView adapter that shows a list of CPObject items, all inflated from item_cp_list into
 * CPViewHolder instances. Each holder is built with the fragment, the current mode and the page
 * number. Binding copies the common fields, styles the title and reward by status, and then fills
 * the fields that depend on each item's own type.
 */
package com.ixdevia.app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.ViewHolders.CPViewHolder;
import com.ixdevia.app.entity.CPObject;
import com.ixdevia.app.fragment.FragmentCpItem;

import java.util.ArrayList;

public class RecyclerCPAdapder extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<CPObject> mItemList;
    private FragmentCpItem fragment;
    /**
     * Passed to each holder in onCreateViewHolder, but onBindViewHolder overwrites it with the
     * bound item's type. Holders created later therefore receive the last bound item's type rather
     * than the constructor value.
     */
    private int mode;
    private int pageNumber;
    //*0 - CPA, 1-CPI, 2-сделки CPI, 3-сделки CPA

    public RecyclerCPAdapder(ArrayList<CPObject> itemList, FragmentCpItem fragment, int mode, int pageNumber) {
        this.fragment = fragment;
        this.mode = mode;
        this.pageNumber = pageNumber;
        this.mItemList = itemList;
    }

    /**
     * Returns the live backing list; changes made through it need a notify call to appear.
     */
    public ArrayList<CPObject> getItems() {
        return mItemList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_cp_list, parent, false);
        // There is a single view type, so every row uses the same layout and holder class.
        return  CPViewHolder.newInstance(fragment, view, mode, pageNumber);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final CPObject cpObject = mItemList.get(position);
        // The item's type decides which branch below fills the holder.
        mode = cpObject.getType();
        CPViewHolder cpViewHolder = (CPViewHolder) holder;
        cpViewHolder.setCpObject(cpObject);
        cpViewHolder.setTvDescription(cpObject.getDescr());
        cpViewHolder.setTitle(cpObject.getTitle());
        cpViewHolder.setImage(cpObject.getImage());
        Log.d("RecyclerCPAdapder", "title: "+ cpObject.getTitle() +" , image path: "+ cpObject.getImage() );

        cpViewHolder.setId(cpObject.getId());
        // Status -1 gives bold text with the get_new background; any other status resets to normal
        // with get_old. Both branches set all three properties, so a recycled holder keeps no
        // stale style.
        setNewOfferColor(cpObject.getStatus(), cpViewHolder.tvTitle, cpViewHolder.tvGet);

        // Types 0 and 1 show the reward with setTvGet. Types 2 and 3 show status and creation
        // time, and type 3 shows the reward through setTvCpaTask. A type outside 0–3 gets only the
        // common fields.
        if(mode == 1 ) {
            // Concatenating with "" turns the number into display text.
            cpViewHolder.setTvCpiTime("" + cpObject.getReqdays());
            cpViewHolder.setTvCpiCategory(cpObject.getCategory_id());
            cpViewHolder.setTvGet("" + cpObject.getReward(), cpObject.getStatus());
        }
        if(mode == 0) {
            cpViewHolder.setTvCpaCategory(cpObject.getCategory_id());
            cpViewHolder.setTvCpaTime("" + cpObject.getReqdays());
            cpViewHolder.setPoint(cpObject.getPoint());
            cpViewHolder.setTvGet("" + cpObject.getReward(), cpObject.getStatus());
        }
        if(mode == 3) {
            cpViewHolder.setTvCpaCategory(cpObject.getCategory_id());
            cpViewHolder.setTvCpaTime("" + cpObject.getReqdays());
            cpViewHolder.setTvCpaTask("" + cpObject.getReward());
            cpViewHolder.setStatusCPA(cpObject.getStatus());
            cpViewHolder.setCreated(cpObject.getCreated());
            cpViewHolder.setTvWatch(cpObject.getStatus());
        }
        if(mode == 2) {
            cpViewHolder.setTvCpiTime("" + cpObject.getReqdays());
            cpViewHolder.setTvCpiCategory(cpObject.getCategory_id());
            cpViewHolder.setStatusCPI(cpObject.getStatus());
            cpViewHolder.setCreated(cpObject.getCreated());
        }
    }


    private void setNewOfferColor(int status, TextView tvTitle, TextView tvGet) {
        switch (status) {
            case -1:
                tvTitle.setTypeface(null, Typeface.BOLD);
                tvGet.setTypeface(null, Typeface.BOLD);
                tvGet.setBackgroundResource(R.drawable.get_new);
                break;
            default:
                tvTitle.setTypeface(null, Typeface.NORMAL);
                tvGet.setTypeface(null, Typeface.NORMAL);
                tvGet.setBackgroundResource(R.drawable.get_old);
                break;
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Adds nothing to the default recycling behaviour.
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

}
