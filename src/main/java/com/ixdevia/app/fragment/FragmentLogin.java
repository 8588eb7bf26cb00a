/*
 * Runs the sign-in screen: email and password login, plus social login through Facebook, VK and
 * Google, each of which posts a parameter map to the server through the shared RestAdapter. Every
 * success callback reads the raw body with getResponseBody and passes it to deliverResult, which
 * sorts the error codes and hands a JSONObject to onGetResponse. A good login response starts a
 * second getUser request; its result is saved to the database and then MainActivitySlidingMenu is
 * launched, while a login status other than 1 opens FragmentConfirm instead. Each request disables
 * the login button and shows the loader, and onGetResponse or the failure callbacks undo this.
 * restAdapter is only set in onActivityCreated, so no request method may run before it.
 */
package com.ixdevia.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.activity.LoginActivity;
import com.ixdevia.app.activity.MainActivitySlidingMenu;
import com.ixdevia.app.adapter.AdapterSpinnerLanguage;
import com.ixdevia.app.application.App;
import com.ixdevia.app.cashpumpapi.RequestLoader;
import com.ixdevia.app.dialog.DialogForgotPassword;
import com.ixdevia.app.entity.CountsModel;
import com.ixdevia.app.entity.ErrorModel;
import com.ixdevia.app.entity.GetUserResponseModel;
import com.ixdevia.app.entity.InfoDialogData;
import com.ixdevia.app.entity.LoginResponseModel;
import com.ixdevia.app.entity.UserModel;
import com.ixdevia.app.server_api_new.RequestHelper.RequestType;
import com.ixdevia.app.server_api_new.requests.ApiPostSimple;
import com.ixdevia.app.utils.DialogManager;
import com.ixdevia.app.utils.Prefs;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vk.sdk.VKSdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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

/**
 * Implements LoaderCallbacks to receive RequestLoader results and OnConnectionFailedListener so it
 * can be passed to enableAutoManage when the Google client is built.
 */
public class FragmentLogin extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener,
        LoaderManager.LoaderCallbacks<JSONObject>,
        GoogleApiClient.OnConnectionFailedListener {


    /**
     * Name of the SharedPreferences file where startMainActivity and HandlerClass store "status" =
     * 1 once login has completed.
     */
    public static final String KEY_AUTH_STATUS = "authStatus";

    private static final String TAG = "FragmentLogin";
    //  views
    private EditText etEmail;
    private EditText etPass;
    private Button btnEnter;
    private TextView tvRegister;
    private TextView tvForgotPassword;
    private Spinner spLanguage;
    private ImageView ivFb;
    private ImageView ivVk;
    private ImageView signInButton;
    private ScrollView svMain;
    /**
     * Static, so each new fragment instance replaces it in onCreate; HandlerClass holds the
     * fragment only weakly, so queued messages do not keep a dead fragment alive.
     */
    private static Handler handler;
    /**
     * Message codes read by HandlerClass.handleMessage to choose between opening the main activity
     * and showing FragmentConfirm.
     */
    private static final int START_MAIN_ACTIVITY = 0;
    private static final int START_CONFIRM_FRAGMENT = 1;
    private CallbackManager callbackManager;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code that tells Google sign-in results apart from Facebook results in
     * onActivityResult.
     */
    public static final int RC_SIGN_IN = 2345;

    /**
     * Permission scope passed to VKSdk.login.
     */
    private static final String[] sMyScope = new String[]{"email"};

    /**
     * Access token that onResume sends again as a "vk" social login while renitRequest is true.
     */
    private String token;
    private RestAdapter restAdapter;
    /**
     * Guard for startMainActivity: it is cleared in onCreate and set after the first launch
     * attempt, so a repeated getUser response cannot start the main activity twice.
     */
    private boolean isNeedToRestart;
    /**
     * Taken from getActivity() at the moment startMainActivity runs; it is null while the fragment
     * is detached, and then the intent is skipped.
     */
    private Context activity;
    /**
     * Copy of the last email login parameters without the password, which is what gets persisted
     * through Prefs.setSaveParams.
     */
    private HashMap<String, String> saveParams = new HashMap<>();
    private boolean renitRequest;
    /**
     * Decides whether the main activity gets the "first_launch" extra. Email login clears it, and
     * the getUser branch sets it when the profile has no usable phone or email.
     */
    private boolean isFromSoc;

    public FragmentLogin() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A retained instance keeps fields such as isNeedToRestart, restAdapter and the Google
        // client across configuration changes, while the views are looked up again in
        // onViewCreated.
        setRetainInstance(true);
        handler = new HandlerClass(this);
        isNeedToRestart = false;
        Log.d(TAG, "onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ivFb = (ImageView) view.findViewById(R.id.iv_fb);
        ivVk = (ImageView) view.findViewById(R.id.iv_vk);
        signInButton = (ImageView) view.findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(this);
        ivFb.setOnClickListener(this);
        ivVk.setOnClickListener(this);
        svMain = (ScrollView) view.findViewById(R.id.sv_main);
        etEmail = (EditText) view.findViewById(R.id.et_email);
        // Clears the error that validateFields put on the email field as soon as it holds any
        // text, so the message does not stay visible while the user corrects it.
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() > 0) {
                    etEmail.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        etPass = (EditText) view.findViewById(R.id.et_pass);
        btnEnter = (Button) view.findViewById(R.id.btn_enter);
        tvRegister = (TextView) view.findViewById(R.id.tv_registration);
        tvForgotPassword = (TextView) view.findViewById(R.id.tv_forgot_password);
        spLanguage = (Spinner) view.findViewById(R.id.sp_language);
        btnEnter.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
        tvForgotPassword.setOnClickListener(this);
        // Both input fields share onFocusChange, which scrolls svMain to the field that just
        // gained focus.
        etEmail.setOnFocusChangeListener(this);
        etPass.setOnFocusChangeListener(this);
    }


    /**
     * Инициализация у элемента для смены языка
     */
    public void initLanguageSelector(Context context) {
        // Russian is added first and English second, the same order as the ru/en cases in
        // getLangById.
        ArrayList<String> languages = new ArrayList<>();
        languages.add(context.getString(R.string.options_russian));
        languages.add(context.getString(R.string.options_english));
        spLanguage.setAdapter(new AdapterSpinnerLanguage(getActivity(), languages, null));
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.title_enter));
        // Every request method uses restAdapter, so login, slogin and the others depend on this
        // lifecycle step having run.
        restAdapter = ((App) getActivity().getApplication()).getRestAdapter();
        initLanguageSelector(context);
        // The Google client is built here and not in onCreate because enableAutoManage needs the
        // host activity.
        iniGooglePlus();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Dismisses any loader left from an earlier attempt, then repeats the VK social login with
        // the stored token; slogin shows a fresh loader.
        if (renitRequest) {
            DialogManager.dismissLoader();
            slogin("vk", token);
        }

    }

    @Override
    public void onInternetStateChange(int state) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_forgot_password:
                initForgotPasswordDialog();
                break;
            case R.id.btn_enter:
                // Only a passing validateFields sends the request. isFromSoc is reset so a value
                // left from an earlier social attempt does not carry over, although the getUser
                // step may still set it.
                if (validateFields()) {
                    isFromSoc = false;
                    login();
                }
                break;
            case R.id.iv_fb:
                initFacebookLogin();
                break;
            case R.id.iv_vk:
                iniVKLogin();
                break;
            case R.id.sign_in_button:
                signIn();
                break;
            case R.id.tv_registration:
                // Sends a UX analytics event, then replaces the content frame with
                // FragmentRegistration; addToBackStack lets Back return to this login screen.
                tracker.send(new HitBuilders.EventBuilder().setCategory("UX")
                        .setAction("click")
                        .setLabel("registration")
                        .build());
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, new FragmentRegistration(), FragmentRegistration.class.getSimpleName())
                        .addToBackStack(null)
                        .commit();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For Google, the result is read through silentSignIn instead of from the returned intent.
        // A finished result is handled at once; otherwise the callback handles it later. Any other
        // request code goes to the Facebook callbackManager, which exists only after
        // initFacebookLogin has run.
        if (requestCode == RC_SIGN_IN) {
            OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
            Log.d(TAG, "isDOne: " + opr.isDone());
            if (opr.isDone()) {
                Log.d(TAG, "Got cached sign-in");
                handleSignInResult(opr.get());
            } else {
                opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(GoogleSignInResult googleSignInResult) {
                        handleSignInResult(googleSignInResult);
                    }
                });
            }
        } else if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Social login shared by Facebook ("fb"), Google ("gp") and the VK retry in onResume ("vk").
     * The server call gets the provider's access token, the push id and the language. On success
     * the loader is left to onGetResponse; on failure this callback dismisses it and enables the
     * button again.
     */
    public void slogin(String type, String accessToken) {

        btnEnter.setEnabled(false);
        DialogManager.showLoader(getActivity());
        // The cast requires the host to be LoginActivity; any other host throws ClassCastException
        // here, before any request is sent.
        String pushID = ((LoginActivity) getActivity()).getGcmId();
        Map<String, String> params = new HashMap<>(6);
        params.put("action", "slogin");
        params.put("type", type);
        params.put("access_token", accessToken);
        params.put("push_id", pushID);
        params.put("device_type", "1");
        // getLangById gives "ru", "en", or an empty string when the stored language index is
        // neither 0 nor 1.
        params.put("lang", getLangById());
        // The full parameter map, including the access token, is persisted before the request is
        // made.
        Prefs.setSaveParams(context, params);

        ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
        post.execute(params, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                String resp = getResponseBody(response);
                deliverResult(RequestType.login, resp);

            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, error.toString());
                // A NETWORK kind shows the "need internet connection" message; every other failure
                // kind, such as an HTTP error or a conversion error, shows the generic retry
                // message.
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    InfoDialogData infoDialogData = new InfoDialogData(
                            getString(R.string.error),
                            getString(R.string.need_internet_connection),
                            android.R.drawable.ic_dialog_info);
                    showError(infoDialogData);
                } else {
                    InfoDialogData infoDialogData = new InfoDialogData(
                            getString(R.string.error),
                            getString(R.string.error_retry),
                            android.R.drawable.ic_dialog_info);
                    showError(infoDialogData);
                }
                DialogManager.dismissLoader();
                btnEnter.setEnabled(true);
            }
        });
    }

    /**
     * Same request as slogin with type "vk", plus a "data" field that holds the given profile
     * JSONObject serialized with toString.
     */
    public void vkLogin(JSONObject object, String accessToken) {

        btnEnter.setEnabled(false);

        DialogManager.showLoader(getActivity());
        String pushID = ((LoginActivity) getActivity()).getGcmId();
        Map<String, String> params = new HashMap<>(6);
        params.put("action", "slogin");
        params.put("type", "vk");
        params.put("access_token", accessToken);
        params.put("push_id", pushID);
        params.put("device_type", "1");
        params.put("data", object.toString());
        params.put("lang", getLangById());
        Prefs.setSaveParams(context, params);
        ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
        post.execute(params, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                String resp = getResponseBody(response);
                deliverResult(RequestType.login, resp);

            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, error.toString());
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    InfoDialogData infoDialogData = new InfoDialogData(
                            getString(R.string.error),
                            getString(R.string.need_internet_connection),
                            android.R.drawable.ic_dialog_info);
                    showError(infoDialogData);
                } else {
                    InfoDialogData infoDialogData = new InfoDialogData(
                            getString(R.string.error),
                            getString(R.string.error_retry),
                            android.R.drawable.ic_dialog_info);
                    showError(infoDialogData);
                }
                DialogManager.dismissLoader();
                btnEnter.setEnabled(true);
            }
        });

    }

    /**
     * A new CallbackManager is created and registered on every click, and onActivityResult
     * forwards results to the latest one. Cancel and error are only logged; nothing was disabled
     * yet, so there is no UI state to restore.
     */
    private void initFacebookLogin() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        slogin("fb", loginResult.getAccessToken().getToken());
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "facebook onCancel");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.d(TAG, "facebook onError = " + e.toString());
                    }
                });
        // Passing the fragment means the Facebook login result comes back through this fragment's
        // onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(
                this,
                Arrays.asList("public_profile", "user_friends", "email"));
    }

    private void initForgotPasswordDialog() {
        DialogForgotPassword dialogForgotPassword = new DialogForgotPassword();
        dialogForgotPassword.show(getChildFragmentManager(), "DialogForgotPassword");
    }

    private void iniVKLogin() {
        // Starts VK authorization from the host activity, asking for the email scope.
        VKSdk.login(getActivity(), sMyScope);
    }

    /**
     * Метод логинации пользователя
     */
    private void login() {

        // Disables the button and shows the loader before the request; success hands off to
        // deliverResult, and failure restores both.
        btnEnter.setEnabled(false);
        DialogManager.showLoader(getActivity());
        String pushID = ((LoginActivity) getActivity()).getGcmId();
        Map<String, String> params = new HashMap<>(6);
        params.put("action", "login");
        params.put("email", etEmail.getText().toString().trim());
        // The trim has no effect on a value that passed validateFields, because its character
        // pattern already rejects whitespace.
        params.put("password", etPass.getText().toString().trim());
        params.put("push_id", pushID);
        params.put("device_type", "1");
        params.put("lang", getLangById());
        // A new map is copied so that removing the password from saveParams does not remove it
        // from params, which still goes to the server.
        saveParams = new HashMap<>(params);
        saveParams.remove("password"); // not stored: FragmentConfirm gets it as an argument
        Prefs.setSaveParams(context, saveParams);

        ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
        post.execute(params, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                String resp = getResponseBody(response);
                deliverResult(RequestType.login, resp);

            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, error.toString());
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    InfoDialogData infoDialogData = new InfoDialogData(
                            getString(R.string.error),
                            getString(R.string.need_internet_connection),
                            android.R.drawable.ic_dialog_info);
                    showError(infoDialogData);
                } else {
                    InfoDialogData infoDialogData = new InfoDialogData(
                            getString(R.string.error),
                            getString(R.string.error_retry),
                            android.R.drawable.ic_dialog_info);
                    showError(infoDialogData);
                }
                DialogManager.dismissLoader();
                btnEnter.setEnabled(true);
            }
        });

    }

    /**
     * Валидация полей
     *
     * @return если есть ошибка возвращаю false, если нет, то true
     */
    private boolean validateFields() {
        // Each failed field check adds to errorCount. For example, an empty email and the password
        // "ab" give two errors and the method returns false.
        int errorCount = 0;

        if (etEmail.getText().toString().trim().length() == 0) {
            errorCount++;
            etEmail.setError(getString(R.string.et_error_email));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(
                etEmail.getText().toString().trim()).matches()) {
            etEmail.setError(getString(R.string.et_error_email_not_valid));
        }

        // matches() must cover the whole string, so only ASCII letters, digits, underscore and
        // hyphen pass; "abc!" fails.
        Pattern PATTERN = Pattern.compile("[a-zA-Z0-9_-]+");
        Matcher matcher = PATTERN.matcher(etPass.getText().toString());

        // Length is checked first, so "a!" shows the length error and not the symbols error.
        if (etPass.getText().toString().length() < 4) {
            etPass.setError(getString(R.string.et_error_pass_length));
            errorCount++;
        } else if (!matcher.matches()) {
            etPass.setError(getString(R.string.et_error_pass_symbols));
            errorCount++;
        }

        return errorCount == 0;
    }

    /**
     * Ответ на событие FocusChange у элеметов, диалоги вверху
     *
     * @param view текущая view. стразу узнаю какой из эдиттекстов поймал фокус
     * @param b    либо true, либо будет false
     */
    @Override
    public void onFocusChange(final View view, boolean b) {
        // The scroll is posted with a 400 ms delay, and the field's y position is read when the
        // runnable runs, not when focus changes.
        svMain.postDelayed(new Runnable() {
            @Override
            public void run() {
                svMain.smoothScrollTo(0, (int) view.getY());
            }
        }, 400);
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
        // The Bundle passed to initLoader becomes the RequestLoader's request arguments.
        return new RequestLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
        loader.getId();

        // "errors_" is the key getErrors uses for looked-up error descriptions. Only a single
        // error whose code is not CODE_DATA_NOT_CHANGE is shown, and that loader is then
        // destroyed.
        if (data.has("errors_")) {
            Log.d(TAG, "onLoadFinished: " + data.toString());
            ArrayList<ErrorModel> errorModels = RequestLoader.getErrors(data);
            if (errorModels != null && errorModels.size() == 1
                    && errorModels.get(0).getCode() != RequestLoader.CODE_DATA_NOT_CHANGE) {
                InfoDialogData infoDialogData = new InfoDialogData(
                        getString(R.string.error),
                        errorModels.get(0).getDescription(),
                        android.R.drawable.ic_dialog_info);
                showError(infoDialogData);
                getLoaderManager().destroyLoader(loader.getId());
            }
        } else {
            new Gson();
            loader.getId();
        }
    }

    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {

    }

    @Override
    public void onGetResponse(RequestType type, JSONObject data) {
        switch (type) {
            case login:
                DialogManager.dismissLoader();
                break;
            default:
                break;
        }
        if (data.has("errors_")) {
            Log.d(TAG, "onLoadFinished: " + data.toString());
            ArrayList<ErrorModel> errorModels = RequestLoader.getErrors(data);
            if (errorModels != null && errorModels.size() == 1
                    && errorModels.get(0).getCode() != RequestLoader.CODE_DATA_NOT_CHANGE) {
                InfoDialogData infoDialogData = new InfoDialogData(
                        context.getString(R.string.error),
                        errorModels.get(0).getDescription(),
                        android.R.drawable.ic_dialog_info);
                showError(infoDialogData);
            }
        } else {
            Gson gson = new Gson();
            switch (type) {
                case login:
                    Log.d(TAG, "LOADER_LOGIN");
                    if (data.has("auth")) {
                        // Status 1 goes on to fetch the profile. Any other status still saves the
                        // auth value, but opens FragmentConfirm instead.
                        LoginResponseModel loginResponseModel = gson.fromJson(data.toString(), LoginResponseModel.class);
                        if (loginResponseModel.getStatus() == 1) {
                            UserModel userModel = new UserModel();
                            userModel.setAuth(loginResponseModel.getAuth());
                            UserModel.saveAuthPrefs(context, loginResponseModel.getAuth());
                            UserModel.updateUserInDatabase(context, userModel);
                            // The user is read back from the database so that getUser sends the
                            // stored "updated" value together with the new auth.
                            userModel = UserModel.getUserFromDatabase(context);

                            Log.d(TAG, "new RequestHelper callback: " + this.hashCode());
                            Map<String, String> params = new HashMap<>(5);
                            params.put("action", "getUser");
                            params.put("auth", userModel.getAuth());
                            params.put("updated", String.valueOf(userModel.getUpdated()));
                            params.put("lang", getLangById());
                            ApiPostSimple apiPostFiles = restAdapter.create(ApiPostSimple.class);
                            btnEnter.setEnabled(false);
                            apiPostFiles.execute(params, new Callback<Response>() {
                                @Override
                                public void success(Response response, Response response2) {
                                    String resp = getResponseBody(response);
                                    // The getUser response goes through the same deliverResult
                                    // path, so it comes back into this method under the getUser
                                    // case.
                                    deliverResult(RequestType.getUser, resp);

                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    showFailure(error);
                                }
                            });
                        } else {
                            UserModel userModel = new UserModel();
                            userModel.setAuth(loginResponseModel.getAuth());
                            UserModel.saveAuthPrefs(context, loginResponseModel.getAuth());
                            UserModel.updateUserInDatabase(context, userModel);
                            DialogManager.dismissLoader();

                            // Opens FragmentConfirm with the password taken from the field, since
                            // saveParams does not keep it.
                            initConfirm();

                        }
                    }
                    break;
                case getUser:
                    // A getUser response without "email" still opens the main activity, but skips
                    // the database and counts update.
                    if (data.has("email")) {
                        GetUserResponseModel getUserResponseModel = gson.fromJson(data.toString(), GetUserResponseModel.class);
                        Log.d(TAG, "data.has(UserModel.KEY_EMAIL");
                        UserModel userModel = getUserResponseModel.convertToUserModel(context);
                        UserModel.saveAuthPrefs(context, userModel.getAuth());
                        UserModel.updateUserInDatabase(context, userModel);
                        CountsModel countsModel = getUserResponseModel.convertToGetCounts();
                        CountsModel.updateCountsInDatabase(context, countsModel);

                        // The profile counts as incomplete when the phone is null or shorter than
                        // 9 characters, or the email is null or empty. For example, the phone
                        // "12345678" (8 characters) sets isFromSoc, so the main activity gets
                        // "first_launch".
                        if (userModel.getPhone() == null
                                || userModel.getPhone().length() < 9
                                || userModel.getEmail() == null
                                || userModel.getEmail().length() == 0) {
                            isFromSoc = true;
                        }

                        startMainActivity();
                    } else {
                        startMainActivity();
                    }
                    // The loader is dismissed after startMainActivity, whether or not the email
                    // branch ran.
                    DialogManager.dismissLoader();
                    break;
                default:
                    break;
            }
        }
        // Runs on every path through this method, including error responses.
        btnEnter.setEnabled(true);
    }

    private void startMainActivity() {
        // Runs at most once per retained instance because of isNeedToRestart. The status write
        // uses apply(), so it is saved in the background while the activity switch goes on.
        activity = getActivity();
        if (!isNeedToRestart) {
            Log.d(TAG, "startMainActivity");
            SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_AUTH_STATUS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("status", 1);
            editor.apply();
            try {
                if (activity != null) {
                    Intent intent = new Intent(activity, MainActivitySlidingMenu.class);
                    if (isFromSoc) {
                        intent.putExtra("first_launch", true);
                    }
                    activity.startActivity(intent);
                    ((LoginActivity) activity).finish();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } finally {
                // Set in finally, so even when activity is null and no intent is started, later
                // calls will not try again.
                isNeedToRestart = true;
            }
        }
    }

    /**
     * Static nested class with a WeakReference, so it holds no implicit reference to the fragment.
     * mTarget.get() and getActivity() are not null-checked, so the fragment must still be
     * reachable and attached when a message is handled.
     */
    private static class HandlerClass extends Handler {

        private final WeakReference<FragmentLogin> mTarget;

        public HandlerClass(FragmentLogin fragment) {
            mTarget = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case START_MAIN_ACTIVITY:
                    SharedPreferences sharedPreferences = mTarget.get().getActivity().getSharedPreferences(KEY_AUTH_STATUS, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("status", 1);
                    editor.apply();
                    try {
                        Intent intent = new Intent(mTarget.get().getActivity(), MainActivitySlidingMenu.class);
                        mTarget.get().getActivity().startActivity(intent);

                    } finally {
                        // In finally, so the host activity is finished even if startActivity
                        // throws.
                        mTarget.get().getActivity().finish();
                    }
                    break;
                // This path opens FragmentConfirm without the password argument that initConfirm
                // supplies.
                case START_CONFIRM_FRAGMENT:
                    Log.d(TAG, "START_CONFIRM_FRAGMENT");
                    mTarget.get().getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, new FragmentConfirm(), FragmentConfirm.class.getSimpleName())
                            .addToBackStack(null)
                            .commit();
                    break;
                default:
                    break;
            }
        }
    }


    private void initConfirm() {
        Log.d(TAG, "START_CONFIRM_FRAGMENT");
        FragmentConfirm fragmentConfirm = new FragmentConfirm();
        Bundle bundle = new Bundle();
        // Passes the trimmed password to FragmentConfirm as an argument, because it is left out of
        // the persisted parameters.
        bundle.putString(FragmentConfirm.FIELD_PASSWORD, etPass.getText().toString().trim());
        fragmentConfirm.setArguments(bundle);

        // commitAllowingStateLoss lets this run from a network callback after the activity has
        // saved its state; in that case the transaction can be lost on restore.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragmentConfirm, FragmentConfirm.class.getSimpleName())
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Maps the stored language index to the server's "lang" value: 0 gives "ru", 1 gives "en", and
     * anything else gives an empty string.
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
            default:
                break;
        }

        return lang;
    }

    /**
     * Parses the body. A response without an "error" key goes straight to onGetResponse. A single
     * CODE_SUCCESS code or a single CODE_DATA_NOT_CHANGE code is also passed on unchanged. Any
     * other code list, for example two codes, triggers a getErrors request, and the descriptions
     * for the original codes are then passed on under "errors_".
     */
    private void deliverResult(final RequestType type, String responseBody) {
        JSONObject object = deserializeResponseToJSONObject(responseBody);
        if (object.has("error")) {
            if (checkError(object)) {
                onGetResponse(type, object);
            } else if (checkActual(object)) {
                onGetResponse(type, object);
            } else {
                // Final so the anonymous callback below can read the original codes after the
                // getErrors request returns.
                final int[] errors = getErrorsInt(object);
                if (errors.length == 1 &&
                        errors[0] == RequestLoader.CODE_USER_NOT_FOUND) {
                    Log.d(TAG, "ERROR 23: " + Arrays.toString(errors) + " type: " + type.name());
                }
                ErrorModel.getUpdated(getActivity());
                Map<String, String> request = new HashMap<>(1);
                request.put("action", "getErrors");
                request.put("lang", getLangById());

                ApiPostSimple postSimple = restAdapter.create(ApiPostSimple.class);
                postSimple.execute(request, new Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                        String err = getResponseBody(response);
                        JSONObject errorsJson = deserializeResponseToJSONObject(err);
                        // When the server reports its error list unchanged, descriptions come from
                        // the local store through getErrors(errors), without saving anything.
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
                            // When "updated" is missing, unreadable or zero, or "list" is absent,
                            // onGetResponse is not called from this callback.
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
                                    // Обновляю все ошибки в базе
                                    ErrorModel.updateErrorsInDatabase(getActivity(), errorModels);
                                    // В результат возвращаю ошибки, которые были присланы от сервера
                                    JSONObject res = getErrors(errors);
                                    onGetResponse(type, res);
                                }
                            }
                        }

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // If the error list cannot be fetched, the loader and button are restored
                        // here, because onGetResponse will not run for this response.
                        DialogManager.dismissLoader();
                        btnEnter.setEnabled(true);
                        showFailure(error);
                    }
                });
            }
        } else {
            onGetResponse(type, object);
        }
    }

    /**
     * A null or unparsable body becomes an empty JSONObject, so callers never get null. An empty
     * object has no "error" key, so deliverResult passes it to onGetResponse, which finds neither
     * "errors_" nor "auth".
     */
    private JSONObject deserializeResponseToJSONObject(String response) {

        JSONObject object;
        try {
            object = new JSONObject(response);
        } catch (NullPointerException | JSONException e) {
            object = new JSONObject();
        }

        return object;
    }


    /**
     * True only when the "error" array holds exactly one code and that code is CODE_SUCCESS.
     */
    private boolean checkError(JSONObject jsonObject) {
        int[] errorsCodes = getErrorsInt(jsonObject);
        return errorsCodes != null && errorsCodes.length == 1 && errorsCodes[0] == RequestLoader.CODE_SUCCESS;
    }

    /**
     * True only when the "error" array holds exactly one code and that code is
     * CODE_DATA_NOT_CHANGE.
     */
    private boolean checkActual(JSONObject jsonObject) {
        int[] errorsCodes = getErrorsInt(jsonObject);
        return errorsCodes != null && errorsCodes.length == 1 && errorsCodes[0] == RequestLoader.CODE_DATA_NOT_CHANGE;
    }

    /**
     * Reads the "error" array as int[] through Gson. If the key is missing or is not an array, the
     * empty fallback array is used and the result is a zero-length array, which fails every length
     * == 1 test.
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
     * Looks up ErrorModel entries for the codes and wraps them under "errors_". If none are found,
     * or the JSON conversion fails, it returns an empty object, which onGetResponse treats as a
     * response without errors.
     */
    private JSONObject getErrors(int[] errors) {
        Gson gson = new Gson();
        ArrayList<ErrorModel> errorModels = ErrorModel.getErrorsFromDatabaseOrRetry(context, errors);
        JSONObject res = new JSONObject();
        if (errorModels.size() != 0) {
            String array = gson.toJson(errorModels);
            try {
                JSONArray jArray = new JSONArray(array);
                res.put("errors_", jArray );
                return res;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        res = new JSONObject();
        return res;
    }

    /**
     * retrieve string from response
     */
    public  String getResponseBody(Response response) {
        // Joins the body line by line without line separators. An IOException while reading
        // returns whatever was read so far, possibly an empty string, and the reader is closed in
        // finally.
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {

            reader = new BufferedReader(new InputStreamReader(response.getBody().in()));

            String line;

            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return sb.toString();
    }


    private void iniGooglePlus(){
        // The same server client id is used for both the ID token and the server auth code; email,
        // profile and account id are requested too.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getResources().getString(R.string.server_client_id))
                .requestServerAuthCode(getResources().getString(R.string.server_client_id))
                .requestEmail()
                .requestProfile()
                .requestId()
                .build();

        // enableAutoManage ties the client's connect and disconnect to the activity lifecycle and
        // sends unresolved connection errors to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .enableAutoManage(getActivity() /* FragmentActivity */, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Connection failures are only logged; the Google button still launches the sign-in
        // intent.
        Log.d(TAG, "onConnectionFailed: " + connectionResult.toString());
    }


    private void signIn() {
        // The result returns to onActivityResult with RC_SIGN_IN and is then read through
        // silentSignIn.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        // Only a successful result goes on; a failed or cancelled sign-in is just logged.
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            Log.d(TAG, "id token = " + acct.getId());
            // Logs only whether the ID token is present, not its value.
            Log.d(TAG, "getIdToken token present = " + (acct.getIdToken() != null));

            // The Google ID token is sent as the access_token of a "gp" social login; if it is
            // null, the request is still sent with a null value in the map.
            slogin("gp", acct.getIdToken());

        }
    }
}
