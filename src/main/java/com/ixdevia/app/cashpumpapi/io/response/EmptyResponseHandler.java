package com.ixdevia.app.cashpumpapi.io.response;

import android.content.Context;

/** Reports every response as unsuccessful without parsing it */
public class EmptyResponseHandler extends ResponseHandler {

	@Override
	protected Response handleSuccess(Context context, String response) {
		// Even valid JSON yields a failed result, and no error message is set.
		return new Response(false);
	}

}
