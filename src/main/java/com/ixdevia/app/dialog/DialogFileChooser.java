/*
 * Offers a two-way choice between gallery and document and hands the pick back to whichever
 * fragment was set as target. A tap on either row builds an Intent carrying GALLERY (0) or
 * DOCUMENT (1) under EXTRA_CHOSE. It then calls the target's onActivityResult directly with the
 * target request code and RESULT_OK, and dismisses. Cancelling with back or an outside touch sends
 * nothing to the target.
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

import com.ixdevia.app.R;

public class DialogFileChooser extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "DialogFileChoser";

    /**
     * These values travel as the EXTRA_CHOSE int, and the receiver compares the int it gets
     * against them.
     */
    public static final int GALLERY = 0;
    public static final int DOCUMENT = 1;
    public static final String EXTRA_CHOSE = "chose";

    public static DialogFileChooser newInstance() {
        return new DialogFileChooser();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());

        // Window features must be requested before setContentView, so this call comes first.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_file_chooser);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        RelativeLayout mainLayout = (RelativeLayout) dialog.findViewById(R.id.main_content);

        LinearLayout llGallery = (LinearLayout) dialog.findViewById(R.id.ll_gallery);
        LinearLayout llDocument = (LinearLayout) dialog.findViewById(R.id.ll_document);

        llGallery.setOnClickListener(this);
        llDocument.setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.ll_gallery:
                intent.putExtra(EXTRA_CHOSE, GALLERY);
                // This calls the target directly rather than going through an activity result, so
                // setTargetFragment must have been called before show; otherwise
                // getTargetFragment() returns null here.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                dismiss();
                break;
            case R.id.ll_document:
                intent.putExtra(EXTRA_CHOSE, DOCUMENT);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                dismiss();
                break;
        }
    }
}
