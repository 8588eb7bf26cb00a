/*
 * Asks the user to pick the camera or the gallery as a photo source and returns the choice to the
 * target fragment. Each option has a text view and an enclosing layout, and all four are wired to
 * onClick, so a tap on either part sends the same result. The dialog cannot be cancelled, so the
 * only exits are the two choices, and each one dismisses the dialog after reporting.
 */
package com.ixdevia.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdevia.app.R;

public class DialogPhoto extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "DialogPhoto";

    public static final int CAMERA = 0;
    public static final int GALLERY = 1;
    public static final int EXTRA_CHOICE = 0;
    public static final String EXTRA_CHOSE = "chose";


    public static DialogPhoto newInstance(int num) {
        DialogPhoto fragment = new DialogPhoto();
        Bundle args = new Bundle();
        args.putInt("num", num);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());

        // Requested before setContentView, because window features cannot be added once content is
        // set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // With cancel disabled, back presses and outside touches do nothing, so closing goes
        // through one of the choices, each of which reports to the target first.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_photo);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        RelativeLayout mainLayout = (RelativeLayout) dialog.findViewById(R.id.main_content);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
        TextView tvBody = (TextView) dialog.findViewById(R.id.tv_body);

        TextView tvCamera = (TextView) dialog.findViewById(R.id.tv_camera);
        TextView tvGallery = (TextView) dialog.findViewById(R.id.tv_gallery);

        LinearLayout llCamera = (LinearLayout) dialog.findViewById(R.id.ll_camera);
        LinearLayout llGallery = (LinearLayout) dialog.findViewById(R.id.ll_gallery);

        // Registering both the text views and the layouts sends a tap to onClick whichever view
        // receives it, and the switch maps both ids of an option to the same value.
        tvCamera.setOnClickListener(this);
        tvGallery.setOnClickListener(this);
        llCamera.setOnClickListener(this);
        llGallery.setOnClickListener(this);

        return dialog;
    }

    /**
     * Gallery taps send 1 (GALLERY) and camera taps send 0 (CAMERA) under EXTRA_CHOSE with
     * RESULT_OK to the target fragment, then dismiss. In DialogFileChooser gallery is 0, so the
     * receiver has to tell the two dialogs apart, for example by request code. A target
     * fragment must be set before showing.
     */
    @Override
    public void onClick(View v) {
        // A fresh Intent is built on each tap; a view id outside the four cases leaves it unused
        // and the dialog open.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.ll_gallery:
                intent.putExtra(EXTRA_CHOSE, GALLERY);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                dismiss();
                break;
            case R.id.ll_camera:
                intent.putExtra(EXTRA_CHOSE, CAMERA);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                dismiss();
                break;
            case R.id.tv_camera:
                intent.putExtra(EXTRA_CHOSE, CAMERA);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                dismiss();
                break;
            case R.id.tv_gallery:
                intent.putExtra(EXTRA_CHOSE, GALLERY);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                dismiss();
                break;
        }
    }
}
