package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Play services client (sign-in service, not rebuilt). It holds the context and
 * the options of each added API; it needs no connection, so it never fails and an
 * OnConnectionFailedListener is never called.
 */
public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final Map<Api<?>, Object> apiOptions;

    private GoogleApiClient(Context context, Map<Api<?>, Object> apiOptions) {
        this.context = context;
        this.apiOptions = apiOptions;
    }

    public Context getContext() {
        return context;
    }

    /** The options given to addApi for this API, or null when it was not added. */
    @SuppressWarnings("unchecked")
    public <O> O getApiOptions(Api<O> api) {
        return (O) apiOptions.get(api);
    }

    public static final class Builder {

        private final Context context;
        private final Map<Api<?>, Object> apiOptions = new HashMap<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /** The stand-in has no connection to manage for the activity. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apiOptions.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, new HashMap<>(apiOptions));
        }
    }
}
