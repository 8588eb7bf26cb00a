package com.ixdevia.app.cashpumpapi.io.response;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common base class that handles service response. Splits
 * {@link #handleSuccess(Context, String)} and handle response logic.
 */
public abstract class ResponseHandler {

	private static final boolean LOG = false;

	private static final String TAG = "ResponseHandler";

	private Context mContext;

	/**
	 * Handles full server response string. Checks that it is valid JSON and
	 * passes it to the success handler; any failure yields an unsuccessful result.
	 *
	 * @param context
	 *            Service context.
	 * @param response
	 *            Server response JSON string.
	 * @return handled response
	 */
	public Response handleResponse(Context context, String response) {
		// Kept so subclasses can read it through getContext. Each call overwrites it, so it
		// reflects the latest response handled.
		mContext = context;

		Response result;
		try {
			// Parsed only to check it. Text that is not a JSON object throws and goes to the catch
			// below, so handleSuccess only ever sees text that parses.
			new JSONObject(response);
			if (!isErrorOccurred(response)) {
				//все норм. выполняем обработчик параметра
				result = handleSuccess(context, response);
			} else {
				result = new Response(false);
				result.setErrorMessage(getStatusMessage(response));
			}

		} catch (Exception e) {
			// Any exception, including one thrown inside handleSuccess, becomes an unsuccessful
			// Response whose message is the exception's toString.
			e.printStackTrace();
			result = new Response(false);
			result.setErrorMessage(e.toString());
		}

		return result;
	}

	private boolean isErrorOccurred(String response) throws JSONException {
		return false;
	}

	private String getStatusMessage(String response) throws JSONException {
		return "ERROR";
	}

	/**
	 * Get service context that was used to load data
	 *
	 * @return service context that was used to load data from server
	 */
	public final Context getContext() {
		return mContext;
	}

	/**
	 * Overrides for successful response handling.
	 *
	 * @param context
	 *            Service context.
	 * @param response
	 *            Whole JSON response string.
	 * @throws JSONException
	 * @throws IOException
	 */
	protected abstract Response handleSuccess(Context context, String response)
			throws IOException, JSONException;

	/**
	 * Successful response handling with access to request params; returns
	 * null unless overridden.
	 *
	 * @param context
	 *            Service context.
	 * @param response
	 *            Whole JSON response string.
	 * @param rawParams
	 *            Bundle that was sent with outgoing request
	 * @throws JSONException
	 * @throws IOException
	 */
	protected Response handleSuccess(Context context, String response,
                               Bundle rawParams) throws IOException, JSONException {
		// handleResponse calls only the two-argument handleSuccess.
		return null;
	}

	private interface JsonTags {
		String STATUS_CODE = "code";
	}

	private interface ErrorCodes {
		/**
		 * The codes chain to 2, 3 and 4, then jump to 100.
		 */
		static final int ERROR_USERNAME_OR_PASSWORD_INVALID = 2;
		static final int ERROR_EMAIL_NOT_CONFIRM = (ERROR_USERNAME_OR_PASSWORD_INVALID + 1);
		static final int ERROR_PROFILE_NOT_FOUND = (ERROR_EMAIL_NOT_CONFIRM + 1);
		static final int ERROR_UNKNOWN_IDENTITY = 100;

	}

}
