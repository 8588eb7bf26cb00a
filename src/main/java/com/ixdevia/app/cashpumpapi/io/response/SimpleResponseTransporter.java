/*
 * Wraps any response that parses as a JSON object in a successful Response carrying its raw text.
 */
package com.ixdevia.app.cashpumpapi.io.response;

import android.content.Context;

public class SimpleResponseTransporter extends ResponseHandler {

	@Override
	protected Response handleSuccess(Context context, String response) {

		Response result = new Response(true);
		result.setResponse(response);

		return result;
	}
}
