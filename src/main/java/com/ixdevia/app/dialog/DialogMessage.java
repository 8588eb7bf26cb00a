/*
 * Shows a simple message dialog with an optional title, body and icon, and one button that closes
 * it. Callers take the shared instance from getInstanse, set the fields through the setters and
 * then show it. onCreateDialog copies whichever fields are set into the layout, so the setters
 * must run before the dialog is created; later calls do not change a visible dialog.
 */
package com.ixdevia.app.dialog;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdevia.app.R;

public class DialogMessage extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "DialogMessage";

    /**
     * Static, so the instance and its field values outlive any single screen until getInstanse
     * replaces it.
     */
    private static DialogMessage dialogMessage;

    /**
     * Returns one shared instance. Title, body and icon set by one caller stay in place for the
     * next caller unless they are overwritten. An instance whose show() is still waiting to be
     * added is not handed out again, so a second message does not add it twice.
     */
    public static DialogMessage getInstanse() {
        if (dialogMessage == null || !dialogMessage.isAdded() && dialogMessage.getFragmentManager() != null)
            dialogMessage = new DialogMessage();
        return dialogMessage;
    }

    private static final String KEY_TITLE = "kt";
    private static final String KEY_BODY = "kb";
    private static final String KEY_ICON = "ki";

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {

        this.body = body;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    /**
     * These values are held only in instance fields, not in the arguments or saved state.
     */
    private String title;
    private String body;
    private int icon;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // Not cancelable by back or an outside touch; tv_button is the only way the code closes
        // it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_message);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        RelativeLayout mainLayout = (RelativeLayout) dialog.findViewById(R.id.main_content);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
        TextView tvBody = (TextView) dialog.findViewById(R.id.tv_body);
        ImageView ivIcon = (ImageView) dialog.findViewById(R.id.iv_icon);
        TextView tvButton = (TextView) dialog.findViewById(R.id.tv_button);

        if (title != null) {
            tvTitle.setText(title);
            // The title is compared with the localized error string, so only a title equal to that
            // exact text turns red.
            if (title.equals(getString(R.string.error)))
                tvTitle.setTextColor(getResources().getColor(android.R.color.holo_red_light));
        }
        if (body != null)
            tvBody.setText(body);
        // 0 is never a valid resource id, so it stands for no icon and the layout's default image
        // stays.
        if (icon != 0)
            ivIcon.setImageResource(icon);

        tvButton.setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_button:
                dismiss();
                break;
        }
    }

}
