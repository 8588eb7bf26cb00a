package com.ixdevia.app.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ixdevia.app.R;
import com.ixdevia.app.fragment.FragmentLogin;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

/**
 * Sign-in screen: hosts FragmentLogin, which pushes registration and confirmation itself, and hands
 * the results started on this activity (VK log-in, crop) to those fragments.
 */
public class LoginActivity extends BaseActivitySlidingMenu {

    public static final String TAG = "LoginActivity";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int REQUEST_CROP = 6709;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new FragmentLogin(), "FragmentLogin")
                    .commit();
        }
    }

    /**
     * The push id kept in this activity's preferences (the keys FragmentOptions reads at log-out);
     * "" when none is stored or it was stored by another app version.
     */
    public String getGcmId() {
        SharedPreferences prefs = getSharedPreferences(LoginActivity.class.getSimpleName(), MODE_PRIVATE);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) return "";
        try {
            int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            return prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) == currentVersion ? registrationId : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                FragmentLogin fragmentLogin = (FragmentLogin) getSupportFragmentManager().findFragmentByTag("FragmentLogin");
                if (fragmentLogin != null) fragmentLogin.slogin("vk", res.accessToken);
            }

            @Override
            public void onError(VKError error) {
            }
        });
        if (requestCode == REQUEST_CROP) {
            Fragment fragmentRegistration = getSupportFragmentManager().findFragmentByTag("FragmentRegistration");
            if (fragmentRegistration != null) fragmentRegistration.onActivityResult(requestCode, resultCode, data);
        }
    }
}
