/*
 * Gates app launch on runtime permissions. On API levels above 22 it checks five permissions,
 * requests the missing ones, and opens the main screen only when every requested one is granted;
 * otherwise it closes. Below that level it goes straight to the main screen.
 */
package com.ixdevia.app.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.ArrayList;

public class SplashActivity extends AppCompatActivity {
    public static final String TAG = "SplashActivity";
    private final int SPLASH_REQUEST = 123;
    private ArrayList<String> listPermission;
    private String[] permissions;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runtime permissions exist only above LOLLIPOP_MR1, meaning API 23 and later. Older
        // devices hold them from install.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            getPermission();
        } else {
            startActivity(new Intent(this, MainActivitySlidingMenu.class));
            finish();
        }
    }


    private void getPermission() {
        listPermission = new ArrayList<>();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                listPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                listPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                listPermission.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                listPermission.add(Manifest.permission.GET_ACCOUNTS);
            }
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                listPermission.add(Manifest.permission.READ_CONTACTS);
            }
            // The request code 111222 must match the one checked in onRequestPermissionsResult.
            if (listPermission.size() > 0) {
                permissions = new String[listPermission.size()];
                for (int i = 0; i < listPermission.size(); i++) {
                    permissions[i] = listPermission.get(i);
                }
                requestPermissions(permissions, 111222);
            } else {
                startActivity(new Intent(this, MainActivitySlidingMenu.class));
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Re-checks each requested permission with checkSelfPermission instead of reading
        // grantResults, and any denial finishes the activity. An empty permissions array, as after
        // an interrupted request, leaves isAllGranted true and opens the main screen.
        if (requestCode == 111222) {
            boolean isAllGranted = true;
            for (String per : permissions) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (checkSelfPermission(per) != PackageManager.PERMISSION_GRANTED) {
                        isAllGranted = false;
                        finish();
                    }
                }
            }
            if (isAllGranted) {
                startActivity(new Intent(this, MainActivitySlidingMenu.class));
                finish();
            }
        } else {
            // Other request codes go to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    private void log(String message) {
        Log.i(TAG, message);
    }
}
