/*
 * Sends one server request on a background thread and returns the reply as a JSONObject, where an
 * empty object means no usable result. The Request comes from the constructor's bundle or defaults
 * to the server root, and loadInBackground posts it through HttpManager and parses the text. When
 * the reply lists error codes other than a lone success or not-changed code, it asks the server
 * for error descriptions using ErrorModel's stored stamp. It then refreshes the cached models and
 * replaces the reply with the matching descriptions under errors_.
 */
package com.ixdevia.app.cashpumpapi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.ixdevia.app.R;
import com.ixdevia.app.cashpumpapi.io.request.HttpManager;
import com.ixdevia.app.cashpumpapi.io.request.Request;
import com.ixdevia.app.cashpumpapi.io.response.SimpleResponseTransporter;
import com.ixdevia.app.entity.ErrorModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncLoader extends AsyncTaskLoader<JSONObject> {

    /**
     * Bundle key under which the caller passes a parcelable Request.
     */
    public static final String REQUEST = "request";
    public static final String INET_STATE = "inet_state";

    /**
     * Reply key that holds an array of integer error codes.
     */
    public static final String KEY_ERROR = "error";
    public static final String KEY_UPDATED = "updated";
    /**
     * Key of the descriptions array that replaces the reply once its error codes are resolved.
     */
    public static final String KEY_FAILURE = "errors_";
    public static final String KEY_LIST = "list";

    public static final int CODE_SUCCESS = 0;
    /**
     * An error array made of exactly this one code is read as "cached data still current", both in
     * the main reply and in the getErrors reply.
     */
    public static final int CODE_DATA_NOT_CHANGE = 27;
    private static final String TAG = "AsyncLoader";
    /**
     * Set once in the constructor and reused by every load; the getErrors request is kept in a
     * separate local and never replaces it.
     */
    private Request request;

    public AsyncLoader(Context context, Bundle args) {
        super(context);
        Log.d(TAG, "constructor");
        // Without arguments the loader falls back to a Request for the server root that uses the
        // simple response transporter.
        if (args != null) {
            request = args.getParcelable(REQUEST);
        } else {
            request = new Request(getContext().getString(R.string.server_url) + "/", SimpleResponseTransporter.class);
        }
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        // Offline, an empty object is delivered at once instead of making a network call; in every
        // case the loader is then moved to the stopped state, so loadInBackground runs only
        // through forceLoad.
        if (!isNetworkAvailable()) {
            JSONObject object = new JSONObject();
            deliverResult(object);
        }
        stopLoading();
    }


    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        Log.d(TAG, "onStopLoading: " + request);
    }

    @Override
    protected void onForceLoad() {
        super.onForceLoad();
        // super.onForceLoad has already queued the background task; when offline, the loader is
        // also moved to the stopped state.
        if (!isNetworkAvailable()) {
            stopLoading();
        }
    }

    @Override
    public JSONObject loadInBackground() {
        Log.d(TAG, "loadInBackground");
        String serverAnswer = "";
        JSONObject object;
        Log.d(TAG, "REQUEST: " + request);
        // A request with no post parameters, or with an auth parameter that is present but null or
        // empty, is answered with an empty object and never sent.
        if (request.getPostParameters() != null) {
            Bundle postParams = request.getPostParameters();
            if (postParams.containsKey("auth")) {
                String auth = postParams.getString("auth");
                if (auth == null || auth.length() == 0) {
                    Log.e(TAG, ">>error 23<< AUTH IS ZERO SIZE");
                    object = new JSONObject();
                    return object;
                }
            }
        } else {
            Log.e(TAG, ">>error 23<< POST PARAMS EMPTY");
            object = new JSONObject();
            return object;
        }

        try {
            // On a URI or I/O failure serverAnswer stays empty, and parsing then yields an empty
            // object.
            serverAnswer = HttpManager.getInstance(getContext()).executeHttp(request);
        } catch (URISyntaxException | IOException e) {
            e.printStackTrace();
        }

        object = deserializeResponseToJSONObject(serverAnswer);

        // Resolution runs only when the reply has an error array that is neither exactly [0] nor
        // exactly [27]; for example, [5, 12] or [0, 5] are resolved, while [0] and [27] are
        // returned as received.
        if (object.has(KEY_ERROR) && !checkError(object) && !checkActual(object)) {
            int[] errors = getErrorsInt(object);

            // Refresh the cached error descriptions before resolving the codes
            long errorsUpdated = ErrorModel.getUpdated(getContext());
            Log.d(TAG, "errorsUpdated: " + errorsUpdated);
            // A request of its own, so the caller's request stays for the next load.
            Request request = new Request(getContext().getString(R.string.server_url) + "/", SimpleResponseTransporter.class);
            request.addParam("action", "getErrors");
            request.addParam("updated", String.valueOf(errorsUpdated));
            try {
                serverAnswer = HttpManager.getInstance(getContext()).executeHttp(request);
            } catch (URISyntaxException | IOException e) {
                e.printStackTrace();
            }
            JSONObject errorsJson = deserializeResponseToJSONObject(serverAnswer);
            Log.d(TAG, "RESPONSE GET_ERRORS JSON: " + errorsJson.toString());
            // A lone not-changed code means the local cache is current, so the codes are resolved
            // from it without updating anything.
            if (checkActual(errorsJson)) {
                object = getErrors(errors);
            } else if (errorsJson.has(KEY_UPDATED)) {
                long updFromServer = 0;

                try {
                    updFromServer = errorsJson.getLong(KEY_UPDATED);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (updFromServer != 0) {
                    JSONArray array = null;
                    Gson gson = new Gson();
                    Type collectionType = new TypeToken<ArrayList<ErrorModel>>() {
                    }.getType();
                    if (errorsJson.has(KEY_LIST)) {
                        try {
                            array = errorsJson.getJSONArray(KEY_LIST);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (array != null) {
                        // Gson maps the list array into ErrorModel objects through the reflected
                        // ArrayList type built above.
                        ArrayList<ErrorModel> errorModels = gson.fromJson(array.toString(), collectionType);
                        // The stamp is saved only when at least one model arrived, so an empty
                        // list leaves it unchanged, while the database update and code resolution
                        // still run.
                        if (errorModels.size() > 0) {
                            ErrorModel.setUpdated(updFromServer);
                        }
                        ErrorModel.updateErrorsInDatabase(getContext(), errorModels);
                        object = getErrors(errors);
                    }
                }
            }
        }
        return object;
    }

    /**
     * Null or unparsable text, including the empty string left by a failed request, becomes an
     * empty JSONObject instead of an exception.
     */
    private JSONObject deserializeResponseToJSONObject(String response) {
        JSONObject object;
        try {
            object = new JSONObject(response);
        } catch (NullPointerException | JSONException e) {
            Log.d(TAG, "DESERIALIZE REQUEST TO JSON OBJECT :::ERROR::: " + e.toString());
            object = new JSONObject();
        }
        return object;
    }

    /**
     * True only for an error array of exactly one element equal to CODE_SUCCESS; a missing array
     * gives zero codes and so false.
     */
    private boolean checkError(JSONObject jsonObject) {
        int[] errorsCodes = getErrorsInt(jsonObject);
        return (errorsCodes != null) && (errorsCodes.length == 1) && (errorsCodes[0] == CODE_SUCCESS);
    }

    /**
     * Same single-element test as checkError, but against CODE_DATA_NOT_CHANGE.
     */
    private boolean checkActual(JSONObject jsonObject) {
        int[] errorsCodes = getErrorsInt(jsonObject);
        return (errorsCodes != null) && (errorsCodes.length == 1) && (errorsCodes[0] == CODE_DATA_NOT_CHANGE);
    }

    /**
     * Returns {"errors_": [...]} from cached models for the given codes; with none found, the first
     * code with the general retry text. The object stays empty when serialization fails.
     */
    private JSONObject getErrors(int[] errors) {
        Gson gson = new Gson();
        ArrayList<ErrorModel> errorModels = ErrorModel.getErrorsFromDatabaseOrRetry(getContext(), errors);
        JSONObject res = new JSONObject();
        Log.d(TAG, "errorModels.size(): " + errorModels.size());
        for (ErrorModel errorModel : errorModels) {
            Log.d(TAG, "errorModel.toString(): " + errorModel.toString());
        }
        if (errorModels.size() != 0) {
            String array = gson.toJson(errorModels);
            try {
                JSONArray jArray = new JSONArray(array);
                res.put(KEY_FAILURE, jArray);
            } catch (JSONException e) {
                e.printStackTrace();
                res = new JSONObject();
            }
        }
        return res;
    }

    /**
     * When the error key is missing or not an array, the empty default array is kept, so the
     * result is a zero-length int array rather than null.
     */
    private int[] getErrorsInt(JSONObject jsonObject) {
        Gson gson = new Gson();
        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray = jsonObject.getJSONArray(KEY_ERROR);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gson.fromJson(jsonArray.toString(), int[].class);
    }

    /**
     * This callback and onReset add only logging to the base loader behaviour.
     */
    @Override
    protected void onAbandon() {
        super.onAbandon();
        Log.d(TAG, "onAbandon: " + request);
    }

    @Override
    protected void onReset() {
        super.onReset();
        Log.d(TAG, "onReset: " + request);
    }

    /**
     * Counts as online only when an active network exists and reports itself connected; having no
     * active network means offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }


}
