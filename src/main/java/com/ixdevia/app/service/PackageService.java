/*
 * IntentService that runs onHandleIntent on its worker thread, one intent at a time: it picks the
 * offer map, asks PackageManager about each package name, and collects the ones it finds. When at
 * least one is installed and a user with an auth token exists, it posts the sendApps call to the
 * main thread.
 */
package com.ixdevia.app.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixdevia.app.application.App;
import com.ixdevia.app.entity.CPObject;
import com.ixdevia.app.entity.CpiList;
import com.ixdevia.app.entity.UserModel;
import com.ixdevia.app.utils.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports the app-install offers whose app is installed on the device: the offers come as the
 * "package" map (package name -> offer) or, without it, from the ones stored by
 * Prefs.setInstalledCpi; the installed packages among them go to the server with sendApps.
 */
public class PackageService extends IntentService {

    public static final String TAG = "PackageService";
    public static final String EXTRA_PACKAGE = "package";

    public PackageService() {
        super(TAG);
    }

    /**
     * Lets subclasses such as InstallPackageService give the worker thread their own name.
     */
    protected PackageService(String name) {
        super(name);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onHandleIntent(Intent intent) {
        Map<String, CPObject> offers = null;
        if (intent != null && intent.hasExtra(EXTRA_PACKAGE)) {
            // The extra must be a HashMap; any other Serializable makes this cast throw.
            offers = (HashMap<String, CPObject>) intent.getSerializableExtra(EXTRA_PACKAGE);
        } else {
            CpiList stored = Prefs.getInstalledCpi(this);
            if (stored != null) {
                offers = stored.getStringCPObjectHashMap();
            }
        }
        // Neither an extra nor stored offers: there is nothing to check.
        if (offers == null) {
            return;
        }

        final ArrayList<String> installed = new ArrayList<>();
        PackageManager packageManager = getPackageManager();
        for (String packageName : offers.keySet()) {
            try {
                // Throws NameNotFoundException when the package is absent, so reaching the next
                // line means it is installed; flags 0 asks for no extra details.
                packageManager.getPackageInfo(packageName, 0);
                installed.add(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed (yet)
            }
        }
        final UserModel user = UserModel.getUserFromDatabase(this);
        // Nothing is sent without an installed offer or an auth token to send it with.
        if (installed.isEmpty() || user == null || user.getAuth() == null) {
            return;
        }
        Log.d(TAG, "installed offers: " + installed);
        // The request helper is used from the main thread, as everywhere else.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ((App) getApplication()).getRequestHelper().sendApps(user.getAuth(), installed);
            }
        });
    }
}
