/*
 * Drives the confirmation-code step of sign-in: the entered code is posted with the stored auth
 * token as a verify action, and on success the user profile is fetched, saved to the database and
 * the main screen is opened. Every Retrofit response is read to a string by getResponseBody,
 * parsed by deliverResult and handed to onGetResponse together with its request type. Responses
 * whose error array is anything other than a single pass-through code first trigger a refresh of
 * cached error descriptions, then come back as an errors_ object that onGetResponse shows in a
 * dialog. Resending the code repeats the login request and replaces the inherited auth token,
 * which later verify calls use.
 */
package com.ixdevia.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdevia.app.R;
import com.ixdevia.app.activity.BaseActivitySlidingMenu;
import com.ixdevia.app.activity.LoginActivity;
import com.ixdevia.app.activity.MainActivitySlidingMenu;
import com.ixdevia.app.application.App;
import com.ixdevia.app.cashpumpapi.RequestLoader;
import com.ixdevia.app.entity.CountsModel;
import com.ixdevia.app.entity.ErrorModel;
import com.ixdevia.app.entity.GetUserResponseModel;
import com.ixdevia.app.entity.InfoDialogData;
import com.ixdevia.app.entity.LoginResponseModel;
import com.ixdevia.app.entity.UserModel;
import com.ixdevia.app.server_api_new.RequestHelper;
import com.ixdevia.app.server_api_new.requests.ApiPostSimple;
import com.ixdevia.app.utils.DialogManager;
import com.ixdevia.app.utils.Prefs;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FragmentConfirm extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<JSONObject> {

    /**
     * Keys of the request parameter maps; FIELD_PASSWORD is also the key under which the password
     * is read from the fragment arguments.
     */
    public static final String FIELD_ACTION = "action";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_PASSWORD = "password";
    public static final String FIELD_PUSH_ID = "push_id";
    public static final String FIELD_DEVICE_TYPE = "device_type";
    public static final String FIELD_LANG = "lang";
    public static final String FIELD_REQUEST = "request";

    private static final int START_MAIN_ACTIVITY = 0;
    private static final String TAG = "FragmentVerification";
    /**
     * Static, so each onCreate replaces the handler built for the previous instance.
     */
    private static Handler handler;
    private EditText etConfirm;
    private TextView tvHint;
    /**
     * Time of the last resend in milliseconds; it starts at 0, so the first resend click is always
     * allowed.
     */
    private long timestamp;
    /**
     * Copy of the last login parameters without the password, also written to Prefs.
     */
    private HashMap<String, String> saveParams = new HashMap<>();
    /**
     * Tracks which of the two hint texts is shown so each tap on the hint toggles it.
     */
    private boolean isSingleLine = true;
    /**
     * Set only in startMainActivity, from getActivity() at the moment navigation starts.
     */
    private Context activity;
    private RestAdapter restAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps auth, timestamp and the other fields across configuration
        // changes while requests are in flight.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        handler = new HandlerClass(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_verification, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etConfirm = ((EditText) view.findViewById(R.id.et_confirm));
        tvHint = ((TextView) view.findViewById(R.id.tv_hint));
        tvHint.setOnClickListener(this);
        Button btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
        Button btnSendOneMore = (Button) view.findViewById(R.id.btn_send_one_more);
        btnSendOneMore.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.title_confirm));
        // The shared RestAdapter from App is used to create every ApiPostSimple call below, so
        // this must run before any click can send a request.
        restAdapter = ((App)getActivity().getApplication()).getRestAdapter();
        // Loads the stored user so that auth and updated, used by verify and the later getUser
        // request, hold the values saved at login.
        userModel = UserModel.getUserFromDatabase(context);
        auth = userModel.getAuth();
        updated = userModel.getUpdated();
        Log.d(TAG, "userModel: " + userModel.toString());
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("UX")
                .setAction("click")
                .setLabel("init confirmation")
                .build());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_hint:
                // Switches between the short single-line hint and the full multi-line explanation.
                if (isSingleLine) {
                    tvHint.setSingleLine(false);
                    isSingleLine = false;
                    tvHint.setText(R.string.string_confirm_value);
                } else {
                    tvHint.setSingleLine(true);
                    tvHint.setText(R.string.confirm_hint_short);
                    isSingleLine = true;
                }
                break;
            case R.id.btn_confirm:
                // The code is trimmed, so input of only spaces counts as empty and shows the
                // inline error instead of sending a request.
                String confirmCode = etConfirm.getText().toString().trim();
                if (confirmCode.length() == 0) {
                    etConfirm.setError(getString(R.string.tv_confirm_error));
                } else {
                    verify(auth, confirmCode);
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("UX")
                            .setAction("click")
                            .setLabel("verify")
                            .build());
                }
                break;
            case R.id.btn_send_one_more:
                // Resends are throttled to one per 5000 ms: with the last resend at t, a click at
                // t + 3000 fails the check (t + 5000 is not below t + 3000) and only shows a
                // toast, while a click at t + 6000 sends again.
                if (timestamp + 5000 < System.currentTimeMillis()) {
                    sendOneMore();
                    // The timestamp is taken after sendOneMore returns, which only starts the
                    // asynchronous request, so the window counts from the click, not from the
                    // response.
                    timestamp = Calendar.getInstance().getTimeInMillis();
                } else {
                    Toast.makeText(context, R.string.code_sent, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Repeats the login request to make the server send a new code; the reply is routed as a login
     * response, which replaces auth in onGetResponse.
     */
    private void sendOneMore() {
        // The email comes from the parameters saved in Prefs, not from a field on this screen.
        Map<String, String> savedParams = Prefs.getSaveParams(context);
        // The cast requires this fragment to be hosted by LoginActivity; any other host throws
        // ClassCastException here.
        String pushID = ((LoginActivity) getActivity()).getGcmId();
        Map<String, String> params = new HashMap<>(6);
        params.put(FIELD_ACTION, "login");
        params.put(FIELD_EMAIL, savedParams.get(FIELD_EMAIL));
        params.put(FIELD_PASSWORD, getArguments().getString(FIELD_PASSWORD));
        params.put(FIELD_PUSH_ID, pushID);
        // Device type and language are fixed parts of every login request; language comes from
        // getLangById.
        params.put(FIELD_DEVICE_TYPE, "1");
        params.put(FIELD_LANG, getLangById());
        saveParams = new HashMap<>(params);
        saveParams.remove(FIELD_PASSWORD); // the password is kept in the arguments only
        Prefs.setSaveParams(context, saveParams);
        
        ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
        post.execute(params, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                String resp = getResponseBody(response);
                deliverResult(RequestHelper.RequestType.login, resp);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, error.toString());
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    InfoDialogData infoDialogData = new InfoDialogData(
                            getString(R.string.error),
                            getString(R.string.need_internet_connection),
                            android.R.drawable.ic_dialog_info
                    );

                    showError(infoDialogData);
                } else {
                    InfoDialogData infoDialogData = new InfoDialogData(
                            getString(R.string.error),
                            getString(R.string.error_retry),
                            android.R.drawable.ic_dialog_info
                    );

                    showError(infoDialogData);
                }
                DialogManager.dismissLoader();
            }
        });
    }

    /**
     * Sends the verify action; a successful reply flows through deliverResult to the verify branch
     * of onGetResponse, which dismisses the loader and chains the getUser request.
     */
    private void verify(String auth, String confirmCode) {
        // Keeps the screen in portrait while the verify request and its loader dialog are active.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        DialogManager.showLoader(getActivity());
        Map<String, String> params = new HashMap<>(4);
        params.put(FIELD_ACTION, "verify");
        params.put("auth", auth);
        params.put("code", confirmCode);
        params.put(FIELD_LANG, getLangById());

        ApiPostSimple apiPostFiles = restAdapter.create(ApiPostSimple.class);
        Log.d(TAG, "execute: " + params.get(FIELD_ACTION));
        apiPostFiles.execute(params, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                String resp = getResponseBody(response);
                deliverResult(RequestHelper.RequestType.verify, resp);
            }

            @Override
            public void failure(RetrofitError error) {
                // The loader is dismissed here because the response path, which would dismiss it
                // in onGetResponse, is never reached on failure.
                DialogManager.dismissLoader();
                showFailure(error);
            }
        });
    }

    /**
     * Central handler for parsed responses; it is called with either the server JSON or an errors_
     * object built by getErrors from cached descriptions.
     */
    @Override
    public void onGetResponse(RequestHelper.RequestType type, JSONObject data) {

        switch (type) {
            // For verify, the loader is dismissed before the body is inspected, so it closes
            // whether the result is an error or a success.
            case verify:
                DialogManager.dismissLoader();
                if (getActivity() != null) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            default:
                break;
        }

        // An errors_ key means deliverResult already resolved error codes to descriptions; a
        // dialog is shown only when exactly one error is present.
        if (data.has("errors_")) {
            Log.d(TAG, "onLoadFinished: " + data.toString());
            ArrayList<ErrorModel> errorModels = RequestLoader.getErrors(data);
            if (errorModels != null && errorModels.size() == 1) {
                try {
                    InfoDialogData infoDialogData = new InfoDialogData(
                            getString(R.string.error),
                            errorModels.get(0).getDescription(),
                            android.R.drawable.ic_dialog_info
                    );

                    showError(infoDialogData);
                } catch (IllegalStateException ignored) {
                }
            }
        } else {

            switch (type) {

                case verify:
                    // A missing status key, or any value other than 1, ends the verify flow
                    // without navigation.
                    if (data.has("status")) {
                        try {
                            int status = data.getInt("status"); // 1 - success
                            if (status == 1) {
                                // The success status is written to the authStatus preferences
                                // before the profile request starts.
                                SharedPreferences sharedPreferences = context.getSharedPreferences("authStatus", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putInt("status", status);
                                editor.apply();
                                // The follow-up request needs the activity and its resources, so
                                // it is skipped if the fragment has been detached.
                                if (getActivity() != null) {
                                    Map<String, String> params = new HashMap<>(5);
                                    params.put(FIELD_ACTION, "getUser");
                                    params.put("auth", auth);
                                    // updated is the value loaded from the database in
                                    // onActivityCreated or from the last getUser reply.
                                    params.put("updated", String.valueOf(updated));
                                    params.put(FIELD_LANG, getLangById());
                                    ApiPostSimple apiPostFiles = restAdapter.create(ApiPostSimple.class);
                                    apiPostFiles.execute(params, new Callback<Response>() {
                                        @Override
                                        public void success(Response response, Response response2) {
                                            String resp = getResponseBody(response);
                                            deliverResult(RequestHelper.RequestType.getUser, resp);
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            showFailure(error);
                                        }
                                    });
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                case getUser:
                    // Only a reply carrying an email is treated as a user profile; anything else
                    // leaves the user on this screen.
                    if (data.has("email")) {
                        Log.d(TAG, "getUser = " + data.toString());
                        Gson gson = new Gson();
                        GetUserResponseModel getUserResponseModel = gson.fromJson(data.toString(), GetUserResponseModel.class);
                        Log.d(TAG, "GetUserResponseModel = " + getUserResponseModel.toString());
                        UserModel userModel = getUserResponseModel.convertToUserModel(context);
                        UserModel.updateUserInDatabase(context, userModel);
                        // The static BaseFragment user is replaced, so other fragments see the
                        // fresh profile, and the inherited updated and me fields are refreshed
                        // from it.
                        BaseFragment.userModel = userModel;
                        updated = userModel.getUpdated();
                        me = userModel.getId();
                        CountsModel countsModel = getUserResponseModel.convertToGetCounts();
                        CountsModel.updateCountsInDatabase(context, countsModel);
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("UX")
                                .setAction("ValidClick")
                                .setLabel("RegisterDone")
                                .build());
                        startMainActivity();
                        Log.d(TAG, "onGetResponse   startMainActivity");
                    }
                    break;

                case login:
                    Gson gson = new Gson();
                    // The new auth from a resend replaces the one loaded from the database, so the
                    // next verify uses the latest token.
                    if (data.has("auth")) {
                        LoginResponseModel loginResponseModel = gson.fromJson(data.toString(), LoginResponseModel.class);
                        auth = loginResponseModel.getAuth();
                    }
                    break;
            }
        }
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
        // Loader path: the request arguments are passed unchanged to RequestLoader.
        return new RequestLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
        // Same single-error dialog rule as onGetResponse, but without guarding against a detached
        // fragment.
        if (data.has("errors_")) {
            Log.d(TAG, "onLoadFinished: " + data.toString());
            ArrayList<ErrorModel> errorModels = RequestLoader.getErrors(data);
            if (errorModels != null && errorModels.size() == 1) {
                InfoDialogData infoDialogData = new InfoDialogData(
                        getString(R.string.error),
                        errorModels.get(0).getDescription(),
                        android.R.drawable.ic_dialog_info
                );

                showError(infoDialogData);
            }
        } else {
            loader.getId();
        }
    }

    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {
    }

    /**
     * Holds the fragment through a WeakReference so a queued message does not keep a destroyed
     * fragment in memory.
     */
    private static class HandlerClass extends Handler {
        private final WeakReference<FragmentConfirm> mTarget;

        public HandlerClass(FragmentConfirm fragment) {
            this.mTarget = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Opens the main screen as single top and finishes the current activity in the
                // finally block, so the finish runs even if starting the activity throws.
                case START_MAIN_ACTIVITY:
                    try {
                        Intent intent = new Intent(mTarget.get().getActivity(), MainActivitySlidingMenu.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        mTarget.get().getActivity().startActivity(intent);
                    } finally {
                        mTarget.get().getActivity().finish();
                    }
                    break;
            }
        }
    }

    /**
     * The first_launch extra is set for the main screen; the host is cast to
     * BaseActivitySlidingMenu to finish it, and any exception, such as one from a null activity
     * after detachment, is swallowed so navigation simply does not happen.
     */
    private void startMainActivity() {
        activity = getActivity();
        try {
            Intent intent = new Intent(activity, MainActivitySlidingMenu.class);
            intent.putExtra("first_launch", true);
            activity.startActivity(intent);
            ((BaseActivitySlidingMenu) activity).finish();
        } catch (Exception ignored) {
        }
    }

    /**
     * Maps the stored language index to a request code: 0 gives ru, 1 gives en, and any other
     * value leaves the initial empty value.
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
     * Routes a raw response body: bodies without an error key, or with the single code
     * CODE_SUCCESS or CODE_DATA_NOT_CHANGE, go straight to onGetResponse; any other error list is
     * resolved to descriptions first.
     */
    private void deliverResult(final RequestHelper.RequestType type, String s) {
        JSONObject object = deserializeResponseToJSONObject(s);

        if (object.has("error")) { // in response there is information about errors

            if (checkError(object)) { // single error code 0

                onGetResponse(type, object);

            } else if (checkActual(object)) { // single error code 27

                onGetResponse(type, object);

            } else { // error descriptions may be outdated, download update

                // The codes are captured as final so the asynchronous getErrors callback can
                // resolve them after the description cache is refreshed.
                final int[] errors = getErrorsInt(object);
                if (errors.length == 1 && errors[0] == RequestLoader.CODE_USER_NOT_FOUND) {
                    Log.d(TAG, "ERROR 23: " + Arrays.toString(errors) + " type: " + type.name());
                }
                // The stored timestamp of the cached descriptions is sent so the server can answer
                // with CODE_DATA_NOT_CHANGE when the cache is current, avoiding a full list
                // download.
                long errorsUpdated = ErrorModel.getUpdated(getActivity());

                Map<String, String> request = new HashMap<>(1);
                request.put(FIELD_ACTION, "getErrors");
                request.put("updated", String.valueOf(errorsUpdated));
                ApiPostSimple postSimple = restAdapter.create(ApiPostSimple.class);
                postSimple.execute(request, new Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                        String err = getResponseBody(response);
                        JSONObject errorsJson = deserializeResponseToJSONObject(err);

                        if (checkActual(errorsJson)) { // if actual errors array, then we load from database needed array of errors and redeliver json to current fragment

                            JSONObject res = getErrors(errors);
                            onGetResponse(type, res);

                        } else if (errorsJson.has("updated")) {

                            // Stays 0 when updated is not a number, and a zero timestamp skips
                            // both the cache update and the redelivery.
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
                                // Without a list array nothing is stored or redelivered.
                                if (array != null) {
                                    ArrayList<ErrorModel> errorModels = gson.fromJson(array.toString(), collectionType);

                                    // The cache timestamp advances only for a non-empty list,
                                    // while the database write and redelivery still run for an
                                    // empty one.
                                    if (errorModels.size() > 0) {
                                        ErrorModel.setUpdated(updFromServer);
                                    }
                                    ErrorModel.updateErrorsInDatabase(getActivity(), errorModels);
                                    // Descriptions are read after the database write, so the
                                    // redelivered errors_ object reflects the freshly downloaded
                                    // list.
                                    JSONObject res = getErrors(errors);
                                    onGetResponse(type, res);
                                }
                            }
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
     * Never returns null: a null body (NullPointerException) or text that is not a JSON object,
     * including an empty string from a failed read, yields an empty object, which deliverResult
     * treats as an error-free response.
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
     * True only when the error array holds exactly one code equal to CODE_SUCCESS; for example
     * [CODE_SUCCESS, 5] has length 2 and fails.
     */
    private boolean checkError(JSONObject jsonObject) {
        int[] errorsCodes = getErrorsInt(jsonObject);
        return errorsCodes != null && errorsCodes.length == 1 && errorsCodes[0] == RequestLoader.CODE_SUCCESS;
    }

    /**
     * Same single-element test against CODE_DATA_NOT_CHANGE; it is used both on original responses
     * and on the getErrors reply to mean the cached descriptions are current.
     */
    private boolean checkActual(JSONObject jsonObject) {
        int[] errorsCodes = getErrorsInt(jsonObject);
        return errorsCodes != null && errorsCodes.length == 1 && errorsCodes[0] == RequestLoader.CODE_DATA_NOT_CHANGE;
    }

    /**
     * When error is missing or not an array, the exception is caught and the empty array converts
     * to int[0], so both checks above return false.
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
     * Wraps the cached descriptions for the given codes in an object under errors_, the key
     * onGetResponse and onLoadFinished test; no matching descriptions or a conversion failure
     * gives an empty object.
     */
    private JSONObject getErrors(int[] errors) {
        Gson gson = new Gson();

        ArrayList<ErrorModel> errorModels = ErrorModel.getErrorsFromDatabaseOrRetry(getActivity(), errors);
        JSONObject res = new JSONObject();
        if (errorModels.size() != 0) {
            String array = gson.toJson(errorModels);
            JSONArray jArray = null;
            try {
                jArray = new JSONArray(array);

                res.put("errors_", jArray);
                return res;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return new JSONObject();
    }

    /**
     * Reads the whole body line by line and joins the lines without separators, which leaves a
     * JSON payload intact; read failures are logged and whatever was read so far, possibly an
     * empty string, is returned.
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
                    // The reader is closed in finally so the response stream is released on both
                    // the success and the failure path.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }
}
