/*
 * Runs one queued HTTP request per intent on the IntentService worker thread and reports progress
 * to the caller through a ResultReceiver taken from the intent. After a connectivity check it
 * sends STATUS_RUNNING and executes the Request through HttpManager. It then parses the raw text
 * with the request's own ResponseHandler and replies with STATUS_OK carrying the parsed Response,
 * or STATUS_ERROR carrying a message. The receiver is kept in a field so that sendResult and
 * sendError, which every reply goes through, can reach it.
 */
package com.ixdevia.app.cashpumpapi;

import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.ixdevia.app.cashpumpapi.io.request.HttpManager;
import com.ixdevia.app.cashpumpapi.io.request.Request;
import com.ixdevia.app.cashpumpapi.io.response.Response;
import com.ixdevia.app.cashpumpapi.io.response.ResponseHandler;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;

public class HelperRequestService extends IntentService {
	
	/**
	 * Intent and result-bundle keys: callers put the Request and the ResultReceiver under the
	 * first and last, and read the Response or the error text from result bundles under the middle
	 * two.
	 */
	public static final String EXTRA_REQUEST = "com.example.ixdevia.service.EXTRA_REQUEST";	
	public static final String EXTRA_RESPONSE = "com.example.ixdevia.service.EXTRA_RESPONSE";
	public static final String EXTRA_RESPONSE_ERROR_MESSAGE = "com.example.ixdevia.service.EXTRA_ERROR";
	public static final String EXTRA_STATUS_RECEIVER = "com.example.ixdevia.service.EXTRA_RECEIVER";
	
	/**
	 * Result codes delivered as the resultCode argument of ResultReceiver.send.
	 */
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_ERROR = 2;
	public static final int STATUS_OK = 3;
	public static final int STATUS_CANCEL = 4;
	
	private static final boolean LOG = false;
	protected static String TAG = "HelperRequestService";
	
	private ResultReceiver mReceiver;
	

	public HelperRequestService() {
		super(TAG);
	}

	public HelperRequestService(String name) {
		super(name);

	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		Log.i(TAG, TAG);

		// Read first so that every later reply, the connectivity error included, can reach the
		// caller; if the extra is absent, sendResult skips all replies.
		mReceiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);
		if (!internetAvailable()) {
			sendError("Connection error");
		} else {
			// send status running
			sendResult(STATUS_RUNNING, null);			
			
			try {
				Request request = intent.getParcelableExtra(EXTRA_REQUEST);

				
				// Only requests with POST parameters are executed; otherwise the error is only
				// logged, and the caller has received STATUS_RUNNING and nothing more.
				if(request.getPostParameters() != null) {
					Bundle postParams = request.getPostParameters();
					// requests carrying an "auth" key are dropped when the token is empty
					if (postParams.containsKey("auth")) {
						String auth = postParams.getString("auth");
						// A null or empty token ends handling without any reply to the receiver.
						if (auth == null || auth.length() == 0) {
							Log.e(TAG, ">>error 23<< AUTH IS ZERO SIZE");
							return;
						}
					}
					
					// Blocks this worker thread until the HTTP exchange finishes; failures surface
					// as the exceptions caught below.
					String rawResponse = HttpManager.getInstance(getApplicationContext()).executeHttp(request);
					
					ResponseHandler responseHandler = request.getResponseHandler();
					
					
					// With no handler, the raw text is dropped and no final status is sent.
					if (responseHandler != null) {
						Response response = responseHandler.handleResponse(this, rawResponse);
						if (response.isSuccessed()) {
							Bundle bundle = new Bundle();
							bundle.putParcelable(EXTRA_RESPONSE, response);
							// send status ok and data
							sendResult(STATUS_OK, bundle);
						} else {
							// send status error
							sendError(response.getErrorMessage());
						}
					}
				} else {
					Log.e(TAG, ">>error 23<< POST PARAMS EMPTY");
				}
			} catch (ClientProtocolException e) {
				sendError(e.getMessage());
				e.printStackTrace();
			} catch (URISyntaxException e) {
				sendError(e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				sendError(e.getMessage());
				e.printStackTrace();
			} catch (Exception e) {
				sendError(e.getMessage());
				e.printStackTrace();
			}
			

		}
	}
	
	/**
	 * Does nothing when the intent carried no receiver.
	 */
	protected void sendResult(int resultCode, Bundle resultData) {
		if (mReceiver != null) {
			mReceiver.send(resultCode, resultData);
		}
	}
	
	/**
	 * Puts the text under EXTRA_RESPONSE_ERROR_MESSAGE and always reports STATUS_ERROR.
	 */
	protected void sendError(String errorMessage) {
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_RESPONSE_ERROR_MESSAGE, errorMessage);
		sendResult(STATUS_ERROR, bundle);

	}

	private boolean internetAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		// Reports no connection when there is no active network, when it is not connected, or when
		// it is roaming.
		return netInfo != null && netInfo.isConnected() && !netInfo.isRoaming();
	}
}
