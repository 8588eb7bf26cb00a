package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.Collection;

/**
 * Stand-in for the Facebook LoginManager (sign-in service, not rebuilt). logInWithReadPermissions
 * starts the stand-in FacebookActivity for result from the fragment; the fragment passes the result
 * to its CallbackManager, which calls the registered FacebookCallback: onSuccess with a LoginResult
 * whose token is "fb-" + the stand-in account id (see FacebookActivity), onCancel when the screen
 * was cancelled, onError when it returned no token. A success also sets the current Profile. The
 * stand-in account grants the permissions asked for; it holds no e-mail and no birthday.
 */
public class LoginManager {

    public static final int LOGIN_REQUEST_CODE = 0xface;

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                String token = data != null ? data.getStringExtra(FacebookActivity.EXTRA_ACCESS_TOKEN) : null;
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode != Activity.RESULT_OK || token == null) {
                    callback.onError(new FacebookException("Login returned no access token"));
                } else {
                    String userId = data.getStringExtra(FacebookActivity.EXTRA_USER_ID);
                    // Only the Profile is made current; the SDK's LoginManager also sets the
                    // current AccessToken.
                    Profile.setCurrentProfile(new Profile(userId,
                            data.getStringExtra(FacebookActivity.EXTRA_FIRST_NAME),
                            data.getStringExtra(FacebookActivity.EXTRA_LAST_NAME)));
                    callback.onSuccess(new LoginResult(new AccessToken(token, userId)));
                }
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        // The permissions are ignored, whereas the SDK's login asks for them and LoginResult
        // reports which were granted or declined.
        fragment.startActivityForResult(new Intent(fragment.getActivity(), FacebookActivity.class), LOGIN_REQUEST_CODE);
    }
}
