/*
 * Subclass that only gives the IntentService its own name through the protected PackageService
 * constructor; the checking and reporting are inherited unchanged.
 */
package com.ixdevia.app.service;

/**
 * Started by InstallPackageReceiver when a package was added. The broadcast's package is not
 * passed on, so the installed packages are compared with all the stored install offers
 * (Prefs.getInstalledCpi) and the installed ones are reported, as PackageService does.
 */
public class InstallPackageService extends PackageService {

    public static final String TAG = "InstallPackageService";

    public InstallPackageService() {
        super(TAG);
    }
}
