/*
 * Post-registration form dialog: the user fills in email, phone, nickname, password and an
 * optional promo code, and the values are sent to the server. onCreateDialog builds the
 * full-screen window, binds the fields and installs the phone input filters. onActivityCreated
 * then loads the stored user, pre-fills the phone from the SIM and copies stored values into the
 * form, so it depends on the views already existing. The Next button runs validateFirstFields and,
 * only if every check passes, calls editUser; the reply comes back through onGetResponse, which
 * fetches the user again and closes the dialog on success. The dialog is registered as a response
 * observer in onResume and removed in onDestroyView.
 */
package com.ixdevia.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.ixdevia.app.R;
import com.ixdevia.app.application.App;
import com.ixdevia.app.entity.UserModel;
import com.ixdevia.app.observers.OnResponseListener;
import com.ixdevia.app.server_api_new.RequestHelper;
import com.ixdevia.app.utils.Prefs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogPostReg extends DialogFragment implements View.OnClickListener, OnResponseListener {
    public final static String TAG = "DialogPostReg";
    /**
     * Application context, set in onActivityCreated and later passed to Prefs during the promo
     * code check.
     */
    private Context context;
    private UserModel userModel;
    private EditText etNick, etPhone, etPromo, etPass, etConfirmPass, etEmail;
    private Button btnNext;
    /**
     * View id of a failing field, reset at the start of each validation run. Each failing check
     * overwrites it, so it ends as the id of the last failing field in check order, and the promo
     * check never sets it.
     */
    private static int firstError;
    private ScrollView svPostReg;
    protected RequestHelper requestHelper;
    protected RequestHelper requestHelperRetrofit;
    /**
     * Built in initPhoneFilter and installed ahead of the LengthFilter on etPhone.
     */
    private InputFilter phoneFilter;

    /**
     * Used as the LengthFilter cap, in phoneFilter's position check and as validateFirstFields'
     * upper bound.
     */
    private int phoneMaxLength = 13;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The stored user is read here rather than in onCreateDialog; fillDialog below needs both
        // the user and the views created there.
        context = getActivity().getApplicationContext();
        userModel = UserModel.getUserFromDatabase(context);
        // The SIM-derived number is set first, so fillDialog replaces it whenever the stored user
        // has a phone other than "0".
        String myPhoneNumber = getMyPhoneNumber();
        if (myPhoneNumber != null && myPhoneNumber.length() > 0) {
            etPhone.setText(myPhoneNumber);
        }
        requestHelper = ((App) getActivity().getApplication()).getRequestHelper();
        requestHelperRetrofit = ((App) getActivity().getApplication()).getRequestHelper();
        fillDialog();
        // The listener that hides the keyboard on touch is installed only on API 23 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) initOnTouchListener();
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout goes into a plain Dialog with no title bar, resizes when the keyboard opens
        // and sits on a transparent background, so only the layout's own views are visible.
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setContentView(R.layout.dialog_post_reg);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(android.R.color.transparent))
        );
        etNick = (EditText) dialog.findViewById(R.id.et_nick);
        etPhone = (EditText) dialog.findViewById(R.id.et_phone);
        etPromo = (EditText) dialog.findViewById(R.id.et_promo_code);
        etPass = (EditText) dialog.findViewById(R.id.et_pass);
        etConfirmPass = (EditText) dialog.findViewById(R.id.et_confirm_pass);
        btnNext = (Button) dialog.findViewById(R.id.btn_next);
        svPostReg = (ScrollView) dialog.findViewById(R.id.sv_post_reg);
        btnNext.setOnClickListener(this);

        etEmail = (EditText) dialog.findViewById(R.id.et_email);

        // Clears the email error as soon as any text is present, without waiting for the next
        // validation run.
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    etEmail.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The filter must exist before it is placed in the array; phoneFilter runs first and the
        // 13-character LengthFilter then caps what remains.
        initPhoneFilter();
        etPhone.setFilters(new InputFilter[]{phoneFilter, new InputFilter.LengthFilter(phoneMaxLength)});
        return dialog;
    }

    /**
     * A stored email that matches the platform email pattern is shown read-only (not focusable, no
     * input type). Otherwise the field is cleared and opened for email entry. The phone is copied
     * only when it is present and not "0", and the nick only when it is non-null.
     */
    private void fillDialog() {
        String email = userModel.getEmail();
        if (email != null && email.trim().length() > 0 && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            etEmail.setText(userModel.getEmail());
            etEmail.setFocusable(false);
            etEmail.setFocusableInTouchMode(false);
            etEmail.setInputType(InputType.TYPE_NULL);
        } else {
            etEmail.setText("");
            etEmail.setFocusable(true);
            etEmail.setFocusableInTouchMode(true);
            etEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        if (userModel.getPhone() != null && !userModel.getPhone().equals("0")) {
            etPhone.setText(userModel.getPhone());
        }
        if (userModel.getNick() != null) {
            etNick.setText(userModel.getNick());
        }
    }

    private void initOnTouchListener() {
        svPostReg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyBoard();
                // Returning false leaves the touch unconsumed, so the ScrollView still scrolls
                // after the keyboard is hidden.
                return false;
            }
        });
    }

    public void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The window token comes from the ScrollView, so the keyboard open for this dialog's
        // window is hidden.
        imm.hideSoftInputFromWindow(svPostReg.getWindowToken(), 0);
    }

    /**
     * Reads the SIM line number and formats it with the SIM country code, or with the one-argument
     * formatter before API 21. Only a result starting with '+' is kept, minus that sign: "+12 345
     * 678 901" gives "12 345 678 901". Any other result, including null, gives "".
     */
    public String getMyPhoneNumber() {
        TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = tMgr.getSimCountryIso();
        String mPhoneNumber = tMgr.getLine1Number();
        String phoneNumberFormat = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //noinspection deprecation
                phoneNumberFormat = PhoneNumberUtils.formatNumber(mPhoneNumber);
            } else {
                phoneNumberFormat = PhoneNumberUtils.formatNumber(mPhoneNumber, countryCode);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
        if (phoneNumberFormat != null && phoneNumberFormat.length() > 0
                && phoneNumberFormat.charAt(0) == '+') {
            phoneNumberFormat = phoneNumberFormat.substring(1, phoneNumberFormat.length());
        } else {
            phoneNumberFormat = "";
        }
        return phoneNumberFormat;
    }

    /**
     * Checks every field in turn without stopping at the first failure, so all errors show at
     * once. It returns true only when the error count is still zero at the end.
     */
    private boolean validateFirstFields() {
        boolean valid = false;
        int err = 0;
        firstError = 0;
        String email = etEmail.getText().toString().trim();
        if (email.length() == 0) {
            etEmail.setError(getString(R.string.et_error_email));
            err += 1;
            firstError = etEmail.getId();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            etEmail.setError(getString(R.string.et_error_email_not_valid));
            err += 1;
            firstError = etEmail.getId();
        } else etEmail.setError(null);
        if (etPhone.getText().toString().trim().length() == 0) {
            etPhone.setError(getString(R.string.et_error_phone));
            err += 1;
            firstError = etPhone.getId();
        } else if (etPhone.getText().toString().trim().length() < 9 || etPhone.getText().toString().trim().length() > phoneMaxLength) {
            etPhone.setError(getString(R.string.error_valid_phone));
            err += 1;
            firstError = etPhone.getId();
        } else etPhone.setError(null);

        // Characters allowed in nick and password: Latin and Cyrillic letters from the listed
        // ranges, digits, dot, underscore and hyphen. matches() requires the whole string to fit
        // the pattern.
        Pattern PATTERN = Pattern.compile("[А-Яа-яA-Za-z0-9._-]+");
        Matcher m = PATTERN.matcher(etNick.getText().toString());

        // The nick is checked untrimmed, in this order: empty, then shorter than 4 characters,
        // then bad characters. For example, "ab" fails on length and "ab cd" fails on the space.
        if (etNick.getText().toString().length() == 0) {
            etNick.setError(getString(R.string.tv_nick_error));
            err += 1;
            firstError = etNick.getId();
        } else if (etNick.getText().toString().length() < 4) {
            etNick.setError(getString(R.string.tv_nick_error_lenght));
            err += 1;
            firstError = etNick.getId();
        } else if (!m.matches()) {
            etNick.setError(getString(R.string.et_error_pass_symbols));
            err += 1;
            firstError = etNick.getId();
        } else etNick.setError(null);
        m = PATTERN.matcher(etPass.getText().toString());
        // The password needs at least 6 characters from the same set. The confirmation is compared
        // with it after both are trimmed.
        if (etPass.getText().toString().length() < 6) {
            etPass.setError(getString(R.string.et_error_pass_length));
            err += 1;
            firstError = etPass.getId();
        } else if (!m.matches()) {
            etPass.setError(getString(R.string.et_error_pass_symbols));
            err += 1;
            firstError = etPass.getId();
        } else etPass.setError(null);
        if (!etConfirmPass.getText().toString().trim().equals(etPass.getText().toString().trim())) {
            etConfirmPass.setError(getString(R.string.et_error_confirm_pass));
            err += 1;
            firstError = etConfirmPass.getId();
        } else etConfirmPass.setError(null);
        Pattern PATTERNPROMO = Pattern.compile("[0-9]+");
        Matcher mPromo = PATTERNPROMO.matcher(etPromo.getText().toString().trim());
        // The promo code is optional. A non-empty code must be exactly 6 digits and must differ
        // from the user's own code in Prefs. For example, "12345" fails on length and "12a456"
        // fails the digit pattern.
        if (etPromo.getText().toString().trim().length() > 0 && etPromo.getText().toString().trim().length() != 6) {
            err += 1;
            etPromo.setError(getString(R.string.error_promo));
        } else if (etPromo.getText().toString().trim().length() == 6 && !mPromo.matches()) {
            err += 1;
            etPromo.setError(getString(R.string.error_promo));
        } else if (etPromo.getText().toString().trim().equals(Prefs.getMyPromo(context))) {
            err += 1;
            etPromo.setError(getString(R.string.error_promo));
        } else {
            etPromo.setError(null);
        }
        if (err == 0) valid = true;
        return valid;
    }

    @Override
    public void onClick(View view) {
        // Input is sent only when validation passes. The phone is sent with its spaces removed and
        // the other fields trimmed; the outcome arrives later in onGetResponse.
        if (validateFirstFields()) {
            Log.d(TAG, "onClick");
            requestHelperRetrofit.editUser(userModel.getAuth(),
                    etEmail.getText().toString().trim(),
                    etPhone.getText().toString().trim().replace(" ", ""),
                    etNick.getText().toString().trim(),
                    etPromo.getText().toString().trim(),
                    etPass.getText().toString().trim());
        }

    }

    @Override
    public void onDestroyView() {
        // Unregistering before the view is torn down keeps later replies from reaching this
        // dialog.
        requestHelperRetrofit.removeObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing before registering keeps repeated onResume calls from leaving this dialog
        // registered more than once.
        requestHelperRetrofit.removeObserver(this);
        requestHelperRetrofit.registerObserver(this);
    }

    @Override
    public void onGetResponse(RequestHelper.RequestType type, JSONObject data) {
        // Only editUSer replies are acted on. A first "error" entry of 0 counts as success: the
        // user is fetched again and the dialog closes. Any other value, a missing key or a JSON
        // error leaves the dialog open.
        switch (type) {
            case editUSer:
                if (data.has("error")) {
                    try {
                        JSONArray jsonArray = data.getJSONArray("error");
                        if (jsonArray.getInt(0) == 0) {
                            requestHelperRetrofit.getUser(userModel.getAuth(), 0L, null);
                            // The reply may come after the app went to the background.
                            dismissAllowingStateLoss();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void initPhoneFilter() {
        // Runs on every phone edit. An edit whose end lies past index 12 is dropped, e.g. typing
        // at position 13 when 13 characters already exist. A lone space or "N" is also dropped.
        // Spannable input is cleaned in place and keeps letters, digits and space characters; any
        // other input is copied keeping letters and digits only.
        phoneFilter = new InputFilter() {

            // This method will filter the input String

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                // If input is exceeding maximum length allowed
                // to a number, return empty string
                if (dend > phoneMaxLength - 1) {
                    source = "";
                } else if (source.toString().equals(" ")) {
                    source = "";
                } else if (source.toString().equals("N")) {
                    // If input is the letter "N", replace it with empty String
                    source = "";
                } else if (source instanceof SpannableStringBuilder) {
                    SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;

                    // Walking backwards means a delete at i does not shift the characters that are
                    // still to be checked.
                    for (int i = end - 1; i >= start; i--) {
                        char currentChar = source.charAt(i);

                        if (!Character.isLetterOrDigit(currentChar) && !Character.isSpaceChar(currentChar)) {
                            sourceAsSpannableBuilder.delete(i, i + 1);
                        }
                    }

                    source = sourceAsSpannableBuilder;
                } else {
                    StringBuilder filteredStringBuilder = new StringBuilder();

                    for (int i = start; i < end; i++) {
                        char currentChar = source.charAt(i);

                        if (Character.isLetterOrDigit(currentChar)) {
                            filteredStringBuilder.append(currentChar);
                        }
                    }

                    source = filteredStringBuilder.toString();
                }

                return source;
            }
        };
    }
}
