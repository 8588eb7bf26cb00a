/*
 * Shows a borderless, non-cancelable window over a custom layout with two tappable rows. Tapping
 * either row sends the choice straight to the target fragment's onActivityResult with the target
 * request code and then dismisses the dialog. The caller must call setTargetFragment before
 * showing it.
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

import com.ixdevia.app.R;

/**
 * Lets the user choose plain registration or registration through Facebook. The choice goes back
 * to the target fragment under "chose": 0 registration, 1 Facebook.
 */
public class DialogFacebookRegistration extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "DialogFacebookRegistration";

    public static final int REGISTRATION = 0;
    public static final int FACEBOOK = 1;
    public static final String EXTRA_CHOSE = "chose";

    public static DialogFacebookRegistration newInstance(int num) {
        DialogFacebookRegistration fragment = new DialogFacebookRegistration();
        Bundle args = new Bundle();
        args.putInt("num", num);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());

        // Must come before setContentView, because Android refuses window features once content is
        // set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // Back and outside taps do nothing, so choosing one of the two rows is the only way out.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_facebook_registration);
        // A transparent window background lets the layout's own shape show without the default
        // frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        dialog.findViewById(R.id.ll_registration).setOnClickListener(this);
        dialog.findViewById(R.id.ll_facebook).setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // Any view other than ll_facebook counts as REGISTRATION.
        intent.putExtra(EXTRA_CHOSE, v.getId() == R.id.ll_facebook ? FACEBOOK : REGISTRATION);
        // The result code is always RESULT_OK; the choice lives only in the extra.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        dismiss();
    }
}
