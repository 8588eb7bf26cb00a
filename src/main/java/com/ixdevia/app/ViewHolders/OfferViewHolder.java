/*
 * Holds an offer row whose description is cut short behind a more button. The constructor looks up
 * the button, an overlay view and the description text. It wires the button so that one tap shows
 * the full text and hides both itself and the overlay.
 */
package com.ixdevia.app.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.material.widget.PaperButton;

public class OfferViewHolder extends RecyclerView.ViewHolder  {

    private View parent;
    private PaperButton expandText;
    private View vMore;
    private TextView tvDescr;

    private OfferViewHolder(View itemView) {
        super(itemView);
        parent = itemView;
        initClickListener(parent);

    }

    public static OfferViewHolder newInstance(View parent) {
        return new OfferViewHolder(parent);
    }

    private void initClickListener(View parent){
        expandText = (PaperButton)parent.findViewById(R.id.pb_more);
        vMore = parent.findViewById(R.id.v_more);
        tvDescr = (TextView)parent.findViewById(R.id.tv_desc);
        expandText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A 9999-line limit lifts the cap for any real description. The change is one-way:
                // nothing in this holder restores the short view.
                tvDescr.setMaxLines(9999);
                vMore.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
            }
        });
    }
}
