/*
 * Shows a non-cancelable, untitled dialog with a transparent window background, so only the
 * layout's own shape appears; its tv_cur_day text view displays a day count passed in the fragment
 * arguments.
 */
package com.ixdevia.app.dialog;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixdevia.app.R;

public class DialogAction extends DialogFragment {

    public static final String ARGUMENT_COUNT = "count_days";


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_action_new);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        // Arguments must be set before showing, because getArguments() is used without a null
        // check; if the key is missing, the count falls back to 1.
        int count = getArguments().getInt(ARGUMENT_COUNT, 1);
        TextView tvPts = (TextView) dialog.findViewById(R.id.tv_cur_day);
        tvPts.setText(String.valueOf(count));
        return dialog;
    }
}
