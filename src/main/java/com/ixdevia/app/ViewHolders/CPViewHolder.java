/*
 * Binds one offer row of a RecyclerView list to a CPObject and opens the matching offer screen
 * when the row is tapped. An adapter creates the holder through newInstance and must then call
 * setCpObject first. That call loads the category list from the database, sets the row's click
 * listener and looks up the row's views, showing only the blocks that fit the object's type. The
 * other setters then fill in text and the image. setId, setStatusCPA or setStatusCPI, and
 * setCreated store values that the click listener reads later. A tap picks the target activity and
 * starts it for a result through the hosting activity, passing those stored values as extras.
 */
package com.ixdevia.app.ViewHolders;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixdevia.app.R;
import com.ixdevia.app.activity.CpaActivity;
import com.ixdevia.app.activity.CpaVideoOfferActivity;
import com.ixdevia.app.activity.CpiActivity;
import com.ixdevia.app.activity.ReferralCpaActivity;
import com.ixdevia.app.entity.CPObject;
import com.ixdevia.app.entity.CategoryModel;
import com.ixdevia.app.fragment.FragmentCpItem;

import java.util.ArrayList;

public class CPViewHolder extends RecyclerView.ViewHolder  {

    public static final String TAG = "CPViewHolder";

    /**
     * Supplies the activity used for image loading, the files_url string, the category database
     * read and starting the offer screens, so it must be attached to an activity while rows are
     * bound or tapped.
     */
    private FragmentCpItem fragment;
    private boolean isClicked;
    private LinearLayout llCpa, llGet;
    private LinearLayout llCpi;
    private LinearLayout llWatch;
    private View mItemView;
    private long id, created;
    /**
     * Starts at -1 and keeps the last value given to setStatusCPA or setStatusCPI. A tap sends it
     * as the status extra.
     */
    private int status = -1;
    private int pageNumber;
    private CPObject cpObject;
    private ArrayList<CategoryModel> categoryModels;


    private View vTask;


    public TextView tvGet, tvTitle;
    private TextView tvStatus, tvCpaCategory, tvCpaTime, tvCpaTask;
    private TextView tvCpiCategory, tvCpiTime;
    private TextView tvDescription;
    private ImageView imageView;
    private TextView tvWatch;

    /**
     * Only stores its arguments. The row's child views are looked up later, in setCpObject, so no
     * view setter can run before that call.
     */
    private CPViewHolder(View itemView, int mode, FragmentCpItem fragment, int pageNumber) {
        super(itemView);
        this.fragment = fragment;
        this.pageNumber = pageNumber;
        mItemView = itemView;
    }

    public static CPViewHolder newInstance(FragmentCpItem fragment, View parent, int mode, int pageNumber) {
        return new CPViewHolder(parent,mode, fragment, pageNumber);
    }

    private void initClickListener(View parent, final FragmentActivity context, final int pagenumber) {
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read from the current object at tap time and sent as the mode extra.
                int mode = cpObject.getType();
                Log.d(TAG, "mode: " + cpObject.getType() + " , test: " + cpObject.getTest());
                // Routing is checked in order: a test value of 2 goes to ReferralCpaActivity
                // before anything else, then category id 72 goes to CpaVideoOfferActivity, and
                // only then does the type choose the screen.
                if (cpObject.getTest() == 2) {
                        log("initClickListener, onclick, mode" + mode + " id: " + cpObject.getId() +" , cpObject name: " + cpObject.getTitle());
                        Intent intent = new Intent(context, ReferralCpaActivity.class);
                        // id, status and created are fields read when the row is tapped, so values
                        // set after setCpObject still reach the extras.
                        initIntent(intent, mode, id, status, created, pagenumber, context);
                } else {
                    if (cpObject.getCategory_id() == 72) {
                        Intent intent = new Intent(context, CpaVideoOfferActivity.class);
                        initIntent(intent, mode, id, status, created, pagenumber, context);
                    } else {
                        // Types 0 and 2 open CpiActivity and types 1 and 3 open CpaActivity. Any
                        // other type matches no case, so the tap does nothing. For example, test
                        // 0, category 5 and type 3 start CpaActivity with mode 3.
                        switch (cpObject.getType()) {
                            case 0:
                                Intent intent = new Intent(context, CpiActivity.class);
                                initIntent(intent, mode, id, status, created, pagenumber, context);
                                break;
                            case 1:
                                intent = new Intent(context, CpaActivity.class);
                                initIntent(intent, mode, id, status, created, pagenumber, context);
                                break;
                            case 2:
                                intent = new Intent(context, CpiActivity.class);
                                initIntent(intent, mode, id, status, created, pagenumber, context);
                                break;
                            case 3:
                                intent = new Intent(context, CpaActivity.class);
                                initIntent(intent, mode, id, status, created, pagenumber, context);
                                break;
                        }
                    }
                }

            }
        });
    }

    /**
     * Request code FragmentCpItem.REQUEST_OPEN_OFFER routes the result back to the hosting
     * FragmentActivity. Receivers read the extras by these exact key names.
     */
    private void initIntent(Intent intent, int mode, long id, int status, long created,
                            int pagenumber, FragmentActivity context){
        intent.putExtra("mode", mode);
        intent.putExtra("id", id);
        intent.putExtra("status", status);
        intent.putExtra("created", created);
        intent.putExtra("pagenumber", pagenumber);
        context.startActivityForResult(intent, FragmentCpItem.REQUEST_OPEN_OFFER);

    }



    /**
     * Runs on every bind. All four blocks are hidden before the mode's blocks are shown, so a
     * reused row does not keep the blocks of its previous type. A mode outside 0 to 3 leaves all
     * four hidden. For mode 0, the CPA block and get button are shown, the task text and its
     * separator are hidden, and the status label is shown.
     */
    private void initHolderByMode(int mode, View view) {

        imageView = (ImageView) view.findViewById(R.id.logo);
        tvTitle = (TextView) view.findViewById(R.id.title);
        tvStatus = (TextView) view.findViewById(R.id.status);
        tvDescription = (TextView) view.findViewById(R.id.text);
        tvCpaCategory = (TextView) view.findViewById(R.id.tv_cpa_category);
        tvCpaTime = (TextView) view.findViewById(R.id.tv_cpa_time);
        tvCpaTask = (TextView) view.findViewById(R.id.tv_cpa_task);
        tvCpiCategory = (TextView) view.findViewById(R.id.tv_cpi_category);
        tvCpiTime = (TextView) view.findViewById(R.id.tv_cpi_time);
        tvGet = (TextView) view.findViewById(R.id.tv_get);
        tvWatch = (TextView) view.findViewById(R.id.tv_watch);
        llCpi = (LinearLayout) view.findViewById(R.id.ll_cp);
        llCpa = (LinearLayout) view.findViewById(R.id.ll_cpa);
        llGet = (LinearLayout) view.findViewById(R.id.ll_get);
        llWatch = (LinearLayout) view.findViewById(R.id.ll_watch);
        vTask = view.findViewById(R.id.v_task);

        llCpi.setVisibility(View.GONE);
        llCpa.setVisibility(View.GONE);
        llGet.setVisibility(View.GONE);
        llWatch.setVisibility(View.GONE);
        switch (mode) {
            case 0:
                llCpa.setVisibility(View.VISIBLE);
                llGet.setVisibility(View.VISIBLE);
                tvCpaTask.setVisibility(View.GONE);
                vTask.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                break;
            case 1:
                llCpi.setVisibility(View.VISIBLE);
                llGet.setVisibility(View.VISIBLE);
                break;
            case 2:
                 llCpi.setVisibility(View.VISIBLE);
                 llWatch.setVisibility(View.VISIBLE);
                 tvStatus.setVisibility(View.VISIBLE);
                break;
            case 3:
                 llCpa.setVisibility(View.VISIBLE);
                 tvCpaTask.setVisibility(View.GONE);
                 vTask.setVisibility(View.GONE);
                 llWatch.setVisibility(View.VISIBLE);
                 tvStatus.setVisibility(View.VISIBLE);
                break;
        }

    }

    public void setTitle(String title) {
        tvTitle.setText(title);


    }

    public void setImage(String image) {
        // A null path, or one of 4 characters or fewer, is not loaded, and the image view is left
        // as it was. The path is appended to the files_url setting.
        if (image != null && image.length() > 4)
            Glide.with(fragment.getActivity())
                    .load(fragment.getString(R.string.files_url) + image)
                    .placeholder(R.drawable.img_logo)
                    .into(imageView);

    }

    /**
     * Stores the status for the click extras and shows its label through getStatusCPAById.
     */
    public void setStatusCPA(int status) {
        this.status = status;
        tvStatus.setText(getStatusCPAById(status, tvStatus.getContext()));
    }

    /**
     * Must come before every other setter, because categoryModels and the view fields are only set
     * here. It also replaces the row's click listener on each call, and that listener reads this
     * object when tapped.
     */
    public void setCpObject(CPObject cpObject) {
        this.cpObject = cpObject;
        categoryModels = CategoryModel.getCategoryFromDatabase(fragment.getActivity());
        initClickListener(itemView, fragment.getActivity(), pageNumber);
        initHolderByMode(cpObject.getType(), mItemView);
    }

    /**
     * Same as setStatusCPA, but the label comes from getStatusCPIById.
     */
    public void setStatusCPI(int status) {
        this.status = status;
        tvStatus.setText(getStatusCPIById(status, tvStatus.getContext()));
    }

    /**
     * Writes into the same status label as setStatusCPA and setStatusCPI, so whichever runs last
     * decides the text. It does not change the status field.
     */
    public void setPoint(String point) {
        tvStatus.setText(point);
    }

    public void setTvDescription(String description){
        tvDescription.setText(description);
    }

    /**
     * Scans the whole list with no early exit, so if two categories share the id, the later one's
     * name stays. With no match, or an empty list, the label keeps its old text.
     */
    public void setTvCpaCategory(int id){
        if (categoryModels.size() != 0)
           for (CategoryModel model : categoryModels){
                if (model.getId() == id)
                    tvCpaCategory.setText(model.getName());
           }

    }

    /**
     * Category id 72 gets the seconds unit. Every other category, or a null object, gets the days
     * unit. For example, time "3" with category 10 reads "3" followed by a space and the days
     * string.
     */
    public void setTvCpaTime(String time){
        if (cpObject != null && cpObject.getCategory_id() == 72)
            tvCpaTime.setText(time + " " + tvCpaTime.getContext().getString(R.string.cp_adapter_sec));
        else 
            tvCpaTime.setText(time + " " + tvCpaTime.getContext().getString(R.string.cp_adapter_days));
    }

    public void setTvCpaTask(String reward){
        tvCpaTask.setText(reward + " " + tvCpaTask.getContext().getString(R.string.currency));
    }

    /**
     * Same lookup rule as setTvCpaCategory, writing to the CPI category label.
     */
    public void setTvCpiCategory(int id){
        if (categoryModels.size() != 0)
            for (CategoryModel model : categoryModels){
                if (model.getId() == id)
                    tvCpiCategory.setText(model.getName());
            }

    }

    /**
     * Same unit rule as setTvCpaTime, with the strings taken from the CPA time view's context.
     */
    public void setTvCpiTime(String time){
        if (cpObject != null && cpObject.getCategory_id() == 72)
            tvCpiTime.setText(time + " " + tvCpaTime.getContext().getString(R.string.cp_adapter_sec));
        else
            tvCpiTime.setText(time + " " + tvCpaTime.getContext().getString(R.string.cp_adapter_days));
    }

    /**
     * The parameter, not the field, decides: -1 shows "get <reward> <currency>", anything else
     * shows the continue text.
     */
    public void setTvGet(String reward, int status){
        if (status == -1)
            tvGet.setText(tvGet.getContext().getString(R.string.cp_adapter_get) + " " + reward + " " + tvGet.getContext().getString(R.string.currency));
        else
            tvGet.setText(tvGet.getContext().getString(R.string.offer_continue));
    }

    /**
     * Gives callers the get label so they can change it directly after setTvGet.
     */
    public TextView getTvGet(){
        return tvGet;
    }



    /**
     * Status 0 shows the confirm text, and any other value shows the watch text.
     */
    public void setTvWatch(int status){
        if (status == 0)
            tvWatch.setText(R.string.btn_confirm);
        else
            tvWatch.setText(R.string.cp_adapter_watch);
    }


    /**
     * Maps 0 to 3 to accepted, waiting, executed and rejected. Any other value, such as the
     * field's starting -1, returns an empty string, which clears the label.
     */
    private String getStatusCPAById(int status_id, Context context) {
        String status = "";
        if (status_id == 0) {
            status = context.getString(R.string.cp_adapter_state_accepted);
        } else if (status_id == 1) {
            status = context.getString(R.string.cp_adapter_state_waiting);
        } else if (status_id == 2) {
            status = context.getString(R.string.cp_adapter_state_executed);
        } else if (status_id == 3) {
            status = context.getString(R.string.cp_adapter_state_rejected);
        }
        return status;
    }

    /**
     * Same mapping as getStatusCPAById, used by setStatusCPI.
     */
    private String getStatusCPIById(int status_id, Context context) {
        String status = "";
        if (status_id == 0) {
            status = context.getString(R.string.cp_adapter_state_accepted);
        } else if (status_id == 1) {
            status = context.getString(R.string.cp_adapter_state_waiting);
        } else if (status_id == 2) {
            status = context.getString(R.string.cp_adapter_state_executed);
        } else if (status_id == 3) {
            status = context.getString(R.string.cp_adapter_state_rejected);
        }
        return status;
    }

    /**
     * Kept only for the click extras. No view shows it.
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Kept only for the click extras, sent under the key created.
     */
    public void setCreated(long created) {
        this.created = created;
    }

    private void log(String text){
        Log.d(TAG, text);
    }
}
