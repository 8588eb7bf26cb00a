package com.ixdevia.app.activity;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.ixdevia.app.application.App;
import com.ixdevia.app.broadcast.InternetReceiver;
import com.ixdevia.app.cashpumpapi.RequestLoader;
import com.ixdevia.app.entity.UserModel;
import com.ixdevia.app.observers.OnInternetStateChangeListener;
import com.ixdevia.app.observers.OnResponseListener;
import com.ixdevia.app.server_api_new.RequestHelper;

import org.json.JSONObject;

/**
 * Base for the screens that host BaseFragment fragments. It applies the language chosen in Prefs,
 * holds the shared RequestHelper and the stored user, and while resumed observes both the helper's
 * responses and the connectivity broadcast.
 */
public abstract class BaseActivitySlidingMenu extends AppCompatActivity implements OnInternetStateChangeListener,
        OnResponseListener, LoaderManager.LoaderCallbacks<JSONObject> {

    protected Toolbar toolbar;
    protected RequestHelper requestHelper;
    protected UserModel userModel;

    private InternetReceiver internetReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        App.applyLanguage(this);
        super.onCreate(savedInstanceState);
        requestHelper = ((App) getApplication()).getRequestHelper();
        getUserModel();
    }

    /**
     * Reads the stored user again on each call, so fragments see what the last response saved. An
     * empty model stands for "no user".
     */
    public UserModel getUserModel() {
        UserModel stored = UserModel.getUserFromDatabase(this);
        userModel = stored != null ? stored : new UserModel();
        return userModel;
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestHelper.removeObserver(this);
        requestHelper.registerObserver(this);
        // A new receiver each time; the first (sticky) connectivity broadcast reports the state.
        internetReceiver = new InternetReceiver();
        internetReceiver.registerObserver(this);
        registerReceiver(internetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        requestHelper.removeObserver(this);
        internetReceiver.removeObserver(this);
        unregisterReceiver(internetReceiver);
        super.onPause();
    }

    @Override
    public void onInternetStateChange(int state) {
    }

    @Override
    public void onGetResponse(RequestHelper.RequestType type, JSONObject response) {
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
        return new RequestLoader(this, args);
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
    }

    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {
    }
}
