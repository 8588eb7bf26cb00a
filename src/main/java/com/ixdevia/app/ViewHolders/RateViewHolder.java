package com.ixdevia.app.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class RateViewHolder extends RecyclerView.ViewHolder {

    private TextView tvRate, tvName;
    private ImageView ivAvatar;

    public RateViewHolder(View itemView) {
        super(itemView);
        initViewHolder(itemView);
    }

    public static RateViewHolder newInstance(View parent) {
        return new RateViewHolder(parent);
    }

    /**
     * Views are looked up once per holder and reused on every bind.
     */
    private void initViewHolder(View parent){
        tvRate = (TextView)parent.findViewById(R.id.rate);
        ivAvatar = (ImageView)parent.findViewById(R.id.logo);
        tvName = (TextView)parent.findViewById(R.id.nick);
    }

    public void setRate(String rate){
        tvRate.setText(rate);
    }

    public void setLogo(String image) {
        // The image name is appended to the avatar path under the files_url setting as given. A
        // null name becomes the text "null" in the URL.
        ImageLoader.getInstance().displayImage(ivAvatar.getContext().getString(R.string.files_url) + "/files/userpics/imagecache/100x100/" + image, ivAvatar);
    }

    public void setName(String name){
        tvName.setText(name);
    }
}
