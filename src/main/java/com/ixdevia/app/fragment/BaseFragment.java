/*
 * Base screen that gives every subclass the signed-in user, the request helpers, an analytics
 * tracker, connectivity state and an error dialog. onActivityCreated reads the user from the host
 * activity and copies its auth, id and update time into static fields that all instances share.
 * onResume registers the fragment with the app-wide request helper and with a new connectivity
 * receiver; onPause releases the receiver, and onDestroyView removes the helper registration.
 * Replies arrive in onGetResponse, which is empty here for subclasses to override, and showError
 * shows the shared dialog.
 */
package com.ixdevia.app.fragment;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.ixdevia.app.R;
import com.ixdevia.app.activity.BaseActivitySlidingMenu;
import com.ixdevia.app.application.App;
import com.ixdevia.app.broadcast.InternetReceiver;
import com.ixdevia.app.cashpumpapi.IxdeviaRequestHelper;
import com.ixdevia.app.database.UserDatabaseHelper;
import com.ixdevia.app.dialog.DialogMessage;
import com.ixdevia.app.entity.InfoDialogData;
import com.ixdevia.app.entity.UserModel;
import com.ixdevia.app.observers.OnInternetStateChangeListener;
import com.ixdevia.app.observers.OnResponseListener;
import com.ixdevia.app.observers.SubjectInternet;
import com.ixdevia.app.server_api_new.RequestHelper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONObject;

import retrofit.RetrofitError;

public class BaseFragment extends Fragment implements OnInternetStateChangeListener, OnResponseListener {

    private static final String TAG = "BaseFragment";
    private static final int WHAT_SHOW_DIALOG = 0;

    protected Context context;
    /**
     * These static fields are shared by every BaseFragment subclass and are overwritten each time
     * any of them runs onActivityCreated.
     */
    protected static UserModel userModel;
    protected static String auth;
    protected static String me;
    protected static long updated;
    protected UserDatabaseHelper userDatabaseHelper;
    private DialogMessage dialogMessage;
    private InternetReceiver myReceiver;
    private SubjectInternet internetSubject;
    private boolean isAdded = false;
    /**
     * Starts true and changes only in onInternetStateChange.
     */
    protected boolean interntOn = true;

    protected RequestHelper requestHelperRetrofit;
    protected IxdeviaRequestHelper requestHelper;
    protected Tracker tracker;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context is kept, so string and analytics lookups do not hold on to the
        // activity.
        context = getActivity().getApplicationContext();
        // The host activity must be a BaseActivitySlidingMenu, or this cast throws
        // ClassCastException.
        userModel = ((BaseActivitySlidingMenu) getActivity()).getUserModel();
        auth = userModel.getAuth();
        me = userModel.getId();
        updated = userModel.getUpdated();

        requestHelper = new IxdeviaRequestHelper(getActivity());
        // The helper comes from the Application, so one instance serves all screens and this
        // fragment receives it through registration as an observer.
        requestHelperRetrofit = ((App) getActivity().getApplication()).getRequestHelper();

        tracker = GoogleAnalytics.getInstance(context).newTracker("YOUR_TRACKING_ID");
    }

    @Override
    public void onDestroyView() {
        // After the view is destroyed, the shared helper no longer delivers replies to this
        // fragment.
        requestHelperRetrofit.removeObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause does not unregister from the helper, so the fragment removes itself before
        // registering again on each resume.
        requestHelperRetrofit.removeObserver(this);
        requestHelperRetrofit.registerObserver(this);
        // checks internet state
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // A new receiver is made on every resume and unregistered in onPause, so each register has
        // a matching unregister.
        myReceiver = new InternetReceiver();
        getActivity().registerReceiver(myReceiver, intentFilter);

        // The receiver also acts as the subject that reports connectivity changes to this
        // fragment.
        internetSubject = myReceiver;
        internetSubject.registerObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        internetSubject.removeObserver(this);
        getActivity().unregisterReceiver(myReceiver);
    }

    @Override
    public void onGetResponse(RequestHelper.RequestType requestType, JSONObject response) {

    }

    @Override
    public void onInternetStateChange(int state) {
        // State 0 means offline and 1 means online; any other value leaves the flag unchanged.
        switch (state) {
            case 0:
               interntOn = false;
                break;
            case 1:
                interntOn = true;
                break;
            default:
                break;
        }
    }

    protected UserModel getUserModel(Context context) {
        // Reads the host activity's current model rather than the static copy. The context
        // argument is not read.
        return ((BaseActivitySlidingMenu) getActivity()).getUserModel();
    }

    protected void setUserModel(UserModel userModel, Context context) {
        // Only the database row is written; the static userModel, auth, me and updated keep their
        // values until the next onActivityCreated. The finally block closes the helper even if
        // updateUser throws.
        UserDatabaseHelper userDatabaseHelper = new UserDatabaseHelper(context);
        try {
            userDatabaseHelper.open();
            userDatabaseHelper.updateUser(userModel);
        } finally {
            userDatabaseHelper.close();
        }
    }

    /**
     * Shows a failed request in the error dialog: the no-connection text for a network failure,
     * otherwise (also for error null, a reply that is no JSON) the retry text.
     */
    protected void showFailure(RetrofitError error) {
        showError(new InfoDialogData(context.getString(R.string.error), context.getString(error != null
                && error.getKind() == RetrofitError.Kind.NETWORK ? R.string.need_internet_connection : R.string.error_retry),
                android.R.drawable.ic_dialog_info));
    }

    protected void showError(InfoDialogData dialogData) {
        try {
            Log.d(TAG, "showError  in BaseFragment");

            // Title, body and icon are applied before the isAdded check, so they are set even when
            // no new show happens.
            dialogMessage = DialogMessage.getInstanse();
            dialogMessage.setTitle(dialogData.getTitle());
            dialogMessage.setBody(dialogData.getBody());
            dialogMessage.setIcon(dialogData.getIcon());
            dialogMessage.setCancelable(false);

            if (!dialogMessage.isAdded()) {
                if (getActivity() != null) {
                    System.err.println("dialogMessage.isAdded(): " + dialogMessage.isAdded() + ", dialogMessage: " + dialogMessage.hashCode());
                    // showNow commits synchronously and throws IllegalStateException if the
                    // activity's state is already saved; the catch below handles that.
                    dialogMessage.showNow(getActivity().getSupportFragmentManager(), "DialogMessage");
                }
            }
        } catch (IllegalStateException e) {
            if (getActivity() != null) {
                try {
                    // A failed dismiss is ignored, so a second state error cannot escape this
                    // method.
                    dialogMessage.dismiss();
                } catch (IllegalStateException e1) {}
            }
            System.err.print("in show Error, 166 lines");
            e.printStackTrace();
        }
    }

}
