/*
 * Retrofit interface for uploads; with a void return and a Callback the call is asynchronous, and
 * the raw Response is handed to the callback.
 */
package com.ixdevia.app.server_api_new.requests;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PartMap;
import retrofit.mime.TypedFile;

/**
 * Multipart post to the API script: the files first, then the string params. A null files map is
 * skipped.
 */
public interface ApiPostFiles {
    @Multipart
    @POST("/")
    void execute(@PartMap Map<String, TypedFile> files, @PartMap Map<String, String> params,
                 Callback<Response> callback);
}
