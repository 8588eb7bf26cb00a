/*
 * Collects an email address, checks it locally and asks the server to start password recovery,
 * then closes once the server reports success. The shared RequestHelper comes from the App in
 * onActivityCreated. The fragment registers as its response observer in onResume and unregisters
 * in onDestroyView, so responses are handled only between those points. Clicking next sends
 * recoverPassword only when validateFirstFields passes, and the reply arrives later through
 * onGetResponse.
 */
package com.ixdevia.app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.ixdevia.app.R;
import com.ixdevia.app.application.App;
import com.ixdevia.app.observers.OnResponseListener;
import com.ixdevia.app.server_api_new.RequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogForgotPassword extends DialogFragment implements View.OnClickListener, OnResponseListener {

    private EditText etEmail;
    private Button btnNext;

    /**
     * Holds the view id of the first invalid field from the last validation, or 0 when every field
     * passed.
     */
    int firstError;

    protected RequestHelper requestHelperRetrofit;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        dialog.setContentView(R.layout.dialog_forgot_password);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        btnNext = (Button) dialog.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);

        etEmail = (EditText) dialog.findViewById(R.id.et_email);
        // Clears the error mark once the field holds at least one character; an empty field leaves
        // the current error as it is.
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() > 0)
                    etEmail.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Unregistering here stops responses from reaching a fragment whose views are gone.
        requestHelperRetrofit.removeObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The remove call ahead of register undoes any registration left from an earlier resume
        // before this one is added.
        requestHelperRetrofit.removeObserver(this);
        requestHelperRetrofit.registerObserver(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both fields point at the same helper from the App; requests and observer calls here go
        // through requestHelperRetrofit.
        requestHelper = ((App) getActivity().getApplication()).getRequestHelper();
        requestHelperRetrofit = ((App) getActivity().getApplication()).getRequestHelper();

    }

    protected RequestHelper requestHelper;


    @Override
    public void onClick(View view) {
        if (validateFirstFields()) {
            requestHelperRetrofit.recoverPassword(etEmail.getText().toString());
        }
    }

    @Override
    public void onGetResponse(RequestHelper.RequestType type, JSONObject response) {

        // Only forgotPassword replies are handled; other request types reaching this observer are
        // ignored.
        switch (type) {
            case forgotPassword:
                if (response.has("error")) {
                    try {
                        // The first element of the error array is read as a status code. A code of
                        // 0 shows the confirmation and closes the dialog, while any other code
                        // leaves the dialog open with no message. A missing or non-array value
                        // throws JSONException, which is caught below.
                        int code = response.getJSONArray("error").getInt(0);
                        if (code == 0) {
                            try {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.warning)
                                        .setMessage(R.string.forgot_password_result_ok)
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                                                {
                                                    public void onClick(DialogInterface dialog, int whichButton)
                                                    {
                                                    }})
                                        .show();
                            } catch (NullPointerException ignored) {}
                            // The reply may come after the app went to the background.
                            dismissAllowingStateLoss();
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }

    }

    /**
     * @return true - если все поля валидны и false - если нет
     */
    private boolean validateFirstFields() {
        firstError = 0;
        int errors = 0;

        // email
        String email = etEmail.getText().toString().trim();
        // Because the input is trimmed, a blank entry such as three spaces counts as empty and
        // gets the empty-field message rather than the format one. An entry such as "abc" is
        // non-empty but fails Patterns.EMAIL_ADDRESS, so it gets the not-valid message.
        if (email.length() == 0) {
            etEmail.setError(getString(R.string.et_error_email));
            errors++;
            firstError = etEmail.getId();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            etEmail.setError(getString(R.string.et_error_email_not_valid));
            errors++;
            firstError = etEmail.getId();
        } else
            etEmail.setError(null);


        if (errors == 0) {
            return true;
        } else {
            return false;
        }

    }
}
