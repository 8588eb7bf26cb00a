/*
 * Retrofit interface for form posts; each map entry becomes one form field, and the raw Response
 * arrives later in the Callback.
 */
package com.ixdevia.app.server_api_new.requests;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Every action is a form post to the API script; the "action" field routes it.
 */
public interface ApiPostSimple {
    @FormUrlEncoded
    @POST("/")
    void execute(@FieldMap Map<String, String> params, Callback<Response> callback);
}
