/*
 * Runs one server request off the main thread and delivers the parsed JSON to the loader's
 * consumer. Starting or forcing a load first checks connectivity. When offline it delivers an
 * object whose INET_STATE is false. Otherwise it cancels any running ServerTask and runs a new one
 * on the shared thread pool. The task parses the reply, falling back to an empty object. When the
 * reply carries real error codes, the task fetches the error list, may store it, and swaps the
 * result for "errors_" entries built from the stored descriptions, which the static getErrors
 * turns back into ErrorModel objects.
 */
package com.ixdevia.app.cashpumpapi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.Log;

import com.ixdevia.app.R;
import com.ixdevia.app.cashpumpapi.io.request.HttpManager;
import com.ixdevia.app.cashpumpapi.io.request.Request;
import com.ixdevia.app.cashpumpapi.io.response.SimpleResponseTransporter;
import com.ixdevia.app.entity.ErrorModel;
import com.ixdevia.app.utils.Prefs;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestLoader extends Loader<JSONObject> {
	private Request request;
	private static final String TAG = "RequestLoader";
	private ServerTask serverTask;

	public static final String REQUEST = "request";
	public static final String INET_STATE = "inet_state";

	/**
	 * With null args a default request to the server base URL is built. With non-null args lacking
	 * REQUEST the field stays null, and each start only logs an error and delivers nothing.
	 */
	public RequestLoader(Context context, Bundle args) {
		super(context);
		if (args != null) {
			request = args.getParcelable(REQUEST);
		} else {
			request = new Request(
					getContext().getString(R.string.server_url) + "/",
					SimpleResponseTransporter.class);
		}

	}

	@Override
	public void onStartLoading() {
		super.onStartLoading();
		// Consumers tell the offline case apart by the presence of INET_STATE, since no other
		// result sets that key.
		if (!isNetworkAvailable()){
			JSONObject res = new JSONObject();
			try {
				res.put(INET_STATE, false);
				deliverResult(res);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			stopLoading();
			return;
		}
		// A cancelled AsyncTask skips onPostExecute, so only the newest task delivers a result.
		if (serverTask != null) {
			serverTask.cancel(true);
		}
		serverTask = new ServerTask();
		if (request != null) {
			try {
				serverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						request);
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			}
			Log.d(TAG, "onStartLoading: " + request);
		} else {
			Log.e(TAG, "onStartLoading ALERT: NULL REQUEST");
		}
	}

	@Override
	protected void onStopLoading() {
		super.onStopLoading();
		Log.d(TAG, "onStopLoading: " + request);
		// Cancelling here keeps a result from arriving after the loader is stopped.
		if (serverTask != null) {
			serverTask.cancel(true);
		}
	}

	@Override
	protected void onForceLoad() {
		super.onForceLoad();
		if (!isNetworkAvailable()){
			// The same offline result as a start, and no request.
			onStartLoading();
			return;
		}
		if (serverTask != null) {
			serverTask.cancel(true);
		}
		serverTask = new ServerTask();
		if (request != null) {
			try {
				serverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						request);
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			}
			Log.d(TAG, "onStartLoading: " + request);
		} else {
			Log.e(TAG, "onStartLoading ALERT: NULL REQUEST");
		}
	}

	@Override
	protected void onAbandon() {
		super.onAbandon();
		Log.d(TAG, "onAbandon: " + request);
	}

	@Override
	protected void onReset() {
		super.onReset();
	}

	void getResultFromTask(JSONObject result) {
		deliverResult(result);
	}

	/**
	 * "error" holds an array of int codes. The array [0] means success and [27] means the error
	 * descriptions are unchanged.
	 */
	public static final String KEY_ERROR = "error";
	public static final int CODE_SUCCESS = 0;
	public static final int CODE_USER_NOT_FOUND = 23;
	public static final int CODE_DATA_NOT_CHANGE = 27;
	public static final String KEY_FAILURE = "errors_";
	public static final String KEY_UPDATED = "updated";
	public static final String KEY_LIST = "list";

	private class ServerTask extends AsyncTask<Request, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Request... params) {
			// Starting empty means a failed call parses to an empty object, with no "error" key,
			// and is returned as is.
			String response = "";
			try {
				Log.d(TAG, "REQUEST: " + request.toString());
				response = HttpManager.getInstance(getContext()).executeHttp(
						request);
				Log.d(TAG, "RESPONSE: " + response);
			} catch (URISyntaxException | IOException e) {
				e.printStackTrace();
			}
			JSONObject res = deserializeResponseToJSONObject(response);

			if (res.has(KEY_ERROR)) {
				// On a real error, fetch the error descriptions and refresh the local copy if it changed
				if (!checkError(res) && !checkActual(res)){
					// Read now because res is replaced later and these are the codes whose
					// descriptions are wanted.
					int[] errorsCodes = getErrorsInt(res);
					long errorsUpdated = ErrorModel.getUpdated(getContext());
					Log.d(TAG, "errorsUpdated: " + errorsUpdated);
					// A request of its own, so the loader's request stays for the next load.
					Request request = new Request(getContext().getString(R.string.server_url) + "/", SimpleResponseTransporter.class);
					request.addParam("action", "getErrors");
					// Sends "ru" for language 0, "en" for 1, and an empty string otherwise.
					request.addParam("lang", getLangById());
					try {
						response = HttpManager.getInstance(getContext()).executeHttp(request);
					} catch (URISyntaxException | IOException e) {
						e.printStackTrace();
					}
					JSONObject json = deserializeResponseToJSONObject(response);
					Log.d(TAG, "RESPONSE GET_ERRORS JSON: " + json.toString());
					// Code 27 on the getErrors reply means the stored descriptions are still
					// current, so they are used directly.
					if (checkActual(json)){
						res = getErrors(errorsCodes);
					} else if (json.has(KEY_UPDATED)) {
						// Stays 0 when "updated" is not a number, and then the original response
						// is returned unchanged.
						long serverErrorsUpdated = 0;
						try {
							serverErrorsUpdated = json.getLong(KEY_UPDATED);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (serverErrorsUpdated != 0) {
							Gson gson = new Gson();
							Type errorListType = new TypeToken<ArrayList<ErrorModel>>() {}.getType();
							JSONArray jsonListErrors = null;
							if (json.has(KEY_LIST)) {
								try {
									jsonListErrors = json.getJSONArray(KEY_LIST);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							if (jsonListErrors != null) {
								ArrayList<ErrorModel> serverErrorsList = gson.fromJson(jsonListErrors
										.toString(), errorListType);
								// The stamp is saved only for a non-empty list, but the database
								// update runs either way.
								if (serverErrorsList.size() > 0) {
									ErrorModel.setUpdated(serverErrorsUpdated);
								}
								ErrorModel.updateErrorsInDatabase(getContext(), serverErrorsList);
								res = getErrors(errorsCodes);
							}
						}
					}
				}
			}
			return res;
		}

		/**
		 * new JSONObject(null) throws NullPointerException, so null, empty or malformed text all
		 * yield an empty object and never null.
		 */
		private JSONObject deserializeResponseToJSONObject(String response) {
			JSONObject res;
			try {
				res = new JSONObject(response);
			} catch (NullPointerException | JSONException e) {
				Log.d(TAG,
						"DESERIALIZE REQUEST TO JSON OBJECT :::ERROR::: "
								+ e.toString());
				res = new JSONObject();
			}
			return res;
		}

		/**
		 * True only for exactly [0]. For example, [0,23] has two codes and counts as a real error.
		 */
		private boolean checkError(JSONObject json){
			int[] errorsCodes = getErrorsInt(json);
			return errorsCodes != null && errorsCodes.length == 1
					&& errorsCodes[0] == CODE_SUCCESS;
		}

		private boolean checkActual(JSONObject json){
			int[] errorsCodes = getErrorsInt(json);
			return errorsCodes != null && errorsCodes.length == 1
					&& errorsCodes[0] == CODE_DATA_NOT_CHANGE;
		}

		/**
		 * A missing or non-array "error" leaves the empty array, which Gson turns into int[0], so
		 * both checks above return false.
		 */
		private int[] getErrorsInt(JSONObject json){
			Gson gson = new Gson();
			JSONArray jsonArray = new JSONArray();
			try {
				jsonArray = json.getJSONArray(KEY_ERROR);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return gson.fromJson(jsonArray.toString(), int[].class);
		}

		/**
		 * When none of the codes have a stored description, the first one comes back with the
		 * general retry text.
		 */
		private JSONObject getErrors(int[] errorsCodes){
			Gson gson = new Gson();
			ArrayList<ErrorModel> errors = ErrorModel.getErrorsFromDatabaseOrRetry(getContext(), errorsCodes);
			JSONObject res = new JSONObject();
			Log.d(TAG, "errorModels.size(): " + errors.size());
			for (ErrorModel errorModel : errors) {
				Log.d(TAG, "errorModel.toString(): " + errorModel.toString());
			}
			// On success the result is {"errors_": [...]} with each ErrorModel serialised by Gson.
			if (errors.size() != 0) {
				String jsonArrayModels = gson.toJson(errors);
				try {
					JSONArray jsonArray = new JSONArray(jsonArrayModels);
					res.put(KEY_FAILURE, jsonArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				res = new JSONObject();
			}
			return res;
		}


		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// The consumer always receives a non-null object, with empty standing in for no data.
			if (result != null) {
				Log.d(TAG, "RESPONSE IN JSON: " + result.toString());
				deliverResult(result);
			} else {
				deliverResult(new JSONObject());
			}
		}
	}

	/**
	 * Connected means an active network exists and reports isConnected. Reading it needs the
	 * ACCESS_NETWORK_STATE permission.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connMgr = (ConnectivityManager) getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Reads the "errors_" array written by the task. Returns null when the key is absent, for
	 * example on success or offline results, so callers must check for null.
	 */
	public static ArrayList<ErrorModel> getErrors(JSONObject response){
		JSONArray jsonListErrors = null;
		Gson gson = new Gson();
		Type errorListType = new TypeToken<ArrayList<ErrorModel>>() {
		}.getType();
		try {
			jsonListErrors = response.getJSONArray(KEY_FAILURE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonListErrors != null ? gson.fromJson(jsonListErrors.toString(),
				errorListType) : null;
	}

	private String getLangById(){
		String lang = "";
		switch (Prefs.getLanguage(getContext())) {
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
}
