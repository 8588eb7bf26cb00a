/*
 * Runs a two-step sign-up screen. The first step checks email, phone and password; the second
 * collects an avatar, names, a nickname and a birth date, which a Facebook login can prefill. The
 * Next button drives the flow through onClick, the validators and register, which posts a
 * multipart request and hands the raw body to deliverResult. deliverResult sorts replies by their
 * "error" codes, fetching and caching error texts when needed, and then calls onGetResponse, which
 * either shows errors or stores the returned auth and, through the static handler, replaces this
 * screen with FragmentConfirm. The avatar goes from a photo dialog through camera or gallery, a
 * square crop and a rotated re-encode into a cache file that register uploads.
 */
package com.ixdevia.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.activity.LoginActivity;
import com.ixdevia.app.application.App;
import com.ixdevia.app.cashpumpapi.IxdeviaRequestHelper;
import com.ixdevia.app.cashpumpapi.RequestLoader;
import com.ixdevia.app.crop_image.Crop;
import com.ixdevia.app.crop_image.CropUtil;
import com.ixdevia.app.dialog.DialogDate;
import com.ixdevia.app.dialog.DialogFacebookRegistration;
import com.ixdevia.app.dialog.DialogPhoto;
import com.ixdevia.app.entity.CountsModel;
import com.ixdevia.app.entity.ErrorModel;
import com.ixdevia.app.entity.FacebookUser;
import com.ixdevia.app.entity.GetUserResponseModel;
import com.ixdevia.app.entity.InfoDialogData;
import com.ixdevia.app.entity.RegisterRequestModel;
import com.ixdevia.app.entity.RegisterResponseModel;
import com.ixdevia.app.entity.UserModel;
import com.ixdevia.app.server_api_new.RequestHelper;
import com.ixdevia.app.server_api_new.requests.ApiPostFiles;
import com.ixdevia.app.server_api_new.requests.ApiPostSimple;
import com.ixdevia.app.utils.DialogManager;
import com.ixdevia.app.utils.Prefs;
import com.ixdevia.app.view.ProgressView;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * The fragment is retained (setRetainInstance), so field state such as the avatar bitmap, birth
 * date and step flag outlives view recreation. It is its own click listener for the Next button,
 * avatar and birth field, the listener for the date dialog, and a loader callback.
 */
public class FragmentRegistration extends BaseFragment implements View.OnClickListener, DialogDate.DateDialogFragmentListener, LoaderManager.LoaderCallbacks<JSONObject> {

    /**
     * A message code for handler, not a request code. It shares the value 0 with
     * RQC_DIALOG_FACEBOOK, which does no harm because handler messages and activity results travel
     * separately.
     */
    private static final int START_CONFIRM_FRAGMENT = 0;
    /**
     * Request codes that onActivityResult uses to tell results apart: the two dialogs return their
     * choice as a target-fragment result, while camera and gallery return through
     * startActivityForResult.
     */
    private static final int RQC_DIALOG_FACEBOOK = 0;
    private static final int RQC_DIALOG_PHOTO = 1;
    private static final int RQC_GALLERY = 2;
    private static final int RQC_CAMERA = 3;
    private static final String TAG = "FragmentRegistration";
    private ScrollView svMain;
    private ImageView ivCamera;
    private EditText etEmail;
    private EditText etPhone;
    private EditText etPass;
    private EditText etConfirmPass;
    private Button btnNext;
    private LinearLayout llAddInfo;
    private LinearLayout llMain;
    private LinearLayout llAdd;
    private EditText etFirstName;
    private EditText etPromoCode;
    private EditText etLastName;
    private EditText etNick;
    private EditText etBirth;
    private ProgressView prgbAvatar;
    private ImageView ivAvatar;
    private TextView tvAvatarError;
    private CallbackManager callbackManager;
    private DialogFacebookRegistration dialogFacebook;
    private DialogPhoto dialogPhoto;
    /**
     * Set once the second step is revealed. Because the instance is retained, onActivityCreated
     * reads it after view recreation and reveals the step again.
     */
    private boolean isAdditionalInfoShown;
    /**
     * Created on the first reveal of the second step; the photo and Facebook flows write its
     * avatar field and addAdditionalInfo reads it back onto a recreated ImageView. Those flows can
     * only start after it exists, because the avatar click listener is attached in the same reveal
     * and the Facebook choice reveals first.
     */
    private ViewHolder viewHolder;
    /**
     * Set only by the date dialog or a parsed Facebook birthday. validateSecondFields fails while
     * it is null, and getRegisterRequest turns it into seconds.
     */
    private Calendar birth;
    /**
     * The view focused at onPause; addAdditionalInfo refocuses it after a delay.
     */
    private View currentFocusView;
    private RestAdapter restAdapter;
    private IxdeviaRequestHelper requestHelper;
    private UserModel userModel;
    /**
     * Static so it outlives the instance; onCreate replaces it with a handler that weakly
     * references the new fragment.
     */
    private static Handler handler;
    /**
     * Static id of a failing field. Every failing check overwrites it, so after validation it
     * holds the last failure in check order, and navigateToFirstError scrolls there.
     * validateFirstFields resets it to 0.
     */
    private static int firstError;
    /**
     * The cache file avatar.png, written by saveImageFromNetwork or getRotatedBitmapFromUri.
     * register attaches it as "photo" only when it is non-null.
     */
    private File fileAvatar;
    private boolean isIvCameraHide;

    /**
     * Path of the file the camera was told to write into. createImageFile sets it because the
     * camera result carries no path. It starts as "", which names no existing file, so RQC_CAMERA
     * does nothing until a file has been created.
     */
    private String mCurrentPhotoPath;
    /**
     * Read permissions that loginWithFacebook requests; user_birthday is what lets a birthday
     * reach fillFacebookData.
     */
    private List<String> facebookPermission = Arrays.asList("public_profile", "user_friends", "user_birthday");

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeping the instance across configuration changes is what the step flag, the avatar
        // restore and the null checks in onActivityCreated rely on.
        setRetainInstance(true);
        handler = new HandlerClass(this);
        mCurrentPhotoPath = "";
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_registration, container, false);
    }

    /**
     * Binds the views after each inflate. Only the email field gets a live watcher, which clears
     * its error as soon as it holds text. The avatar and birth listeners are attached later in
     * addAdditionalInfoHelper, so those views respond only on the second step.
     */
    private void fillFragmentView( View view) {
        svMain = (ScrollView) view.findViewById(R.id.sv_main);
        llMain = (LinearLayout) view.findViewById(R.id.ll_main);

        etEmail = (EditText) view.findViewById(R.id.et_email);
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The error clears once any character is typed; emptying the field again leaves it
                // clear until the next validation.
                if (charSequence.length() > 0) {
                    etEmail.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        etPhone = (EditText) view.findViewById(R.id.et_phone);
        etPass = (EditText) view.findViewById(R.id.et_pass);
        etConfirmPass = (EditText) view.findViewById(R.id.et_confirm_pass);

        btnNext = (Button) view.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);

        llAddInfo = (LinearLayout) view.findViewById(R.id.ll_reg_agg_main);
        ivAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
        prgbAvatar = (ProgressView) view.findViewById(R.id.prgb_main);
        tvAvatarError = (TextView) view.findViewById(R.id.tv_avatar_error);
        ivCamera = (ImageView) view.findViewById(R.id.iv_camera);
        etFirstName = (EditText) view.findViewById(R.id.et_first_name);
        etLastName = (EditText) view.findViewById(R.id.et_last_name);
        etNick = (EditText) view.findViewById(R.id.et_nick);
        etBirth = (EditText) view.findViewById(R.id.et_birth);
        etPromoCode = (EditText) view.findViewById(R.id.et_promo_code);

    }

    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fillFragmentView(view);
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.title_registration));
        // The shared adapter from App, used by register and deliverResult to build request
        // interfaces.
        restAdapter = ((App) getActivity().getApplication()).getRestAdapter();

        // savedInstanceState is null only on first creation, and since the instance is retained
        // the callbackManager created here survives later recreations.
        if (savedInstanceState == null) {
            //FACEBOK INIT
            FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
            callbackManager = CallbackManager.Factory.create();
        }
        // The null check keeps one helper across view recreations of the retained instance.
        if (requestHelper == null) {
            requestHelper = new IxdeviaRequestHelper(getActivity().getApplicationContext());
        }

        // The phone is prefilled only when getMyPhoneNumber returns text, which happens only when
        // the SIM number formats with a leading '+'.
        final String myPhoneNumber = getMyPhoneNumber();
        if (myPhoneNumber != null && myPhoneNumber.length() > 0) {
            etPhone.setText(myPhoneNumber);
        }

        // After recreation the new views start hidden, so the second step is shown again here.
        if (isAdditionalInfoShown) {
            addAdditionalInfo();
        }
    }

    /**
     * Reads the SIM line number and country, formats it (with the country on Lollipop and later)
     * and returns it without its leading '+'. A formatted "+12 345 678" comes back as "12 345
     * 678"; getRegisterRequest strips the spaces later. Anything that does not start with '+'
     * yields "". If formatting throws a NullPointerException, the value stays null and the result
     * is also "".
     */
    public String getMyPhoneNumber() {
        TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = tMgr.getSimCountryIso();
        String mPhoneNumber = tMgr.getLine1Number();
        String phoneNumberFormat = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                phoneNumberFormat = PhoneNumberUtils.formatNumber(mPhoneNumber);
            } else {
                phoneNumberFormat = PhoneNumberUtils.formatNumber(mPhoneNumber, countryCode);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
        if (phoneNumberFormat != null && phoneNumberFormat.length() > 0 && phoneNumberFormat.charAt(0) == '+') {
            phoneNumberFormat = phoneNumberFormat.substring(1, phoneNumberFormat.length());
        } else {
            phoneNumberFormat = "";
        }
        return phoneNumberFormat;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records the focused view before the view may be rebuilt, so addAdditionalInfo can
        // restore focus.
        currentFocusView = getActivity().getWindow().getCurrentFocus();
        if (currentFocusView != null) {
            Log.d(TAG, "onPause currentFocusView: " + currentFocusView.getId());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick( View view) {
        switch (view.getId()) {
            // The button label doubles as the step state, and every press first re-runs the
            // first-step checks. With the next label it reveals the second step. With the
            // registration label it also runs the second-step checks, builds the request, saves
            // the user model locally before sending, and calls register. Any failure scrolls to
            // firstError.
            case R.id.btn_next:
                if (!validateFirstFields()) {
                    navigateToFirstError(firstError);
                } else {
                    if (btnNext.getText().toString().equals(getString(R.string.title_next))) {
                        addAdditionalInfo();
                    } else if (btnNext.getText().toString().equals(getString(R.string.title_registration))) {
                        if (validateFirstFields()) {
                            if (validateSecondFields()) {
                                RegisterRequestModel requestModel = getRegisterRequest();
                                // Kept in the field so onGetResponse can add the auth to this same
                                // record.
                                userModel = requestModel.conversion();
                                UserModel.updateUserInDatabase(getActivity(), userModel);
                                register(requestModel);
                            } else {
                                navigateToFirstError(firstError);
                            }
                        } else {
                            navigateToFirstError(firstError);
                        }
                    }
                }
                break;
            // Reachable only after addAdditionalInfoHelper attached the listener. The dialog is
            // reused between presses, and its choice comes back to onActivityResult as
            // RQC_DIALOG_PHOTO.
            case R.id.iv_avatar:
                tvAvatarError.setVisibility(View.GONE);

                if (dialogPhoto == null) {
                    dialogPhoto = DialogPhoto.newInstance(RQC_DIALOG_PHOTO);
                }
                dialogPhoto.setTargetFragment(this, RQC_DIALOG_PHOTO);
                dialogPhoto.show(getFragmentManager().beginTransaction(), "DialogPhoto");

                break;

            case R.id.et_birth:
                etBirth.setError(null);
                // The dialog opens on the current day; the chosen date arrives in
                // dateDialogFragmentDateSet.
                DialogDate mDateDetailFragment = DialogDate.newInstance(getActivity(), R.string.choose_date, Calendar.getInstance());
                mDateDetailFragment.setDateDialogFragmentListener(FragmentRegistration.this);
                mDateDetailFragment.show(getActivity().getSupportFragmentManager(), "DialogDate");
                break;
        }
    }

    /**
     * Locks the screen to portrait and shows the loader, then posts a multipart request with the
     * text fields in params and the optional avatar in files. A successful body goes to
     * deliverResult as the register type, and onGetResponse dismisses the loader on that path. A
     * failure shows either the connection message or the retry message and dismisses the loader
     * here.
     */
    private void register( final RegisterRequestModel requestModel) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        DialogManager.showLoader(getActivity());


        // The capacities only size the maps initially; they cap nothing.
        Map<String, String> params = new HashMap<>(11);
        Map<String, TypedFile> files = new HashMap<>(1);
        params.put("action", "register");
        params.put("email", requestModel.getEmail());
        params.put("password", requestModel.getPassword());
        params.put("phone", requestModel.getPhone());
        params.put("birth", requestModel.getBirth());
        params.put("nickname", requestModel.getNickname());
        // The photo part is left out when no avatar file was made, for example when a picture is
        // shown but its file was never written.
        if (requestModel.getPhoto() != null) {
            TypedFile file = new TypedFile("application/octet-stream", requestModel.getPhoto());
            files.put("photo", file);
        }
        params.put("push_id", requestModel.getPushID());
        // device_type is the fixed "1" for every request sent from here.
        params.put("device_type", "1");
        params.put("first_name", requestModel.getFirstName());
        params.put("last_name", requestModel.getLastName());
        // promo_code is sent only for a non-empty field, so an empty field omits the key rather
        // than sending "".
        if (etPromoCode.getText().length() > 0)
            params.put("promo_code", etPromoCode.getText().toString());
        // lang is "ru", "en" or "" depending on getLangById.
        params.put("lang", getLangById());
        // The copy is taken after every field is put, so the saved set matches what is sent apart
        // from the password.
        Map<String, String> saveParams = new HashMap<>(params);
        saveParams.remove("password"); // not stored: FragmentConfirm gets it as an argument
        Prefs.setSaveParams(context, saveParams);
        final ApiPostFiles apiPostFiles = restAdapter.create(ApiPostFiles.class);
        apiPostFiles.execute(files, params, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                String resp = getResponseBody(response);
                deliverResult(RequestHelper.RequestType.register, resp);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, error.toString());
                // NETWORK marks an I/O failure while reaching the server; every other kind, such
                // as an HTTP status error, gets the retry message.
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    InfoDialogData infoDialogData = new InfoDialogData(getString(R.string.error),
                            getString(R.string.need_internet_connection), android.R.drawable.ic_dialog_info);
                    showError(infoDialogData);
                } else {
                    InfoDialogData infoDialogData = new InfoDialogData(getString(R.string.error),
                            getString(R.string.error_retry), android.R.drawable.ic_dialog_info);
                    showError(infoDialogData);
                }
                DialogManager.dismissLoader();
            }
        });
    }

    /**
     * Maps the stored id back to its view by comparing ids in a fixed order. An id that matches
     * none, such as 0, scrolls nowhere.
     */
    private void navigateToFirstError(int firstError) {
        if (firstError == etEmail.getId()) {
            scrollToFirstError(etEmail);
        } else if (firstError == etPhone.getId()) {
            scrollToFirstError(etPhone);
        } else if (firstError == etPass.getId()) {
            scrollToFirstError(etPass);
        } else if (firstError == etConfirmPass.getId()) {
            scrollToFirstError(etConfirmPass);
        } else if (firstError == ivAvatar.getId()) {
            scrollToFirstError(ivAvatar);
        } else if (firstError == etFirstName.getId()) {
            scrollToFirstError(etFirstName);
        } else if (firstError == etLastName.getId()) {
            scrollToFirstError(etLastName);
        } else if (firstError == etNick.getId()) {
            scrollToFirstError(etNick);
        } else if (firstError == etBirth.getId()) {
            scrollToFirstError(etBirth);
        }
    }

    /**
     * Waits 500 ms and then smoothly scrolls svMain to the view's getY, so the position is read
     * after any pending layout from the second step appearing.
     */
    private void scrollToFirstError(final View view) {

        svMain.postDelayed(new Runnable() {
            @Override
            public void run() {
                svMain.smoothScrollTo(0, (int) view.getY());
            }
        }, 500);
    }

    /**
     * Collects trimmed values. The phone loses spaces and '+', so "+12 345 678" becomes
     * "12345678". The birth value is whole seconds, so 1234567890123 ms becomes "1234567890". This
     * runs only after validateSecondFields passed, which guarantees birth is non-null. The cast
     * assumes the host activity is LoginActivity.
     */
    private RegisterRequestModel getRegisterRequest() {
        final String email = etEmail.getText().toString().trim();
        final String password = etPass.getText().toString().trim();
        final String phone = etPhone.getText().toString().trim().replaceAll(" ", "").replace("+", "");
        final String birth = String.valueOf(this.birth.getTimeInMillis() / 1000);
        final String nick = etNick.getText().toString().trim();
        final String pushID = ((LoginActivity) getActivity()).getGcmId();
        final String firstName = etFirstName.getText().toString().trim();
        final String lastName = etLastName.getText().toString().trim();
        return new RegisterRequestModel(email, password, phone, birth, nick, fileAvatar, pushID, firstName, lastName);
    }

    /**
     * Runs every check even after one fails, so all bad fields show their errors at once. It
     * returns true only when errorCounter stays 0.
     */
    private boolean validateFirstFields() {
        boolean isFirstFieldsCorrect = false;
        int errorCounter = 0;
        firstError = 0;
        final String email = etEmail.getText().toString().trim();
        // An empty email and a malformed one get different messages; both count as one error.
        if (email.length() == 0) {  //валидация email
            etEmail.setError(getString(R.string.et_error_email));
            errorCounter++;
            firstError = etEmail.getId();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            etEmail.setError(getString(R.string.et_error_email_not_valid));
            errorCounter++;
            firstError = etEmail.getId();
        } else {
            etEmail.setError(null);
        }


        // Length bounds on the trimmed text are 9 to 13 inclusive: "123456789" passes, while
        // "12345678" and any 14-character text fail. Spaces and '+' inside the text count toward
        // the length.
        if (etPhone.getText().toString().trim().length() == 0) {
            //Валидация phone
            etPhone.setError(getString(R.string.et_error_phone));
            errorCounter++;
            firstError = etPhone.getId();
        } else if (etPhone.getText().toString().trim().length() < 9 || etPhone.getText().toString().trim().length() > 13) {
            etPhone.setError(getString(R.string.error_valid_phone));
            errorCounter++;
            firstError = etPhone.getId();
        } else {
            etPhone.setError(null);
        }


        // The password needs at least six characters, using only ASCII letters, digits, '_' and
        // '-'. "abc-12" passes, "abc1" fails on length and "abc 12" fails on symbols. The length
        // is checked before the symbols, so a short text only shows the length error.
        final Pattern PATTERN = Pattern.compile("[a-zA-Z0-9_-]+");
        Matcher matcher = PATTERN.matcher(etPass.getText().toString());
        if (etPass.getText().toString().length() < 6) {
            etPass.setError(getString(R.string.et_error_pass_length));
            errorCounter++;
            firstError = etPass.getId();
        } else if (!matcher.matches()) {
            etPass.setError(getString(R.string.et_error_pass_symbols));
            errorCounter++;
            firstError = etPass.getId();
        } else {
            etPass.setError(null);
        }


        // Both sides are trimmed before comparing, so they must match apart from surrounding
        // whitespace.
        if (!etConfirmPass.getText().toString().trim().equals(etPass.getText().toString().trim())) {
            etConfirmPass.setError(getString(R.string.et_error_confirm_pass));
            errorCounter++;
            firstError = etConfirmPass.getId();
        } else {
            etConfirmPass.setError(null);
        }

        if (errorCounter == 0) {
            isFirstFieldsCorrect = true;
        }

        return isFirstFieldsCorrect;
    }

    /**
     * Starts as true and turns false on any error. It does not reset firstError and relies on
     * validateFirstFields having just run.
     */
    private boolean validateSecondFields() {
        boolean isSecondFieldsCorrect = true;
        int errorCounter = 0;
        // The avatar counts as present when the ImageView has a drawable, whether from a crop, a
        // restore or a Facebook picture. When it is missing, the camera icon is swapped for the
        // error text.
        if (ivAvatar.getDrawable() == null) {
            tvAvatarError.setVisibility(View.VISIBLE);
            ivCamera.setVisibility(View.GONE);
            isIvCameraHide = true;
            errorCounter++;
            firstError = ivAvatar.getId();
        }


        // Both name checks use the untrimmed text, so a single space passes as a name.
        if (etFirstName.getText().toString().length() == 0) {
            etFirstName.setError(getString(R.string.tv_first_name_error));
            errorCounter++;
            firstError = etFirstName.getId();
        } else {
            etFirstName.setError(null);
        }

        if (etLastName.getText().toString().length() == 0) {
            etLastName.setError(getString(R.string.tv_last_name_error));
            errorCounter++;
            firstError = etLastName.getId();
        } else {
            etLastName.setError(null);
        }

        // The nickname needs at least four characters drawn from Cyrillic or Latin letters,
        // digits, '.', '_' or '-'. "ab.c" passes, "abc" fails on length and "ab c!" fails on
        // symbols. The symbol error reuses the password-symbols message.
        final Pattern PATTERN = Pattern.compile("[А-Яа-яA-Za-z0-9._-]+");
        Matcher matcher = PATTERN.matcher(etNick.getText().toString());
        if (etNick.getText().toString().length() == 0) {
            etNick.setError(getString(R.string.tv_nick_error));
            errorCounter++;
            firstError = etNick.getId();
        } else if (etNick.getText().toString().length() < 4) {
            etNick.setError(getString(R.string.tv_nick_error_lenght));
            errorCounter++;
            firstError = etNick.getId();
        } else if (!matcher.matches()) {
            etNick.setError(getString(R.string.et_error_pass_symbols));
            errorCounter++;
            firstError = etNick.getId();
        } else {
            etNick.setError(null);
        }


        // Both the shown text and the Calendar are required. dateDialogFragmentDateSet and
        // fillFacebookData set them together.
        if (etBirth.getText().toString().length() == 0 || birth == null) {
            etBirth.setError(getString(R.string.tv_birth_error));
            errorCounter++;
            firstError = etBirth.getId();
        }

        if (errorCounter != 0) {
            isSecondFieldsCorrect = false;
        }

        return isSecondFieldsCorrect;
    }

    private void showFacebookDialog() {
        if (dialogFacebook == null) {
            dialogFacebook = DialogFacebookRegistration.newInstance(RQC_DIALOG_FACEBOOK);
        }
        dialogFacebook.setTargetFragment(this, RQC_DIALOG_FACEBOOK);
        dialogFacebook.show(getFragmentManager().beginTransaction(), "DialogFacebookRegistration");
    }

    /**
     * Reveals the second step and switches the label to the registration string, so the next press
     * registers. It then attaches listeners and scrolls to the section. On a repeat reveal after
     * recreation, it puts the retained avatar bitmap back into the new ImageView and stops the
     * spinner. The focus captured in onPause is restored 500 ms later.
     */
    private void addAdditionalInfo() {
        isAdditionalInfoShown = true;
        llAddInfo.setVisibility(View.VISIBLE);
        btnNext.setText(getString(R.string.registration));

        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            addAdditionalInfoHelper();
        } else {
            addAdditionalInfoHelper();
            if (viewHolder.avatar != null) {
                ivAvatar.setImageBitmap(viewHolder.avatar);
                prgbAvatar.stop();
            }
        }
        if (currentFocusView != null) {
            Log.d(TAG, "onResume currentFocusView: " + currentFocusView.getId());
            currentFocusView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    currentFocusView.requestFocus();
                }
            }, 500);
        }
    }

    /**
     * Attaches the second-step click listeners and scrolls to llAddInfo after 500 ms.
     */
    private void addAdditionalInfoHelper() {
        ivAvatar.setOnClickListener(this);
        etBirth.setOnClickListener(this);
        svMain.postDelayed(new Runnable() {
            @Override
            public void run() {
                svMain.smoothScrollTo(0, (int) llAddInfo.getY());
            }
        }, 500);
    }

    @Override
    public void dateDialogFragmentDateSet(Calendar date) {
        etBirth.setText(DateFormat.format("dd.MM.yyyy", date));
        birth = date;
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // The stop is posted, so it runs after the current pass for both OK and cancelled results.
        if (requestCode == RQC_CAMERA || requestCode == RQC_GALLERY) {
            prgbAvatar.post(new Runnable() {
                @Override
                public void run() {
                    prgbAvatar.stop();
                }
            });
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case Crop.REQUEST_CROP: // the avatar shown so far stays, and its file with it
                    prgbAvatar.stop();
                    break;
            }
        } else if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case RQC_DIALOG_FACEBOOK:
                    // The choice comes from the "chose" extra; -1 means it was absent and matches
                    // no case. Choice 0 reveals the form. Choice 1 also creates a new callback
                    // manager before starting the Facebook login, so the login result is forwarded
                    // to this new manager.
                    switch (data.getIntExtra("chose", -1)) {
                        case 0: //registration
                            addAdditionalInfo();
                            break;
                        case 1: //facebook
                            addAdditionalInfo();
                            callbackManager = CallbackManager.Factory.create();
                            loginWithFacebook();
                            break;
                    }
                    break;

                case RQC_DIALOG_PHOTO:

                    switch (data.getIntExtra("chose", -1)) {
                        case 0: //camera
                            // The camera writes the full image into the file from createImageFile
                            // through EXTRA_OUTPUT. Nothing is launched when no camera app
                            // resolves or the file could not be created.
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Ensure that there's a camera activity to handle the intent
                            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                                // Create the File where the photo should go
                                File photoFile = null;
                                try {
                                    photoFile = createImageFile();
                                } catch (IOException ex) {

                                    // Error occurred while creating the File
                                    Log.e(TAG, "photoFile Exception: " + ex.toString());
                                }
                                // Continue only if the File was successfully created
                                if (photoFile != null) {
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                                    startActivityForResult(takePictureIntent, RQC_CAMERA);
                                }
                            }
                            break;
                        case 1: //gallery
                            // The gallery pick returns a content uri in the result data.
                            Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(galleryIntent, RQC_GALLERY);
                            break;
                    }
                    break;

                case RQC_CAMERA:
                    // Reads the remembered path instead of the result data, because with
                    // EXTRA_OUTPUT the image sits in that file.
                    if (mCurrentPhotoPath != null) {
                        File imgFile = new File(mCurrentPhotoPath);
                        if (imgFile.exists()) {
                            Uri source = Uri.fromFile(imgFile);
                            // Camera and gallery both crop into the same "cropped" cache file,
                            // overwriting it each time. The crop is started on the host activity.
                            Uri destination = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
                            new Crop(source).output(destination).asSquare().start(getActivity());
                            prgbAvatar.start();
                        }
                    }
                    break;

                case RQC_GALLERY:
                    if (data.getData() != null) {
                        Uri source = data.getData();

                        Uri destination = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
                        new Crop(source).output(destination).asSquare().start(getActivity());
                        prgbAvatar.start();
                    }
                    break;

                // The cropped file is decoded after a 500 ms delay. The spinner start is posted
                // immediately, so it runs before the delayed stop and stays visible during
                // decoding. If decoding throws an IOException, the ImageView keeps its previous
                // picture.
                case Crop.REQUEST_CROP:
                    final Uri uri = Crop.getOutput(data);
                    ivAvatar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                viewHolder.avatar = getRotatedBitmapFromUri(uri);
                                ivAvatar.setImageBitmap(viewHolder.avatar);
                                prgbAvatar.stop();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }, 500);
                    prgbAvatar.post(new Runnable() {
                        @Override
                        public void run() {
                            prgbAvatar.start();
                        }
                    });

                    break;
            }
        }
    }

    /**
     * Creates a file in the public Pictures directory named "PNG_", a timestamp to the second and
     * "_", followed by the random digits that createTempFile adds and ".png". It stores the path
     * for RQC_CAMERA and throws IOException when the file cannot be created.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "PNG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".png",         /* suffix */
                storageDir      /* directory */
        );
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void getDataFromBundle(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap imageBitmap = (Bitmap) extras.get("data");
            if (imageBitmap != null) {

                File f = null;
                try {
                    f = File.createTempFile("avatar", null, getActivity().getCacheDir());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                FileOutputStream fos = null;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    if (f != null && f.exists()) {
                        imageBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
                        byte[] bitmapdata = bos.toByteArray();
                        fos = new FileOutputStream(f);
                        fos.write(bitmapdata);
                        Uri tmpUri = Uri.fromFile(f);
                        Uri destination = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
                        new Crop(tmpUri).output(destination).asSquare().start(getActivity());
                        prgbAvatar.start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fos != null) {
                        try {
                            fos.flush();
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        bos.flush();
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Logs the signing key hash, registers a callback on the shared LoginManager with the current
     * callbackManager, and starts a login with the read permissions. On success it asks the Graph
     * "me" endpoint for id, birthday, first and last name, parses the reply into FacebookUser with
     * Gson, and applies it through fillFacebookData when both a current Profile and the response
     * JSON exist. Cancel and error are only logged.
     */
    private void loginWithFacebook() {
        Log.v("LoginFacebook", "loginWithFacebook()");
        try {
            Log.v("LoginFacebook", "key hash: " + generateKeyHashes());
        } catch (NoSuchAlgorithmException | PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess( LoginResult loginResults) {
                Log.v(TAG, "Token received");
                GraphRequest request = GraphRequest.newMeRequest(loginResults.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Log.v(TAG, "response" + response.getJSONObject());
                        Profile myFacebookProfile = Profile.getCurrentProfile();
                        if (myFacebookProfile != null && response != null && response.getJSONObject() != null) {
                            Gson gson = new Gson();
                            FacebookUser facebookUser = gson.fromJson(response.getJSONObject().toString(), FacebookUser.class);

                            fillFacebookData(myFacebookProfile, facebookUser);

                        }
                    }

                });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id, birthday, first_name, last_name");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.e("LoginFacebook", "facebook login canceled");
            }

            @Override
            public void onError( FacebookException e) {
                Log.e("LoginFacebook", "facebook login failed error: " + e.getLocalizedMessage());
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(this, facebookPermission);
    }

    @SuppressLint("SimpleDateFormat")
    private void fillFacebookData( final Profile profile, FacebookUser facebookUser) {

        if (facebookUser.getFirstName() != null) {
            etFirstName.setText(facebookUser.getFirstName());
        }
        if (facebookUser.getLastName() != null) {
            etLastName.setText(facebookUser.getLastName());
        }
        if (profile.getProfilePictureUri(220, 220) != null) {

            ImageLoader.getInstance().displayImage(profile.getProfilePictureUri(220, 220).toString(), ivAvatar, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted( String imageUri,  View view) {
                    prgbAvatar.start();
                    btnNext.setClickable(false);
                }

                @Override
                public void onLoadingFailed( String imageUri,  View view,  FailReason failReason) {
                    btnNext.setClickable(true);
                    prgbAvatar.stop();
                }

                @Override
                public void onLoadingComplete( String imageUri,  View view,  Bitmap loadedImage) {
                    saveImageFromNetwork(loadedImage);
                    prgbAvatar.stop();
                    btnNext.setClickable(true);
                }

                @Override
                public void onLoadingCancelled( String imageUri,  View view) {
                    prgbAvatar.stop();
                    btnNext.setClickable(true);
                }
            });
        }

        if (facebookUser.getBirthday() != null) {
            Date date = null;
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                date = sdf.parse(facebookUser.getBirthday());
            } catch (ParseException ignore) {

            }
            if (date != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                etBirth.setText(sdf.format(date));
                birth = Calendar.getInstance();
                birth.setTime(date);
            }
        }
    }

    /**
     * Keeps the bitmap in viewHolder for a later restore, then replaces avatar.png in the cache
     * with a PNG of it; the quality argument does not matter for PNG. register then uploads this
     * file. If createNewFile returns false, nothing is written.
     */
    private void saveImageFromNetwork( Bitmap bitmap) {
        viewHolder.avatar = bitmap;
        //file cleer
        fileAvatar = new File(getActivity().getCacheDir() + File.separator + "avatar.png");
        if (fileAvatar.exists()) {
            fileAvatar.delete();
        }
        try {
            if (fileAvatar.createNewFile()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                byte[] bitmapData = bos.toByteArray();
                FileOutputStream fos = new FileOutputStream(fileAvatar);
                try {
                    fos.write(bitmapData);
                } finally {
                    fos.close();
                }
                Log.d(TAG, "saveImageFromNetwork");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the EXIF orientation of the cropped file, which must be a file uri because its path is
     * opened directly. It decodes the file at inSampleSize 2, which halves each side, so 1200x800
     * becomes 600x400. It then rotates the bitmap, so a 90 degree rotation turns that into
     * 400x600. The result is written as a PNG to avatar.png in the cache, and fileAvatar points
     * there only after the write succeeds. The rotated bitmap is returned for display.
     */
    private Bitmap getRotatedBitmapFromUri(Uri uri) throws IOException {
        ExifInterface ei = new ExifInterface(uri.getPath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        float rotation = CropUtil.exifToDegrees(orientation);
        Matrix matrix = new Matrix();
        if (orientation != 0.f) {
            matrix.preRotate(rotation);
        }

        File file = new File(uri.getPath());

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(new FileInputStream(file), null, options);

        options.inSampleSize = 2;
        options.inJustDecodeBounds = false;
        Bitmap bmpPic = BitmapFactory.decodeStream(new FileInputStream(file), null, options);
        Bitmap adjustedBitmap = Bitmap.createBitmap(bmpPic, 0, 0, bmpPic.getWidth(), bmpPic.getHeight(), matrix, true);
        File f = new File(getActivity().getCacheDir() + File.separator + "avatar.png");

        f.createNewFile();
//Convert bitmap to byte array
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        adjustedBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
        byte[] bitmapdata = bos.toByteArray();


        FileOutputStream fos = new FileOutputStream(f);
        try {
            fos.write(bitmapdata);
            fileAvatar = f;
        } finally {
            fos.close();
        }
        return adjustedBitmap;
    }


    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader cursorLoader = new CursorLoader(
                getActivity(),
                contentUri, proj, null, null, null);
        Cursor cursor = cursorLoader.loadInBackground();
        int column_index =
                cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Holds the fragment only weakly, so a pending message does not keep a destroyed fragment
     * alive. START_CONFIRM_FRAGMENT builds FragmentConfirm with the trimmed password as an
     * argument and replaces content_frame with it on the back stack. commitAllowingStateLoss
     * avoids an exception once state was saved, and a NullPointerException from a cleared
     * reference or a detached activity is dropped.
     */
    private static class HandlerClass extends Handler {
        private final WeakReference<FragmentRegistration> mTarget;

        public HandlerClass( FragmentRegistration fragment) {
            mTarget = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage( Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case START_CONFIRM_FRAGMENT:
                    try {
                        FragmentConfirm fragmentConfirm = new FragmentConfirm();
                        Bundle bundle = new Bundle();
                        bundle.putString(FragmentConfirm.FIELD_PASSWORD, mTarget.get().etPass.getText().toString().trim());
                        fragmentConfirm.setArguments(bundle);
                        mTarget.get().getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, fragmentConfirm, FragmentConfirm.class.getSimpleName())
                                .addToBackStack(null)
                                .commitAllowingStateLoss();
                    } catch (NullPointerException ignore) {
                    }
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Locks the screen to portrait and shows the loader before handing args to a RequestLoader.
     */
    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        DialogManager.showLoader(getActivity());
        return new RequestLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {

    }

    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {

    }


    @Override
    public void onInternetStateChange(int state) {
        super.onInternetStateChange(state);
        switch (state) {
            default:
                break;
        }
    }

    /**
     * Holds state that must outlive view recreation; the shown code reads only avatar.
     */
    private static class ViewHolder {
        Bitmap avatar;
        Calendar birth;
        String firstName;
        String lastName;
        String nick;
    }

    // key hash of the app signature for Facebook login
    private String generateKeyHashes() throws NoSuchAlgorithmException, PackageManager.NameNotFoundException {
        PackageInfo info = getActivity().getPackageManager().getPackageInfo("com.ixdevia.app", PackageManager.GET_SIGNATURES);
        for (Signature signature : info.signatures) {
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(signature.toByteArray());
            return Base64.encodeToString(md.digest(), Base64.DEFAULT);
        }
        return null;
    }

    @Override
    public void onGetResponse(RequestHelper.RequestType type, JSONObject data) {
        if (isAdded()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        DialogManager.dismissLoader();

        if (data.has("errors_")) {  //if CallBack have Error, response is ArrayList<ErrorModel>erors
            Log.d(TAG, "onLoadFinished: " + data.toString());
            ArrayList<ErrorModel> list = RequestLoader.getErrors(data);
            if (list != null) {
                String errors = "";
                for (ErrorModel model : list) {
                    errors += model.getDescription() + "\n";
                }
                try {
                    // An IllegalStateException while building or showing the dialog is dropped, so
                    // the loader stays dismissed and nothing else happens.
                    InfoDialogData dialogData = new InfoDialogData(getString(R.string.error), errors.trim(), android.R.drawable.ic_dialog_info);
                    showError(dialogData);
                } catch (IllegalStateException ignore) {
                }
            }
        } else {
            switch (type) {

                case register:
                    // On a register reply with auth, the auth is stored in the userModel kept by
                    // onClick and saved again, and then the handler opens the confirmation screen.
                    // Without auth nothing further happens.
                    if (data.has("auth")) {
                        Gson gson = new Gson();
                        RegisterResponseModel responseModel = gson.fromJson(data.toString(), RegisterResponseModel.class);
                        if (responseModel.getAuth() != null) {
                            userModel.setAuth(responseModel.getAuth());
                            UserModel.updateUserInDatabase(context, userModel);
                            Log.d(TAG, "verification register: auth received");
                            handler.sendEmptyMessage(START_CONFIRM_FRAGMENT);
                        }
                    }
                    break;
                case getUser:

                    // A getUser reply is used only when it has "email". The user and its counts
                    // are saved, this fragment stops observing requestHelperRetrofit, and the
                    // confirmation screen opens.
                    Gson gson = new Gson();
                    if (data.has("email")) {
                        GetUserResponseModel getUserResponseModel = gson.fromJson(data.toString(), GetUserResponseModel.class);
                        UserModel userModel = getUserResponseModel.convertToUserModel(context);
                        Log.d(TAG, "getUserResponseModel.toString(): " + getUserResponseModel.toString());
                        Log.d(TAG, "userModel.toString(): " + userModel.toString());
                        UserModel.updateUserInDatabase(context, userModel);
                        CountsModel countsModel = getUserResponseModel.convertToGetCounts();
                        CountsModel.updateCountsInDatabase(context, countsModel);
                        Log.d(TAG, "getCountsModel.toString(): " + countsModel.toString());
                        requestHelperRetrofit.removeObserver(this);
                        handler.sendEmptyMessage(START_CONFIRM_FRAGMENT);
                    }

                    break;

            }

        }
    }

    /**
     * Maps the stored language index: 0 gives "ru", 1 gives "en", and any other value gives "".
     */
    private String getLangById() {
        String lang = "";
        switch (Prefs.getLanguage(getActivity())) {
            case 0:
                lang = "ru";
                break;

            case 1:
                lang = "en";
                break;
        }
        return lang;
    }

    /**
     * Parses the body and routes it. With no "error" key, including an unparsable body that became
     * an empty object, it goes straight to onGetResponse. A single success or data-not-changed
     * code is also passed on unchanged. Any other codes need descriptions, so the server is asked
     * for errors newer than the local updated stamp. If the server answers "not changed",
     * getErrors builds the reply from the local database. If it sends a list, the stamp is saved
     * (only for a non-empty list), the list is stored, and then the reply is built.
     */
    private void deliverResult(final RequestHelper.RequestType type, final String s) {

        JSONObject object = deserializeResponseToJSONObject(s);
        if (object.has("error")) {
            if (checkError(object)) {
                onGetResponse(type, object);
            } else if (checkActual(object)) {
                onGetResponse(type, object);
            } else {
                final int[] errors = getErrorsInt(object);
                // A lone user-not-found code is only logged here; it still goes through the error
                // fetch.
                if (errors.length == 1 && errors[0] == RequestLoader.CODE_USER_NOT_FOUND) {
                    Log.d(TAG, "ERROR 23: " + Arrays.toString(errors) + " type: " + type.name());
                }
                long errorsUpdated = ErrorModel.getUpdated(getActivity());
                Map<String, String> request = new HashMap<>(1);
                request.put("action", "getErrors");
                request.put("updated", String.valueOf(errorsUpdated));
                ApiPostSimple postSimple = restAdapter.create(ApiPostSimple.class);
                postSimple.execute(request, new Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                        String err = getResponseBody(response);
                        JSONObject errorsJson = deserializeResponseToJSONObject(err);
                        if (checkActual(errorsJson)) {
                            JSONObject res = getErrors(errors);
                            onGetResponse(type, res);
                        } else if (errorsJson.has("updated")) {
                            long updFromServer = 0;
                            try {
                                updFromServer = errorsJson.getLong("updated");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (updFromServer != 0) {
                                JSONArray array = null;
                                Gson gson = new Gson();
                                Type collectionType = new TypeToken<ArrayList<ErrorModel>>() {
                                }.getType();
                                if (errorsJson.has("list")) {
                                    try {
                                        array = errorsJson.getJSONArray("list");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (array != null) {
                                    ArrayList<ErrorModel> errorModels = gson.fromJson(array.toString(), collectionType);
                                    if (errorModels.size() > 0) {
                                        ErrorModel.setUpdated(updFromServer);
                                    }
                                    ErrorModel.updateErrorsInDatabase(getActivity(), errorModels);
                                    JSONObject res = getErrors(errors);
                                    onGetResponse(type, res);
                                }
                            }
                        } else { // not JSON, or no error list in it
                            failure(RetrofitError.unexpectedError(response.getUrl(), new JSONException(err)));
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        DialogManager.dismissLoader();
                        showFailure(error);
                    }
                });
            }
        } else {
            onGetResponse(type, object);
        }
    }

    /**
     * A null or non-JSON body becomes an empty object, so callers find no keys instead of catching
     * an exception.
     */
    private JSONObject deserializeResponseToJSONObject(String response) {
        JSONObject object;
        try {
            object = new JSONObject(response);
        } catch (NullPointerException | JSONException ignore) {
            object = new JSONObject();
        }
        return object;
    }

    /**
     * True only for exactly one code equal to CODE_SUCCESS. A list like [CODE_SUCCESS, x] or an
     * empty list gives false.
     */
    private boolean checkError(JSONObject jsonObject) {
        int[] errorsCodes = getErrorsInt(jsonObject);
        return errorsCodes != null && errorsCodes.length == 1 && errorsCodes[0] == RequestLoader.CODE_SUCCESS;
    }

    private boolean checkActual(JSONObject jsonObject) {
        int[] errorsCodes = getErrorsInt(jsonObject);
        return errorsCodes != null && errorsCodes.length == 1 && errorsCodes[0] == RequestLoader.CODE_DATA_NOT_CHANGE;
    }

    /**
     * Turns the "error" array into ints, so {"error":[5,7]} gives [5,7]. A missing key leaves the
     * empty array, which gives a zero-length result.
     */
    private int[] getErrorsInt(JSONObject jsonObject) {
        Gson gson = new Gson();
        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray = jsonObject.getJSONArray("error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gson.fromJson(jsonArray.toString(), int[].class);
    }

    /**
     * Looks up descriptions for the codes through ErrorModel.getErrorsFromDatabaseOrRetry. When
     * none are found, it returns an object without "errors_", so onGetResponse falls through to
     * the type switch. Otherwise the models go under "errors_".
     */
    private JSONObject getErrors(int[] errors) {
        Gson gson = new Gson();
        ArrayList<ErrorModel> errorModels = ErrorModel.getErrorsFromDatabaseOrRetry(getActivity(), errors);
        JSONObject res = new JSONObject();
        if (errorModels.size() == 0) {
            return res;
        }
        String array = gson.toJson(errorModels);
        try {
            JSONArray jArray = new JSONArray(array);
            res.put("errors_", jArray);
            return res;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Reads the body line by line into one string without line breaks, so "{\"a\":\n1}" becomes
     * "{\"a\":1}", which is still valid JSON. Read errors are only logged, and whatever was read
     * up to that point, possibly "", is returned.
     */
    public String getResponseBody(Response response) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {

            reader = new BufferedReader(new InputStreamReader(response.getBody().in()));

            String line;

            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }
}
