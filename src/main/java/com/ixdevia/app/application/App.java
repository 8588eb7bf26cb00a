/*
 * Sets up the process and holds the shared network objects. onCreate first applies the stored
 * language. It then builds the RestAdapter and RequestHelper once and starts the image loader and
 * the Facebook and VK SDKs. The getters hand out those same two instances for as long as the
 * process lives. applyLanguage is static, so any Context can reapply the Prefs language, and it
 * runs again on every configuration change.
 */
package com.ixdevia.app.application;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.facebook.FacebookSdk;
import com.ixdevia.app.R;
import com.ixdevia.app.server_api_new.RequestHelper;
import com.ixdevia.app.utils.Prefs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vk.sdk.VKSdk;

import java.util.Locale;

import retrofit.RestAdapter;

/**
 * Holds the one RestAdapter (endpoint: the server_url setting) and the one RequestHelper that every
 * screen registers on and sends through; starts the libraries the screens use and applies the
 * language chosen in Prefs.
 */
public class App extends Application {

    private RestAdapter restAdapter;
    private RequestHelper requestHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before anything reads resources, so the getString call below and the libraries
        // started after it see the chosen language.
        applyLanguage(this);
        restAdapter = new RestAdapter.Builder().setEndpoint(getString(R.string.server_url)).build();
        requestHelper = new RequestHelper(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        FacebookSdk.sdkInitialize(getApplicationContext());
        VKSdk.initialize(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can carry the system locale back into the resources, so the Prefs
        // language is applied again each time.
        applyLanguage(this);
    }

    public RestAdapter getRestAdapter() {
        return restAdapter;
    }

    public RequestHelper getRequestHelper() {
        return requestHelper;
    }

    /**
     * Puts the language stored by Prefs (0 ru, 1 en) into the context's resources.
     */
    public static void applyLanguage(Context context) {
        // Any stored value other than 1 gives Russian.
        Locale locale = new Locale(Prefs.getLanguage(context) == 1 ? "en" : "ru");
        // Also changes the JVM default locale, so String.format and date formatting across the
        // process follow the chosen language.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
