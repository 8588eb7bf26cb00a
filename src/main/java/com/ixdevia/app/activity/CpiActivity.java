/*
 * Shows one offer, fetched by the id extra, and walks the user through installing, opening,
 * checking or deleting it. Every server call posts a parameter map through ApiPostSimple.
 * getResponseBody turns each reply into text, deliverResult sorts it into success or error, and
 * onGetResponse handles it by request type; a getCPI reply feeds fillContent, which sets the
 * texts, images and button states. Taps on the action buttons go through onClick, which checks the
 * user's profile, whether the package is on the device or banned, and the offer's flags and status
 * before it picks the next step. A connectivity receiver is registered on each resume and removed
 * on each pause, and error dialogs reach the screen through a Handler.
 */
package com.ixdevia.app.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.application.App;
import com.ixdevia.app.broadcast.InternetReceiver;
import com.ixdevia.app.cashpumpapi.RequestLoader;
import com.ixdevia.app.cashpumpapi.parsers.ObjectCPParcer;
import com.ixdevia.app.database.BanDatabaseHelper;
import com.ixdevia.app.dialog.DialogMessage;
import com.ixdevia.app.dialog.DialogPostReg;
import com.ixdevia.app.entity.CPObject;
import com.ixdevia.app.entity.CategoryModel;
import com.ixdevia.app.entity.CpiList;
import com.ixdevia.app.entity.ErrorModel;
import com.ixdevia.app.entity.GetUserResponseModel;
import com.ixdevia.app.entity.InfoDialogData;
import com.ixdevia.app.entity.UserModel;
import com.ixdevia.app.fragment.dialogs.DialogCPIFragment;
import com.ixdevia.app.fragment.dialogs.DialogCPIManualModFragment;
import com.ixdevia.app.listener.CpiModeringPresenter;
import com.ixdevia.app.observers.OnInternetStateChangeListener;
import com.ixdevia.app.observers.OnResponseListener;
import com.ixdevia.app.observers.SubjectInternet;
import com.ixdevia.app.server_api_new.RequestHelper;
import com.ixdevia.app.server_api_new.requests.ApiPostSimple;
import com.ixdevia.app.service.PackageService;
import com.ixdevia.app.utils.DialogManager;
import com.ixdevia.app.utils.Prefs;
import com.ixdevia.app.view.ProgressView;
import com.ixdevia.app.view.RoundedImageView;
import com.facebook.appevents.AppEventsLogger;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.material.widget.PaperButton;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as scroll callback for the parallax header, connectivity observer, click listener for every
 * tappable view here, response observer registered with the shared RequestHelper, and the
 * presenter handed to the manual-moderation dialog, which can call startManualOffer.
 */
public class CpiActivity extends AppCompatActivity implements ObservableScrollViewCallbacks,
        OnInternetStateChangeListener, View.OnClickListener, OnResponseListener,
        CpiModeringPresenter {

    public final static int RESULT_CHECK = 12322;
    public final static String TAG = "CpiActivity";
    protected RequestHelper requestHelperRetrofit;
    protected Toolbar toolbar;
    protected ActionBar actionBar;
    private PaperButton upperButton;
    private PaperButton lowerButton;
    private PaperButton pbPointExpand;
    private TextView cost;
    private TextView days;
    private RoundedImageView logoView;
    private ImageView image;
    private Button btnInstall;
    private RadioButton rbInstalled;
    private PaperButton expandText;
    private TextView tvDescr;
    private View mOverlayView;
    private ObservableScrollView mScrollView;
    private int mFlexibleSpaceImageHeight;
    private int mActionBarSize;
    /**
     * Offer id sent with getCPI and deleteCP; it is read from the "id" extra and is 0 when that
     * extra is absent.
     */
    private long cpiID;
    private int pageNumber;
    /**
     * Status extra from the launching intent, -1 when absent, handed back unchanged in the result
     * after a delete.
     */
    private int status;
    private View vMore;
    /**
     * Offer currently shown. It starts as an empty CPObject and is replaced by the saved copy in
     * onCreate or by each parsed getCPI reply; most click paths read its package, flags and
     * status.
     */
    private CPObject cpObject;
    private AlertDialog alertDialog;
    private ProgressView progressView;
    private TextView title;
    private TextView descr;
    private Button btnOpen;
    private UserModel userModel;
    private RadioButton rbOpen;
    private TextView tvCategory;
    private ImageView rivCategory;
    private RelativeLayout rlPoint;
    private TextView tvPointDescription;
    /**
     * Offer type from the "mode" extra with 2 folded into 0; it overwrites the offer's type in
     * fillContent, picks the deleteCP type and is forwarded to the check screen.
     */
    private int mode;
    /**
     * Read from the same "id" extra as cpiID, so both hold one value; startCP requests and the
     * check screen use this field.
     */
    private long id;
    protected LinearLayout llCabinet;
    protected LinearLayout llOptions;
    protected LinearLayout llCp;
    protected ImageView ivCabinet;
    protected ImageView ivOptions;
    protected ImageView ivCp;
    private InternetReceiver myReceiver;
    /**
     * Last connectivity value seen, 0 or 1; it is static, so every instance of this activity
     * shares it.
     */
    private static int INTERNET_STATE;
    private SubjectInternet internetSubject;
    /**
     * Message code that HandlerClass reacts to; it ignores any other code.
     */
    private static final int WHAT_SHOW_DIALOG=0;
    private boolean interntOn = true;
    private RestAdapter restAdapter;
    private String link;
    /**
     * Static and reassigned in initAllUtils on each creation, so it points at the handler of the
     * newest instance.
     */
    private static Handler handler;
    private ShowcaseView showcaseView;
    /**
     * Ordinal of the last bottom-menu tab chosen, passed on to selectItem.
     */
    private int bottomMenuPosition = 0;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_cpi);

        // Order matters: views first, then intent extras, the user and network helpers, then the
        // toolbar, because initLoader and fillContent use all three.
        initAllViews();
        initAllUtils();
        initToolbar();


        // Restores the offer from saved state and fills the screen at once when a user is known.
        // Saved state without an offer loads nothing here, and the load in onResume covers that
        // case.
        if (savedInstanceState != null){
            if (savedInstanceState.getParcelable("cpObject") != null){
                cpObject = savedInstanceState.getParcelable("cpObject");

                if (userModel != null && cpObject != null){
                    fillContent(cpObject);
                } else {
                    // Falls back to a fresh load behind the blocking loader when there is no user
                    // or offer to fill from.
                    initLoader();
                    DialogManager.showLoader(this);
                }

            }


        } else {
            // First creation loads the offer. onResume runs next and calls initLoader again, so
            // the offer is also requested on every resume.
            initLoader();
            DialogManager.showLoader(this);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The observer is removed and added again on every resume; onDestroy removes it for good.
        requestHelperRetrofit.removeObserver(this);
        requestHelperRetrofit.registerObserver(this);
        AppEventsLogger.activateApp(this);
        // Paired with unregisterInternetListener in onPause, which needs the receiver and subject
        // set here.
        registerInternetListener();
        // Reloads the offer on each return to the screen, so the buttons reflect the latest server
        // state.
        initLoader();

    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
        unregisterInternetListener();
    }

    /**
     * Binds every view and sets this activity as listener for the two expand buttons, the two
     * large action buttons and the three bottom-menu tabs; btnInstall and btnOpen get their
     * listener later in fillContent, according to offer status.
     */
    public void initAllViews(){

        mOverlayView = findViewById(R.id.overlay);
        mScrollView = (ObservableScrollView) findViewById(R.id.scroll);
        image = (ImageView) findViewById(R.id.header);
        expandText = (PaperButton) findViewById(R.id.pb_more);

        upperButton = (PaperButton) findViewById(R.id.pb_install);
        cost = (TextView) findViewById(R.id.riv_cost);
        days = (TextView) findViewById(R.id.riv_day_count);
        btnInstall = (Button) findViewById(R.id.btn_cpi_install);
        rbInstalled = (RadioButton) findViewById(R.id.rb_install);
        // tvDescr and descr both bind tv_desc, so the two fields point to one TextView.
        tvDescr = (TextView) findViewById(R.id.tv_desc);
        logoView = (RoundedImageView) findViewById(R.id.riv_logo);
        lowerButton = (PaperButton) findViewById(R.id.pb_start);
        vMore = findViewById(R.id.v_more);
        progressView = (ProgressView) findViewById(R.id.prgb_main);
        title = (TextView) findViewById(R.id.tv_title);
        descr = (TextView) findViewById(R.id.tv_desc);
        btnOpen = (Button) findViewById(R.id.btn_cpi_open);
        rbOpen = (RadioButton) findViewById(R.id.rb_open);
        tvCategory = (TextView) findViewById(R.id.tv_category);
        rivCategory = (RoundedImageView) findViewById(R.id.riv_buy);
        // Header image height; onScrollChanged combines it with the action bar size to get the
        // scroll range.
        mFlexibleSpaceImageHeight = getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);
        mActionBarSize = getActionBarSize();

        llCabinet = (LinearLayout) findViewById(R.id.ll_cabinet);
        llOptions = (LinearLayout) findViewById(R.id.ll_options);
        llCp = (LinearLayout) findViewById(R.id.ll_cp);

        ivCabinet = (ImageView) findViewById(R.id.iv_cabinet);
        ivOptions = (ImageView) findViewById(R.id.iv_options);
        ivCp = (ImageView) findViewById(R.id.iv_cp);

        rlPoint = (RelativeLayout) findViewById(R.id.rl_point);
        tvPointDescription = (TextView) findViewById(R.id.tv_point_descr);
        pbPointExpand = (PaperButton) findViewById(R.id.pb_more_point);


        mScrollView.setScrollViewCallbacks(this);
        expandText.setOnClickListener(this);
        lowerButton.setOnClickListener(this);
        upperButton.setOnClickListener(this);
        llCabinet.setOnClickListener(this);
        llOptions.setOnClickListener(this);
        llCp.setOnClickListener(this);
        pbPointExpand.setOnClickListener(this);
    }

    /**
     * Reads the launch extras and fetches the stored user, the RestAdapter and the RequestHelper
     * from the App object. It must run before any request, because every request reads userModel
     * and restAdapter.
     */
    public void initAllUtils(){

        // The default is the field's current value, which is 0 on a new instance.
        cpiID = getIntent().getLongExtra("id",cpiID);

        pageNumber = getIntent().getIntExtra("pageNumber",0);
        status = getIntent().getIntExtra("status",-1);

        cpObject = new CPObject();
        // userModel is read once here; onClick re-reads it, and a getUser reply replaces it.
        userModel = UserModel.getUserFromDatabase(getApplicationContext());
        // Every ApiPostSimple call in this activity is created from this one adapter held by the
        // App object.
        restAdapter = ((App) getApplication()).getRestAdapter();
        mode = getIntent().getIntExtra("mode", mode);
        // Mode 2 is treated as 0 from here on.
        if (mode == 2) mode = 0;
        requestHelperRetrofit = ((App) getApplication()).getRequestHelper();
        id = getIntent().getLongExtra("id", id);
        // Each new instance replaces the static handler with one bound to itself.
        handler = new HandlerClass(this);


    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels, or -1 when the theme does not set
     * it. A fresh TypedValue has data 0, so no extra style is layered over the theme.
     */
    protected int getActionBarSize() {
        TypedValue typedValue = new TypedValue();
        int[] textSizeAttr = new int[] { R.attr.actionBarSize };
        int indexOfAttrTextSize = 0;
        TypedArray a = obtainStyledAttributes(typedValue.data, textSizeAttr);
        int actionBarSize = a.getDimensionPixelSize(indexOfAttrTextSize, -1);
        // The TypedArray must be recycled once read.
        a.recycle();
        return actionBarSize;
    }
    /**
     * Clears the title and subtitle, shows an up arrow, and makes that arrow return RESULT_OK and
     * close the screen, the same result the own-offer warning gives.
     */
    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setSubtitle("");
        }

        actionBar = getSupportActionBar();


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                setResult(RESULT_OK);
                finish();
            }
        });


        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Translate overlay and image
        float flexibleRange = mFlexibleSpaceImageHeight - mActionBarSize;
        // Lowest position the overlay may move to. With a 240 px overlay and a 56 px action bar
        // this is -184, which leaves exactly the action-bar height visible.
        int minOverlayTransitionY = mActionBarSize - mOverlayView.getHeight();
        // The overlay follows the scroll one to one, clamped between that minimum and 0; at
        // scrollY 100 it moves up 100 px.
        ViewHelper.setTranslationY(mOverlayView, ScrollUtils.getFloat(-scrollY, minOverlayTransitionY, 0));
        Log.d(TAG, "mOverlayView setTranslationY = " + ScrollUtils.getFloat(-scrollY, minOverlayTransitionY, 0));
        // The image moves at half speed for a parallax effect. -scrollY / 2 is integer division,
        // so scrollY 101 gives -50.
        ViewHelper.setTranslationY(image, ScrollUtils.getFloat(-scrollY / 2, minOverlayTransitionY, 0));
        Log.d(TAG, "image setTranslationY = " + ScrollUtils.getFloat(-scrollY / 2, minOverlayTransitionY, 0));

        // The overlay fades in across the flexible range, which is header height minus action bar.
        // With a range of 184, scrollY 92 gives alpha 0.5 and anything from 184 up gives 1.
        ViewHelper.setAlpha(mOverlayView, ScrollUtils.getFloat((float) scrollY / flexibleRange, 0, 1));
        Log.d(TAG, "mOverlayView setAlpha = " + ScrollUtils.getFloat((float) scrollY / flexibleRange, 0, 1));

        // The toolbar hides once the header has scrolled through the whole flexible range and
        // comes back below it.
        if (scrollY <flexibleRange){
            toolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
        }
    }



    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    /**
     * Gets 0 for no connection and 1 for a connection, and ignores any other value; alertDialog is
     * shown or dismissed only when it is non-null.
     */
    @Override
    public void onInternetStateChange(int wifiOrMobile) {
        switch (wifiOrMobile) {
            case 0:
                interntOn = false;
                INTERNET_STATE = 0;
                if(alertDialog != null && !alertDialog.isShowing()){
                    alertDialog.show();
                }
                break;
            case 1:
                interntOn = true;
                INTERNET_STATE = 1;
                if (alertDialog != null && alertDialog.isShowing()){
                    alertDialog.dismiss();
                }
                break;
        }
    }

    /**
     * Requests the offer by cpiID with the user's auth and language. The reply goes through
     * deliverResult and ends in onGetResponse as getCPI, which stops the progress view; a network
     * failure only dismisses the blocking loader.
     */
    private void initLoader() {

        progressView.start();

        Map<String, String> params = new HashMap<>(4);
        params.put("action", "getCPI");
        params.put("auth", userModel.getAuth());
        params.put("lang", getLangById());
        params.put("id", String.valueOf(cpiID));
        ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
        post.execute(params, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                String resp = getResponseBody(response);
                deliverResult(RequestHelper.RequestType.getCPI, resp);
            }

            @Override
            public void failure(RetrofitError error) {
                DialogManager.dismissLoader();
            }
        });
    }


    /**
     * Maps the stored language setting to the server's code: 0 gives ru, 1 gives en, and any other
     * value leaves the string empty.
     */
    private String getLangById() {
        String lang = "";
        switch (Prefs.getLanguage(this)){
            case 0:
                lang = "ru";
                break;
            case 1:
                lang = "en";
                break;
        }
        return lang;
    }

    /**
     * Reads the whole body as text and joins lines without separators, which is harmless for JSON.
     * A read error is printed and the text read so far is returned, so the result may be partial
     * or empty; the reader is closed in finally whenever it was opened.
     */
    public String getResponseBody(Response response) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }

    /**
     * Sorts a raw reply into success or error before onGetResponse sees it. No error key, or an
     * error list of exactly [0] or [27], counts as success and passes the reply on unchanged. Any
     * other list triggers a getErrors request for the error catalog, and the codes are then
     * resolved through getErrors. For example, {"error":[5]} leads to a catalog fetch and then an
     * errors_ object for code 5.
     */
    private void deliverResult(final RequestHelper.RequestType type, final String s) {
        // A reply that cannot be parsed becomes an empty object, which has no error key and so
        // reaches onGetResponse as a success.
        JSONObject jsonObject = deserializeResponseToJSONObject(s);
        if (jsonObject.has("error")){
            if (checkError(jsonObject)) {
                onGetResponse(type, jsonObject);
            } else {
                if (checkActual(jsonObject)) {
                    onGetResponse(type, jsonObject);
                } else {
                    // Declared final so the callback below can resolve these codes once the
                    // catalog reply arrives.
                    final int[] errors = getErrorsInt(jsonObject);
                    // Code 23 on its own is only logged; it is still resolved through the catalog
                    // like any other code.
                    if (errors.length == 1 && errors[0] == 23 ){
                        Log.d(TAG, "ERROR 23: " + Arrays.toString(errors) + " type: " + type.name());
                    }
                    // Timestamp of the stored error catalog, sent as updated with the getErrors
                    // request.
                    long updated = ErrorModel.getUpdated(this);
                    Map<String, String> request = new HashMap<>(1);
                    request.put("action", "getErrors");
                    request.put("updated", String.valueOf(updated));
                    ApiPostSimple postSimple = restAdapter.create(ApiPostSimple.class);
                    postSimple.execute(request, new Callback<Response>() {
                        @Override
                        public void success(Response response, Response response2) {
                            String err = getResponseBody(response);
                            JSONObject errorObj = deserializeResponseToJSONObject(err);

                            JSONObject resObj;
                            // A catalog reply of [27] means the stored catalog is used as it
                            // stands: the codes are looked up locally and delivered.
                            if (checkActual(errorObj)){
                                resObj = getErrors(errors);
                                onGetResponse(type, resObj);
                                return;
                            }

                            if (errorObj.has("updated")) {

                                long updated = 0;
                                try {
                                    updated = errorObj.getLong("updated");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // An updated value of 0, whether the server sent it or it is left
                                // after a parse failure, ends here without delivering anything. A
                                // reply with no updated key ends the same way.
                                if (updated == 0) {
                                    return;
                                }

                                JSONArray jArr = null;
                                Gson gson = new Gson();

                                Type collection = new TypeToken<ArrayList<ErrorModel>>() {
                                }.getType();

                                if (errorObj.has("list")) {
                                    try {
                                        jArr = errorObj.getJSONArray("list");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (jArr != null) {
                                    // Gson maps each list entry onto an ErrorModel.
                                    ArrayList<ErrorModel> errorList = gson.fromJson(jArr.toString(), collection);

                                    // The timestamp advances only when the list brought entries;
                                    // an empty list still goes through the database update and
                                    // delivery.
                                    if (errorList.size() > 0) {
                                        ErrorModel.setUpdated(updated);
                                    }

                                    // Codes are resolved after the update, so catalog entries that
                                    // just arrived are found.
                                    ErrorModel.updateErrorsInDatabase(CpiActivity.this, errorList);
                                    resObj = getErrors(errors);
                                    onGetResponse(type, resObj);
                                }
                            } else return;
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // When the catalog fetch fails, the error is not shown and only the
                            // loader is dismissed.
                            DialogManager.dismissLoader();
                        }
                    });
                }
            }
        } else {
            onGetResponse(type, jsonObject);
        }

    }

    /**
     * True only for an error list of exactly [27]; [27, 5] or an empty list give false.
     */
    private boolean checkActual(JSONObject jsonObject) {
        int[] errors = getErrorsInt(jsonObject);

        if (errors == null) return false;

        if (errors.length == 1 && errors[0] == 27) {
            return true;
        }

        return false;
    }

    /**
     * True only for an error list of exactly [0], which deliverResult treats as no error.
     */
    private boolean checkError(JSONObject jsonObject) {
        int[] errors = getErrorsInt(jsonObject);

        if (errors == null) return false;

        if (errors.length == 1 && errors[0] == 0) {
            return true;
        }

        return false;
    }

    /**
     * Reads the error key as an int array through Gson. A missing or non-array key is printed and
     * gives an empty array, so callers see length 0.
     */
    private int[] getErrorsInt(JSONObject jsonObject) {
        Gson gson = new Gson();
        JSONArray jsArr = new JSONArray();
        try {
            jsArr = jsonObject.getJSONArray("error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gson.fromJson(jsArr.toString(), int[].class);
    }

    /**
     * Returns {"errors_": [...]} holding the catalog entries for the given codes. If none are
     * stored, the first code comes back with the general retry text.
     */
    private JSONObject getErrors(int[] errors) {
        Gson gson = new Gson();
        ArrayList<ErrorModel> errorList = ErrorModel.getErrorsFromDatabaseOrRetry(this, errors);
        JSONObject resObj = new JSONObject();
        // An empty lookup gives an object with no errors_ key, which onGetResponse then handles as
        // an ordinary reply of the request type.
        if (errorList.size() != 0) {
            // Gson serialises the ErrorModel entries, and the text is re-read as a JSONArray so it
            // can sit inside the org.json result.
            String errorsJsonStr = gson.toJson(errorList);
            JSONArray jsArrErrors = null;
            try {
                jsArrErrors = new JSONArray(errorsJsonStr);
                resObj.put("errors_", jsArrErrors);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            resObj = new JSONObject();
        }
        return resObj;
    }


    /**
     * Final step for replies built by deliverResult, and also the OnResponseListener callback
     * registered with RequestHelper. An errors_ object becomes at most one dialog; any other reply
     * is dispatched by request type. An offer owned by the current user returns early behind a
     * warning, and every other path ends by dismissing the blocking loader.
     */
    @Override
    public void onGetResponse(final RequestHelper.RequestType type, final JSONObject data) {

        if (data.has("errors_")){
            Log.d(TAG, "onLoadFinished: " + data.toString());
            ArrayList<ErrorModel> errorArray = RequestLoader.getErrors(data);
            // Two or more errors, or none, show no dialog.
            if (errorArray != null && errorArray.size() == 1) {
                InfoDialogData idd = new InfoDialogData(getString(R.string.error),
                        errorArray.get(0).getDescription(), android.R.drawable.ic_dialog_info);
                showError(idd);
            }
        } else {
            // cpObject here is still the one held before this reply is parsed; fillContent repeats
            // the check for the new offer. A match shows a non-cancellable warning whose OK
            // returns RESULT_OK and closes the screen.
            if (cpObject != null && userModel != null){
                if (cpObject.getUsersId() != null && userModel.getId() != null){
                    if (cpObject.getUsersId().equals(userModel.getId())){
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.warning)
                                .setMessage(R.string.alert_your_company)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                }).show();
                        return;

                    }
                }
            }



            switch (type) {
                case getCPI:
                    // Stops the inline progress started in initLoader.
                    progressView.stop();
                    Log.d(TAG, "GetCPI = " + data.toString());
                    // Replaces the held offer; a null parse leaves cpObject null and the screen
                    // unfilled.
                    cpObject = ObjectCPParcer.parseCPIObject(data.toString());
                    if (cpObject!= null){
                        fillContent(cpObject);
                    }

                    // The first_launch extra starts the two-step help overlay after every getCPI
                    // reply.
                    if (getIntent().hasExtra("first_launch")){
                        initHelp();
                    }


                    break;
                case deleteCP:

                    // Hands the deleted offer's id and the launch status back to the caller.
                    Intent resultInt = new Intent();
                    resultInt.putExtra("id", cpObject.getId());
                    resultInt.putExtra("status", status);
                    setResult(RESULT_OK, resultInt);
                    finish();

                    break;

                case banList:

                    // Stores the package names from the apps array as the ban list that
                    // checkIfNotExist reads. A parse error skips the update but the database is
                    // still closed.
                    ArrayList<String> bundles = new ArrayList<>();
                    BanDatabaseHelper banDatabaseHelper = new BanDatabaseHelper(this);
                    try {
                        banDatabaseHelper.open();
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(data.toString());
                            JSONArray jsonArray = jsonObject.getJSONArray("apps");
                            int length = jsonArray.length();
                            for (int i = 0; i < length; i++){
                                bundles.add(jsonArray.getString(i));
                            }
                            banDatabaseHelper.updateBundles(bundles);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } finally {
                        banDatabaseHelper.close();
                    }
                    break;

                case startCP:

                    startCP(data);
                    break;

                case getUser:
                    // Copies the stored auth token onto the converted model when one is stored,
                    // then saves and adopts the model only if it has a token; a null anywhere in
                    // this chain is caught and printed.
                    try {
                        Gson gson = new Gson();
                        GetUserResponseModel gurm = gson.fromJson(data.toString(), GetUserResponseModel.class);
                        UserModel um = gurm.convertToUserModel(this);
                        if (UserModel.getUserFromDatabase(this).getAuth() != null) {
                            um.setAuth(UserModel.getUserFromDatabase(this).getAuth());
                        }
                        if (um.getAuth() != null) {
                            UserModel.updateUserInDatabase(this, um);
                            userModel = um;
                        }

                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }
                    break;

            }
        }
        DialogManager.dismissLoader();

    }
    /**
     * Posts the dialog data to the static handler instead of showing it here; HandlerClass builds
     * the dialog when the message is handled.
     */
    protected void showError(InfoDialogData idd) {
        Message message = handler.obtainMessage(WHAT_SHOW_DIALOG, idd);
        handler.sendMessage(message);
    }

    /**
     * Never returns null: null input or invalid JSON yields an empty object.
     */
    private JSONObject deserializeResponseToJSONObject(String response) {
        JSONObject object;
        try {
            object = new JSONObject(response);
        } catch (NullPointerException | JSONException e) {
            object = new JSONObject();
        }
        return object;
    }

    /**
     * Handles the expand buttons and the three bottom-menu tabs; the default branch handles the
     * action buttons, which are upperButton and lowerButton plus btnInstall and btnOpen once
     * fillContent assigns them.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.pb_more:
                // A limit of 9999 lines effectively removes the line limit, so the full
                // description shows. The fade view and this button are hidden because expanding
                // cannot be undone.
                tvDescr.setMaxLines(9999);
                vMore.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
                break;
            case R.id.pb_more_point:
                // The point text expands but its button stays visible.
                tvPointDescription.setMaxLines(9999);
                break;
            case R.id.ll_cabinet:
                // A tab tap closes this screen and returns the chosen position to the caller with
                // result code 10 (see selectItem).
                bottomMenuPosition = MainActivitySlidingMenu.Position.CABINET.ordinal();
                selectItem(bottomMenuPosition);
                break;
            case R.id.ll_cp:
                bottomMenuPosition = MainActivitySlidingMenu.Position.CPA.ordinal();
                selectItem(bottomMenuPosition);
                break;
            case R.id.ll_options:
                bottomMenuPosition = MainActivitySlidingMenu.Position.OPTIONS.ordinal();
                selectItem(bottomMenuPosition);
                break;

            default:

                // The user is re-read from the database so that profile edits made since launch
                // count. A phone shorter than 9 characters, an empty email or an empty nick opens
                // the post-registration dialog and stops here.
                userModel = UserModel.getUserFromDatabase(this);
                if (userModel.getPhone() == null || userModel.getPhone().length() < 9 ||
                        userModel.getEmail() == null || userModel.getEmail().length() == 0||
                        userModel.getNick().isEmpty()){

                    DialogPostReg dialogPostReg = new DialogPostReg();
                    dialogPostReg.show(getSupportFragmentManager(), "DialogPostReg");

                    return;
                }

                switch (v.getId()){
                    case R.id.pb_more:
                        tvDescr.setMaxLines(9999);
                        vMore.setVisibility(View.GONE);
                        v.setVisibility(View.GONE);
                        break;
                }


                // Package neither installed nor banned: the offer starts through the search dialog
                // when it has a search term, and directly otherwise.
                boolean notExist = checkIfNotExist(cpObject.getPakage());
                if (notExist) {
                    if (cpObject.getSearch() != null && cpObject.getSearch().length() > 0){
                        initDialogCPIFragment(cpObject);
                        initStartFromDialog();

                    } else {
                        initStart();
                    }

                } else {

                        // Package present or banned: the server's installed and opened flags
                        // choose the step. Installed but not opened launches the app when modering
                        // is non-zero and opens the manual-moderation dialog when it is 0. Opened
                        // with modering 0 goes by status: 0 opens the check screen, 1 shows a
                        // notice, anything else deletes. Opened with any other modering goes to
                        // delete.
                        if (cpObject.isWasIntalled() || cpObject.isWasOpen()){
                            if (!cpObject.isWasOpen()) {
                                if (cpObject.getModering() != 0){
                                    startManualOffer();

                                } else {
                                    initDialogCPIManualModFragment(cpObject);
                                }

                            } else if (cpObject.isWasOpen() && cpObject.getModering() == 0){
                                if (cpObject.getStatus() == 0){
                                    selectItem(MainActivitySlidingMenu.Position.CHECK.ordinal());
                                } else if (cpObject.getStatus() == 1){
                                    new AlertDialog.Builder(this)
                                            .setTitle(R.string.warning)
                                            .setMessage(R.string.confirm_alert)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).show();
                                } else {
                                    initDeleting();
                                }
                            } else {
                                initDeleting();
                            }
                        } else {
                            // Neither flag is set although the package is present, so only a
                            // warning is shown.
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.alert_cpi)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }).show();
                        }
                }
                break;



        }

    }

    /**
     * First help step: spotlights the install button and blocks all touches. Both the end button
     * and a touch release hide it and open the second step; the touch listener returns true, so no
     * touch reaches the screen while it shows. A new overlay is built only when none is showing,
     * so reloads do not stack them.
     */
    private void initHelp() {


        ViewTarget target = new ViewTarget(R.id.pb_install, this);
        Button button = new Button(this);
        button.setTextColor(getResources().getColor(android.R.color.white));
        button.setText("NEXT");

        if (showcaseView == null || !showcaseView.isShowing()){
            showcaseView = new ShowcaseView.Builder(this)
                    .setTarget(target)
                    .setContentTitle("Help")
                    .setContentText(R.string.help_offer_first)
                    .replaceEndButton(button)
                    .blockAllTouches()
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showcaseView.hide();
                            initSecondHelp();
                        }
                    })
                    .setStyle(R.style.CustomShowcaseTheme)
                    .build();

            showcaseView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP){
                        showcaseView.hide();
                        initSecondHelp();
                    }

                    return true;
                }
            });



        }
    }

    /**
     * Second help step: spotlights the days counter and closes on a touch outside. It is not
     * stored, so the check in initHelp cannot see it.
     */
    private void initSecondHelp() {
        ViewTarget target = new ViewTarget(R.id.riv_day_count, this);
        Button button = new Button(this);
        button.setTextColor(getResources().getColor(android.R.color.white));
        button.setText("CLOSE");
        new ShowcaseView.Builder(this)
                .setTarget(target)
                .setContentTitle("Help")
                .setContentText(R.string.help_offer_second)
                .replaceEndButton(button)
                .hideOnTouchOutside()
                .setStyle(R.style.CustomShowcaseThemeClose)
                .build();
    }

    /**
     * The check position opens the main screen for a result, with request code 3 and the extras it
     * needs to show the check for this offer. Any other position is handed back to the caller as
     * result code 10 and this screen closes, leaving navigation to the caller.
     */
    private void selectItem(int position) {

        Intent intent = new Intent(this, MainActivitySlidingMenu.class);
        intent.putExtra("position", position);
        if (position == MainActivitySlidingMenu.Position.CHECK.ordinal()){
            // These values are copied from the launching intent, with 0 or -1 as defaults when
            // absent.
            intent.putExtra("created", getIntent().getLongExtra("created", 0));
            intent.putExtra("mode", mode);
            intent.putExtra("id", id);
            intent.putExtra("status", getIntent().getIntExtra("status", -1));
            intent.putExtra("pageNumber", getIntent().getIntExtra("pagenumber", 0));
            intent.putExtra("check", 1);
            startActivityForResult(intent, 3);


        } else {
            setResult(10, intent);
            finish();
        }

    }


    /**
     * Opens the link from a startCP reply in whatever app handles it. When no app handles it, the
     * same link is tried once more and then again with the http scheme prefixed. A missing link
     * key ends without opening anything.
     */
    private void startCP(JSONObject data) {
        String link = "";
        try {
            link = new JSONObject(data.toString()).getString("link");

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));

        } catch (ActivityNotFoundException anfe) {
            // An empty link is not retried.
            if (link.length() > 0) {
                try {

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));

                } catch (ActivityNotFoundException anfe1) {

                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + link)));
                    } catch (ActivityNotFoundException anfe2) {
                        anfe2.printStackTrace();
                    }

                    anfe1.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * userModel must be non-null here; an offer without a user id is taken as not the user's own.
     */
    private void fillContent(CPObject cpObject) {
        Log.d(TAG, " status: " + cpObject.getStatus() + " , mode: " + cpObject.getType());

        // A modering value of 0 shows the point block; any other value leaves its layout
        // visibility unchanged.
        if (cpObject.getModering() == 0){
            rlPoint.setVisibility(View.VISIBLE);
            tvPointDescription.setText(cpObject.getPoint());
        }

        // The mode from the intent replaces whatever type the server sent.
        cpObject.setType(mode);

        // Own offer: a non-cancellable warning closes the screen and nothing else is filled.
        if (cpObject.getUsersId() != null && cpObject.getUsersId().equals(userModel.getId())){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.alert_your_company)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }).show();

        } else {

            if (cpObject.getTitle() != null){
                title.setText(cpObject.getTitle());
            }
            if (cpObject.getDescr() != null){
                descr.setText(cpObject.getDescr());
            }

            // Concatenating with an empty string turns the numbers into text, so setText does not
            // take them as string resource ids.
            days.setText("" + cpObject.getReqdays());
            cost.setText("" + cpObject.getReward());

            if (cpObject.getImage() != null){
                // Image paths are relative to the files_url string; a failed load falls back to a
                // bundled placeholder.
                ImageLoader.getInstance().displayImage(getString(R.string.files_url) + cpObject.getImage() , image, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        image.setImageResource(R.drawable.img_480x400);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }

            // Status sets the button texts and decides which of btnInstall and btnOpen is active
            // (primary colour, with this as listener) or greyed out. -2 disables both large
            // buttons, -1 asks to install, 0 and 1 follow the installed and opened flags, and 2
            // and 3 offer deletion. Any other value leaves the buttons as they are.
            switch (cpObject.getStatus()){
                case -2:
                    lowerButton.setText(getString(R.string.offer_deinstalled));
                    upperButton.setText(getString(R.string.offer_deinstalled));
                    // With the listeners removed, taps on these buttons do nothing; btnInstall and
                    // btnOpen keep whatever state they already had.
                    lowerButton.setOnClickListener(null);
                    upperButton.setOnClickListener(null);

                    break;
                case -1:
                    lowerButton.setText(getString(R.string.install));
                    upperButton.setText(getString(R.string.install));
                    btnInstall.setOnClickListener(this);
                    btnInstall.setBackgroundColor(getResources().getColor(R.color.color_primary));
                    btnOpen.setOnClickListener(null);
                    btnOpen.setBackgroundColor(getResources().getColor(R.color.checkbox_color));
                    break;
                case 0:
                    // Flag order matters here. Neither flag means install, installed only means
                    // open, opened with modering 0 means check, and opened otherwise means delete.
                    if (!cpObject.isWasIntalled() && !cpObject.isWasOpen()){

                        lowerButton.setText(getString(R.string.install));
                        upperButton.setText(getString(R.string.install));
                        btnInstall.setOnClickListener(this);
                        btnInstall.setBackgroundColor(getResources().getColor(R.color.color_primary));
                        btnOpen.setOnClickListener(null);
                        btnOpen.setBackgroundColor(getResources().getColor(R.color.checkbox_color));
                    } else if (!cpObject.isWasOpen()){
                        lowerButton.setText(getString(R.string.open));
                        upperButton.setText(getString(R.string.open));
                        rbInstalled.setChecked(true);
                        btnInstall.setOnClickListener(null);
                        btnInstall.setBackgroundColor(getResources().getColor(R.color.checkbox_color));
                        btnOpen.setOnClickListener(this);
                        btnOpen.setBackgroundColor(getResources().getColor(R.color.color_primary));
                    } else if (cpObject.isWasOpen() && cpObject.getModering() == 0){
                        lowerButton.setText(getString(R.string.offer_check));
                        upperButton.setText(getString(R.string.offer_check));
                        rbInstalled.setChecked(true);
                        btnInstall.setOnClickListener(null);
                        btnInstall.setBackgroundColor(getResources().getColor(R.color.checkbox_color));
                        rbOpen.setChecked(true);
                        btnOpen.setOnClickListener(null);
                        btnOpen.setBackgroundColor(getResources().getColor(R.color.checkbox_color));
                    } else if (cpObject.isWasOpen()){
                        lowerButton.setText(getString(R.string.action_delete));
                        upperButton.setText(getString(R.string.action_delete));
                        rbInstalled.setChecked(true);
                        btnInstall.setOnClickListener(null);
                        btnInstall.setBackgroundColor(getResources().getColor(R.color.checkbox_color));
                        rbOpen.setChecked(true);
                        btnOpen.setOnClickListener(null);
                        btnOpen.setBackgroundColor(getResources().getColor(R.color.checkbox_color));
                    }

                    break;
                case 1:
                    // Unlike status 0, an offer with neither flag set is shown here as ready to
                    // open.
                    if (!cpObject.isWasOpen()){
                        lowerButton.setText(getString(R.string.open));
                        upperButton.setText(getString(R.string.open));
                        rbInstalled.setChecked(true);
                        btnInstall.setOnClickListener(null);
                        btnInstall.setBackgroundColor(getResources().getColor(R.color.checkbox_color));
                        btnOpen.setOnClickListener(this);
                        btnOpen.setBackgroundColor(getResources().getColor(R.color.color_primary));
                    } else if (cpObject.isWasOpen() && cpObject.getModering() == 0){
                        upperButton.setText(getString(R.string.offer_check));
                        lowerButton.setText(getString(R.string.offer_check));
                        rbInstalled.setChecked(true);
                        btnInstall.setOnClickListener(null);
                        btnInstall.setBackgroundColor(getResources().getColor(R.color.checkbox_color));
                        rbOpen.setChecked(true);
                        btnOpen.setOnClickListener(null);
                        btnOpen.setBackgroundColor(getResources().getColor(R.color.checkbox_color));
                    } else if (cpObject.isWasOpen()){
                        lowerButton.setText(getString(R.string.action_delete));
                        upperButton.setText(getString(R.string.action_delete));
                        rbInstalled.setChecked(true);
                        btnInstall.setOnClickListener(null);
                        btnInstall.setBackgroundColor(getResources().getColor(R.color.checkbox_color));
                        rbOpen.setChecked(true);
                        btnOpen.setOnClickListener(null);
                        btnOpen.setBackgroundColor(getResources().getColor(R.color.checkbox_color));
                    }

                    break;

                case 2:
                    rbInstalled.setChecked(true);
                    btnInstall.setOnClickListener(null);
                    btnInstall.setBackgroundColor(getResources().getColor(R.color.checkbox_color));
                    rbOpen.setChecked(true);
                    btnOpen.setOnClickListener(null);
                    btnOpen.setBackgroundColor(getResources().getColor(R.color.checkbox_color));
                    lowerButton.setText(getString(R.string.action_delete));
                    upperButton.setText(getString(R.string.action_delete));
                    break;
                // Only the texts change; the small buttons and radio buttons keep their current
                // state.
                case 3:

                    lowerButton.setText(getString(R.string.action_delete));
                    upperButton.setText(getString(R.string.action_delete));

                    break;

            }


            // Looks up the offer's category by id; if several entries share that id, the last one
            // wins.
            ArrayList<CategoryModel> categoryList = CategoryModel.getCategoryFromDatabase(this);
            for (CategoryModel categoryModel : categoryList){
                if( cpObject.getCategory_id() == categoryModel.getId()){
                    if (categoryModel.getName() != null){
                        tvCategory.setText(categoryModel.getName());
                    }
                    if (categoryModel.getImage() != null){
                        ImageLoader.getInstance().displayImage(getString(R.string.files_url) + categoryModel.getImage(), rivCategory);
                    }
                }
            }



            // The expand button shows only when the description would need more than about two
            // lines (see isTooLarge).
            if (!isTooLarge(descr, cpObject.getDescr())){
                expandText.setVisibility(View.GONE);
            } else {
                expandText.setVisibility(View.VISIBLE);
            }

            if (cpObject.getLogo() != null && cpObject.getLogo().length() > 0){
                ImageLoader.getInstance().displayImage(getString(R.string.files_url) + cpObject.getLogo(), logoView);
            }
        }
    }

    /**
     * Compares the text's one-line width, measured with the view's paint, against twice the screen
     * width minus 20 px. On a 1080 px wide screen the limit is (1080 − 20) × 2 = 2120 px. A null
     * view or text counts as too large.
     */
    private boolean isTooLarge(TextView text, String newText) {
        if (text == null || newText == null) {
            return true;
        }
        float textWidth = text.getPaint().measureText(newText);
        text.measure(0, 0);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        if(textWidth >= (width - 20)*2){
            return true;
        }
        return false;
    }

    /**
     * Asks for confirmation, then sends deleteCP for cpiID. The reply goes through deliverResult,
     * where a clean reply reaches the deleteCP case of onGetResponse and closes the screen with
     * the id and status. Tapping no does nothing.
     */
    private void initDeleting() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.AlertDelete)
                .setMessage(R.string.AlertSureDelete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, String> params = new HashMap<String, String>(4);
                        params.put("action", "deleteCP");
                        params.put("auth", userModel.getAuth());
                        params.put("id", String.valueOf(cpiID));
                        params.put("lang", getLangById());
                        if (mode == 0 || mode == 2) {
                            params.put("type", String.valueOf(0));
                        } else {
                            params.put("type", String.valueOf(1));
                        }

                        ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
                        post.execute(params, new Callback<Response>() {
                            @Override
                            public void success(Response response, Response response2) {
                                String resp = getResponseBody(response);
                                deliverResult(RequestHelper.RequestType.deleteCP, resp);
                                // An error reply goes on to its dialog and the screen stays.
                                if (!isFinishing()) return;

                                Intent intent = new Intent();
                                intent.putExtra("id", cpObject.getId());
                                intent.putExtra("status", status);
                                setResult(RESULT_OK, intent);
                                finish();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                DialogManager.dismissLoader();
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * Makes a new receiver on every call and keeps the same object as the subject, so
     * unregisterInternetListener can detach from both.
     */
    private void registerInternetListener() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        myReceiver = new InternetReceiver();
        registerReceiver(myReceiver, filter);
        internetSubject = myReceiver;
        internetSubject.registerObserver(this);
    }
    /**
     * Must only run after registerInternetListener; unregistering a receiver that was never
     * registered throws IllegalArgumentException.
     */
    private void unregisterInternetListener() {
        internetSubject.removeObserver(this);
        unregisterReceiver(myReceiver);
    }

    @Override
    protected void onDestroy() {
        // Drops the RequestHelper registration made in onResume before the activity goes away.
        requestHelperRetrofit.removeObserver(this);
        super.onDestroy();
    }


    // true when the package is neither installed nor in the ban list
    private boolean checkIfNotExist(String pakage) {
        // First pass: any installed package with the same name means the offer's app is present.
        List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {

            if (packageInfo.packageName.equals(pakage)) {
                Log.d(TAG, " package = " + packageInfo.packageName);
                return false;
            }

        }


        // Second pass: checks the ban list stored by the banList reply; the database is closed
        // even if reading fails.
        ArrayList<String> oldPackages = new ArrayList<>();
        BanDatabaseHelper banDatabaseHelper = new BanDatabaseHelper(this);
        try {
            banDatabaseHelper.open();

            oldPackages.addAll(banDatabaseHelper.getAllBundles());
        } finally {
            banDatabaseHelper.close();
        }

        for(String pack : oldPackages){

            if (pack.equals(pakage)) {
                Log.d(TAG, " oldPackages package = " + pack);
                return false;
            }

        }

        return true;
    }

/**
 * Does the same bookkeeping as initStart: the offer is saved under its package in the stored list
 * and PackageService starts with the whole map. Here, though, the startCP reply is ignored, so no
 * link opens and no loader shows; a network failure only dismisses the loader.
 */
public void initStartFromDialog() {
        CpiList cpiList = Prefs.getInstalledCpi(this);
        if (cpiList == null) cpiList = new CpiList();
        HashMap<String, CPObject> stringCPObjectHashMap = cpiList.getStringCPObjectHashMap();
        if (stringCPObjectHashMap == null) stringCPObjectHashMap = new HashMap<>();

        // The list is keyed by package, so starting the same package again replaces its earlier
        // entry.
        stringCPObjectHashMap.put(cpObject.getPakage(),cpObject);
        cpiList.setStringCPObjectHashMap(stringCPObjectHashMap);
        Log.d(TAG, "initStart stringCPObjectHashMap size = "+stringCPObjectHashMap.size());

        Prefs.setInstalledCpi(this, cpiList);



        Intent serviceIntent = new Intent(this, PackageService.class);
        // The service receives the whole map, not just this offer.
        serviceIntent.putExtra("package", stringCPObjectHashMap);
        startService(serviceIntent);


        Map<String, String> params = new HashMap<>(5);
        params.put("action", "startCP");
        params.put("auth", userModel.getAuth());
        // Uses id, which holds the same extra as cpiID.
        params.put("id", "" + id);
        params.put("type", "0");
        params.put("lang", getLangById());

        ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
        post.execute(params, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {

            }

            @Override
            public void failure(RetrofitError error) {
                DialogManager.dismissLoader();
            }
        });
    }
    /**
     * Records the offer as started, starts PackageService, then sends startCP behind the blocking
     * loader. A clean reply reaches startCP in onGetResponse, which opens the offer's link.
     */
    private void initStart() {
        CpiList cpiList = Prefs.getInstalledCpi(this);
        if (cpiList == null) cpiList = new CpiList();
        HashMap<String, CPObject> stringCPObjectHashMap = cpiList.getStringCPObjectHashMap();
        if (stringCPObjectHashMap == null) stringCPObjectHashMap = new HashMap<>();

        stringCPObjectHashMap.put(cpObject.getPakage(),cpObject);
        cpiList.setStringCPObjectHashMap(stringCPObjectHashMap);
        Log.d(TAG, "initStart stringCPObjectHashMap size = "+stringCPObjectHashMap.size());

        Prefs.setInstalledCpi(this, cpiList);



        Intent serviceIntent = new Intent(this, PackageService.class);
        serviceIntent.putExtra("package", stringCPObjectHashMap);
        startService(serviceIntent);
        DialogManager.showLoader(this);

        Map<String, String> params = new HashMap<>(5);
        params.put("action", "startCP");
        params.put("auth", userModel.getAuth());
        params.put("id", "" + id);
        params.put("type", "0");
        params.put("lang", getLangById());

        ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
        post.execute(params, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                String resp = getResponseBody(response);
                deliverResult(RequestHelper.RequestType.startCP, resp);
                // Dismisses the loader even when deliverResult hands the reply to an error-catalog
                // request and returns before onGetResponse runs.
                DialogManager.dismissLoader();
            }

            @Override
            public void failure(RetrofitError error) {
                DialogManager.dismissLoader();
            }
        });
    }

    /**
     * Opens the offer's app and reports openApp with the offer id; when the package has no launch
     * intent, nothing is opened or sent.
     */
    @Override
    public void startManualOffer() {
        Intent appStartIntent = getPackageManager().getLaunchIntentForPackage(cpObject.getPakage());
        if (null != appStartIntent) {
            startActivity(appStartIntent);
            sendRequest(String.valueOf(cpObject.getId()), userModel);
        }
    }


    /**
     * Sends the openApp report and does not wait on it: the reply is ignored, and a failure only
     * dismisses the loader.
     */
    private void sendRequest(String cpiId, UserModel uModel) {
        Map<String, String> params = new HashMap<>(4);
        params.put("action", "openApp");
        params.put("auth", uModel.getAuth());
        params.put("cpid", cpiId);
        params.put("lang", getLangById());

        ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
        post.execute(params, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {

            }

            @Override
            public void failure(RetrofitError error) {
                DialogManager.dismissLoader();
            }
        });
    }

    /**
     * Each field holds the last dialog shown for its flow; each new call replaces the previous
     * one.
     */
    private DialogCPIFragment dialogCPIFragment;
    private DialogCPIManualModFragment dialogCPIManualModFragment;

    private void initDialogCPIFragment(CPObject cpObject) {
        dialogCPIFragment = new DialogCPIFragment(cpObject);
        dialogCPIFragment.show(getSupportFragmentManager(), "DialogCPIFragment");
    }

    private void initDialogCPIManualModFragment(CPObject cpObject) {
        dialogCPIManualModFragment = new DialogCPIManualModFragment(cpObject, this);
        dialogCPIManualModFragment.show(getSupportFragmentManager(), "DialogCPIManualModFragment");
    }

    /**
     * Shows error dialogs on the main thread, because the handler is built in onCreate with that
     * thread's looper. Any exception while showing is caught and printed, for example showing
     * after the activity state was saved.
     */
    private class HandlerClass extends Handler {
        private final WeakReference<CpiActivity> mTarget;
        private DialogMessage dialogMessage;
        private InfoDialogData infoDialogData;

        public HandlerClass(CpiActivity context){
            mTarget = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case WHAT_SHOW_DIALOG:

                    try {
                        infoDialogData = (InfoDialogData) msg.obj;
                        // Texts are set on the instance from getInstanse, and show is skipped when
                        // that instance is already added.
                        dialogMessage = DialogMessage.getInstanse();
                        dialogMessage.setTitle(infoDialogData.getTitle());
                        dialogMessage.setBody(infoDialogData.getBody());
                        dialogMessage.setIcon(infoDialogData.getIcon());
                        dialogMessage.setCancelable(false);
                        if (!dialogMessage.isAdded()) {
                            dialogMessage.show(getSupportFragmentManager(), "DialogMessage");
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
            }

        }
    }
}
