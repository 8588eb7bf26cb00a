/*
 * Shows one offer in a screen with a scrolling parallax header, loads the offer from the server,
 * and lets the user start it or delete it. The offer is a CPA when mode is 1 and a CPI otherwise.
 * Each request is posted as a form map through the app's RestAdapter. Its reply body is read into
 * a string and passed to deliverResult, which either forwards it or first refreshes the stored
 * error texts, and it ends in onGetResponse, which switches on the request type. onCreate must run
 * initAllViews, initAllUtils and initToolbar before any load, because loading needs the views,
 * userModel and restAdapter. Between onResume and onPause/onDestroy the activity observes the
 * shared RequestHelper and a connectivity receiver, and it sends error dialogs through a static
 * Handler.
 */
package com.ixdevia.app.activity;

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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.ixdevia.app.entity.ErrorModel;
import com.ixdevia.app.entity.GetUserResponseModel;
import com.ixdevia.app.entity.InfoDialogData;
import com.ixdevia.app.entity.UserModel;
import com.ixdevia.app.fragment.dialogs.DialogCPAFragment;
import com.ixdevia.app.fragment.dialogs.DialogCPAFragmentTestRefferal;
import com.ixdevia.app.fragment.dialogs.DialogCPIFragment;
import com.ixdevia.app.interfaces.DialogCPAView;
import com.ixdevia.app.observers.OnInternetStateChangeListener;
import com.ixdevia.app.observers.OnResponseListener;
import com.ixdevia.app.observers.SubjectInternet;
import com.ixdevia.app.server_api_new.RequestHelper;
import com.ixdevia.app.server_api_new.requests.ApiPostSimple;
import com.ixdevia.app.utils.ApiUtils;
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

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReferralCpaActivity extends AppCompatActivity implements ObservableScrollViewCallbacks,
        OnInternetStateChangeListener, View.OnClickListener, OnResponseListener, DialogCPAView {

    public static final String TAG = "ReferralCpaActivity";
    /**
     * Message code that HandlerClass turns into an error dialog; in this class showError is its
     * only sender.
     */
    private static final int WHAT_SHOW_DIALOG = 0;
    /**
     * Static, so it keeps the last connectivity value (0 or 1) seen by any instance; only
     * onInternetStateChange writes it.
     */
    private static int INTERNET_STATE;
    /**
     * Static and replaced by each onCreate through initAllUtils, so showError always posts to the
     * handler of the most recently created instance.
     */
    private static Handler messageHandler;
    private View mOverlayView;
    private ObservableScrollView mScrollView;
    /**
     * Header height in pixels from the flexible_space_image_height dimension; together with
     * mActionBarSize it sets the scroll range in onScrollChanged.
     */
    private int mFlexibleSpaceImageHeight;
    private int mActionBarSize;

    private TextView title, descr;
    private TextView tvCategory, cost, days, tvDescr, tvPointDescription;
    private ImageView rivCategory;
    /**
     * cpaID and id are both read from the "id" extra in initAllUtils, so they hold the same value;
     * loads and deletes send cpaID, and startCPA sends id.
     */
    private long cpaID;
    /**
     * Status passed in by the caller and returned unchanged in the delete result; the button
     * labels use the offer's own status instead.
     */
    private int status;
    protected RequestHelper requestHelperRetrofit;
    private InternetReceiver myReceiver;
    private SubjectInternet internetSubject;
    private DialogCPIFragment dialogCPIFragment;
    private DialogCPAFragmentTestRefferal dialogCPAFragmentTestRefferal;
    private DialogCPAFragment dialogCPAFragment;
    private boolean interntOn = true;
    private AlertDialog alertDialog;
    /**
     * 1 selects the getCPA request and parser, and any other value selects CPI; it is also sent as
     * "type" on start and delete and stored on the offer by fillContent.
     */
    private int mode;
    private long id;
    private PaperButton pbPointExpand;

    private ProgressView progressView;
    protected ImageView ivCabinet;
    protected ImageView ivOptions;
    protected ImageView ivCp;
    protected LinearLayout llCabinet;
    protected LinearLayout llOptions;
    protected LinearLayout llCp;
    private PaperButton upperButton;
    private PaperButton lowerButton;
    private RoundedImageView logoView;
    private PaperButton expandText;


    private PaperButton pButtonDelete;
    private View vMore;

    /**
     * Ordinal of the MainActivitySlidingMenu.Position picked from the bottom bar.
     */
    private int bottomMenuPosition = 0;

    protected Toolbar toolbar;
    protected ActionBar actionBar;
    private RestAdapter restAdapter;
    private ShowcaseView showcaseView;
    private ImageView image;
    private UserModel userModel;
    /**
     * Starts as a new CPObject from initAllUtils and is replaced by each parsed getCPA or getCPI
     * reply.
     */
    private CPObject cpObject;
    private int pageNumber;
    private LinearLayout llCheck;
    private String link;


    /**
     * The order matters: views first, then intent extras, user, RestAdapter and handler, then the
     * toolbar, since initLoader and fillContent use all of them. With a saved "cpObject" and a
     * non-null userModel the offer is redrawn without a request. When the saved state lacks that
     * object nothing is loaded here, and the initLoader call in onResume covers that case.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_cpa);
        initAllViews();
        initAllUtils();
        initToolbar();

        if (savedInstanceState != null) {
            if (savedInstanceState.getParcelable("cpObject") != null) {
                cpObject = savedInstanceState.getParcelable("cpObject");

                if (userModel != null && cpObject != null) {
                    fillContent(cpObject);
                } else {
                    initLoader();
                    // The shared loader dialog is shown after the request is queued;
                    // DialogManager.dismissLoader closes it at the end of onGetResponse or in a
                    // failure callback.
                    DialogManager.showLoader(ReferralCpaActivity.this);
                }
            }
        } else {
            initLoader();
            DialogManager.showLoader(ReferralCpaActivity.this);
        }
    }

    /**
     * Removing before registering keeps the activity from being added twice to the shared
     * RequestHelper across resumes. Each resume also registers a fresh connectivity receiver,
     * which onPause unregisters, and starts a new load, so the offer is fetched again every time
     * the screen comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        requestHelperRetrofit.removeObserver(this);
        requestHelperRetrofit.registerObserver(this);
        AppEventsLogger.activateApp(ReferralCpaActivity.this);
        registerInternetListener();
        initLoader();

        Handler handler = new Handler();
        log("showHelp: " + Prefs.getShowHelp(this));
        // The help tour runs once: after a one-second delay it shows and then clears the show-help
        // preference, so later resumes skip it.
        if (Prefs.getShowHelp(this)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initHelp();
                    Prefs.setShowHelp(ReferralCpaActivity.this, false);
                }
            }, 1000);
        }

    }

    private void log(String s) {
        Log.i(TAG, s);
    }


    /**
     * First step of the tour, pointing at the install button. A new tour is built only when none
     * exists or the current one is hidden, so repeated calls don't stack overlays. Its end button
     * hides it and opens initSecondHelp.
     */
    private void initHelp() {
        ViewTarget target = new ViewTarget(R.id.pb_install, this);

        Button button = new Button(this);
        button.setTextColor(getResources().getColor(android.R.color.white));
        button.setText("NEXT");

        if (showcaseView == null || !showcaseView.isShowing())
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

    }


    /**
     * Second step, pointing at the day-count text. Unlike the first step it does not block
     * touches, and it closes when the user taps outside it.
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
     * Undoes the logger activation and the connectivity registration made in onResume, so each
     * resume/pause pair registers exactly one receiver.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(ReferralCpaActivity.this);
        unregisterInternetListener();
    }

    protected void initBottomBar() {

    }

    /**
     * Binds every view field. Clicks from the expand buttons, the start buttons, the check button
     * and the bottom-bar items go to onClick, and scroll events go to onScrollChanged. Must run
     * before any load, since fillContent and the progress view use these fields.
     */
    public void initAllViews() {

        mOverlayView = findViewById(R.id.overlay);
        mScrollView = (ObservableScrollView) findViewById(R.id.scroll);

        image = (ImageView) findViewById(R.id.header);
        expandText = (PaperButton) findViewById(R.id.pb_more);

        upperButton = (PaperButton) findViewById(R.id.pb_install);

        cost = (TextView) findViewById(R.id.riv_cost);
        days = (TextView) findViewById(R.id.riv_day_count);
        // tvDescr and descr are looked up by the same id, so both fields name one TextView and
        // text set through either one shows there.
        tvDescr = (TextView) findViewById(R.id.tv_desc);
        logoView = (RoundedImageView) findViewById(R.id.riv_logo);

        lowerButton = (PaperButton) findViewById(R.id.pb_start);

        vMore = findViewById(R.id.v_more);

        progressView = (ProgressView) findViewById(R.id.prgb_main);
        title = (TextView) findViewById(R.id.tv_title);
        descr = (TextView) findViewById(R.id.tv_desc);
        tvCategory = (TextView) findViewById(R.id.tv_category);
        rivCategory = (RoundedImageView) findViewById(R.id.riv_buy);

        // Both sizes are in pixels, and onScrollChanged needs them to be read before the first
        // scroll event.
        mFlexibleSpaceImageHeight = getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);
        mActionBarSize = getActionBarSize();
        tvPointDescription = (TextView) findViewById(R.id.tv_point_descr);
        pbPointExpand = (PaperButton) findViewById(R.id.pb_more_point);
        llCheck = (LinearLayout) findViewById(R.id.ll_check_button);

        pButtonDelete = (PaperButton) findViewById(R.id.pb_check);

        llCabinet = (LinearLayout) findViewById(R.id.ll_cabinet);
        llOptions = (LinearLayout) findViewById(R.id.ll_options);
        llCp = (LinearLayout) findViewById(R.id.ll_cp);
        ivCabinet = (ImageView) findViewById(R.id.iv_cabinet);
        ivOptions = (ImageView) findViewById(R.id.iv_options);
        ivCp = (ImageView) findViewById(R.id.iv_cp);


        pbPointExpand.setOnClickListener(this);
        mScrollView.setScrollViewCallbacks(this);
        expandText.setOnClickListener(this);
        lowerButton.setOnClickListener(this);
        upperButton.setOnClickListener(this);
        pButtonDelete.setOnClickListener(this);
        llCabinet.setOnClickListener(this);
        llOptions.setOnClickListener(this);
        llCp.setOnClickListener(this);

    }


    //INITIALIZE ALL TOOLS
    public void initAllUtils() {

        // When an extra is absent it falls back to the field's current value, which is zero on a
        // new instance; status falls back to -1 and pageNumber to 0.
        cpaID = getIntent().getLongExtra("id", cpaID);
        pageNumber = getIntent().getIntExtra("pageNumber", 0);
        status = getIntent().getIntExtra("status", -1);

        cpObject = new CPObject();
        // userModel must come back non-null here, because initLoader, startCPA and the delete
        // request read its auth token without a check.
        userModel = UserModel.getUserFromDatabase(getApplicationContext());
        restAdapter = ((App) getApplication()).getRestAdapter();

        mode = getIntent().getIntExtra("mode", mode);

        requestHelperRetrofit = ((App) getApplication()).getRequestHelper();

        id = getIntent().getLongExtra("id", id);
        // Created on the thread running onCreate, so error dialogs posted through showError are
        // shown on the main looper.
        messageHandler = new HandlerClass(this);
    }

    /**
     * Resolves the actionBarSize theme attribute to pixels, and gives -1 when it can't be read as
     * a dimension. The TypedArray is recycled before returning.
     */
    protected int getActionBarSize() {
        TypedValue typedValue = new TypedValue();
        int[] textSizeAttr = new int[]{R.attr.actionBarSize};
        int indexOfAttrTextSize = 0;
        TypedArray a = obtainStyledAttributes(typedValue.data, textSizeAttr);
        int actionBarSize = a.getDimensionPixelSize(indexOfAttrTextSize, -1);
        a.recycle();
        return actionBarSize;
    }

    /**
     * Clears the title and subtitle so only the header shows, and makes the navigation icon close
     * the screen with RESULT_OK and no data.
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
            public void onClick(View view) {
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

    /**
     * Parallax header: the overlay moves up one pixel per scrolled pixel and the image moves half
     * as fast, both clamped between minOverlayTransitionY and 0, while the overlay alpha rises
     * from 0 to 1 over flexibleRange. For a 240 px header, a 56 px bar and a 240 px overlay,
     * flexibleRange is 184 and the floor is -184. At scrollY 92 the overlay sits at -92, the image
     * at -46 and alpha is 0.5. From scrollY 184 up the toolbar is hidden.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

        float flexibleRange = mFlexibleSpaceImageHeight - mActionBarSize;
        int minOverlayTransitionY = mActionBarSize - mOverlayView.getHeight();
        ViewHelper.setTranslationY(mOverlayView, ScrollUtils.getFloat(-scrollY, minOverlayTransitionY, 0));
        Log.d(TAG, "mOverlayView setTranslationY = " + ScrollUtils.getFloat(-scrollY, minOverlayTransitionY, 0));
        // -scrollY / 2 is integer division, so odd values are truncated toward zero before
        // clamping: scrollY 93 gives -46.
        ViewHelper.setTranslationY(image, ScrollUtils.getFloat(-scrollY / 2, minOverlayTransitionY, 0));
        Log.d(TAG, "image setTranslationY = " + ScrollUtils.getFloat(-scrollY / 2, minOverlayTransitionY, 0));
        ViewHelper.setAlpha(mOverlayView, ScrollUtils.getFloat((float) scrollY / flexibleRange, 0, 1));
        Log.d(TAG, "mOverlayView setAlpha = " + ScrollUtils.getFloat((float) scrollY / flexibleRange, 0, 1));

        if (scrollY < flexibleRange) {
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
     * Called by InternetReceiver through the observer registered in onResume. 0 marks the
     * connection off and shows alertDialog if one is set and hidden. 1 marks it on and dismisses
     * that dialog. Other values are ignored.
     */
    @Override
    public void onInternetStateChange(int wifiOrMobile) {
        switch (wifiOrMobile) {
            case 0:
                interntOn = false;
                INTERNET_STATE = 0;
                if (alertDialog != null && !alertDialog.isShowing()) {
                    alertDialog.show();
                }
                break;
            case 1:
                interntOn = true;
                INTERNET_STATE = 1;
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Starts the progress view and posts getCPA or getCPI for cpaID, chosen by mode. The reply
     * goes through deliverResult with the matching request type, so onGetResponse picks the right
     * parser. A transport failure only dismisses the loader dialog.
     */
    private void initLoader() {
        progressView.start();

        Map<String, String> params = new HashMap<String, String>();
        if (mode == 1) {
            params.put("action", "getCPA");
        } else {
            params.put("action", "getCPI");
        }
        // Needs userModel to be set; a null user fails here before any request is sent.
        params.put("auth", userModel.getAuth());
        params.put("lang", getLangById());
        params.put("id", String.valueOf(cpaID));
        ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
        post.execute(params, new retrofit.Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                String resp = getResponseBody(response);
                if (mode == 1) {
                    deliverResult(RequestHelper.RequestType.getCPA, resp);
                } else {
                    deliverResult(RequestHelper.RequestType.getCPI, resp);
                }

            }

            @Override
            public void failure(RetrofitError retrofitError) {
                DialogManager.dismissLoader();
            }
        });

    }


    /**
     * Maps the language preference to the code sent to the server: 0 gives ru and 1 gives en; any
     * other value leaves lang as it was initialised.
     */
    private String getLangById() {
        String lang = "";
        switch (Prefs.getLanguage(ReferralCpaActivity.this)) {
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
     * Reads the whole body line by line and joins the lines with no separator, so newlines between
     * JSON tokens are dropped without changing the parse. An IOException is printed and whatever
     * was read so far is returned. The reader is closed in every case.
     */
    public String getResponseBody(Response response) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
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


    // Validate the response and check for errors
    private void deliverResult(final RequestHelper.RequestType type, String result) {
        // There are three outcomes. A reply with no "error" key, or with a lone code 0 or 27, is
        // forwarded to onGetResponse as a normal reply. Any other codes trigger a getErrors
        // request that carries the last stored updated stamp, and only after that reply are the
        // codes turned into an "errors_" object for onGetResponse. Example: error [5] leads to the
        // getErrors request, and then getErrors(new int[]{5}) builds the dialog text.
        JSONObject responseObject = ApiUtils.deserializeResponseToJSONObject(result);

        if (responseObject.has("error")) {
            if (checkError(responseObject)) { //ERROR 0
                onGetResponse(type, responseObject);
            } else if (checkActual(responseObject)) { //ERROR 27
                onGetResponse(type, responseObject);
            } else {
                // Captured as final so the getErrors callback below can look up the same codes.
                final int[] errors = getErrorsInt(responseObject);
                // A lone code 23 is only logged with the request type; it still takes the
                // getErrors path.
                if (errors.length == 1 && errors[0] == 23) {
                    Log.d(TAG, "ERROR 23: " + Arrays.toString(errors) + " type: " + type.name());
                }
                long updated = ErrorModel.getUpdated(this);
                Map<String, String> params = new HashMap<String, String>(1);
                params.put("action", "getErrors");
                params.put("updated", String.valueOf(updated));
                ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
                post.execute(params, new retrofit.Callback<Response>() {
                    @Override
                    public void success(Response s, Response response) {
                        String result = getResponseBody(s);
                        JSONObject obj = ApiUtils.deserializeResponseToJSONObject(result);
                        if (checkActual(obj)) { // если 27 ошибка сразу вытаскиваем ошибки

                            JSONObject errObj = getErrors(errors); // все ошибки
                            onGetResponse(type, errObj);  //get errors from database
                        } else if (obj.has("updated")) {
                            // проверяем наличие updated в ответе
                            long updatedNew = 0;
                            try {
                                updatedNew = obj.getLong("updated");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (updatedNew != 0) {
                                // проверяем что такой updated не равен 0
                                // если не 0 то читаем новые ошибки
                                JSONArray jsonArray = null;
                                Gson gson = new Gson();
                                Type collectionType = new TypeToken<ArrayList<ErrorModel>>() {
                                }.getType();
                                // On this branch only a reply with a non-zero updated stamp and a
                                // "list" array reaches onGetResponse. When updated is zero or
                                // missing, or the list is absent, nothing is delivered from this
                                // callback.
                                if (obj.has("list")) {
                                    try {
                                        jsonArray = obj.getJSONArray("list");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (jsonArray != null) {
                                    // The new stamp is saved only when the list is non-empty, but
                                    // the database update runs either way before the codes are
                                    // looked up.
                                    ArrayList<ErrorModel> errorModels = gson.fromJson(jsonArray.toString(), collectionType);
                                    if (errorModels.size() > 0) {
                                        ErrorModel.setUpdated(updatedNew);
                                    }
                                    ErrorModel.updateErrorsInDatabase(ReferralCpaActivity.this, errorModels);
                                    JSONObject errObj = getErrors(errors); // все ошибки
                                    onGetResponse(type, errObj);
                                }

                            }

                        }
                        return;
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // A failed getErrors request ends the flow with the loader dismissed and
                        // no dialog shown.
                        DialogManager.dismissLoader();
                    }
                });
            }
        } else {
            onGetResponse(type, responseObject);
        }

    }

    /**
     * True only when the "error" array holds exactly one code and that code is 27; an empty array
     * gives false.
     */
    private boolean checkActual(JSONObject responseObject) {
        int[] errorsCodes = getErrorsInt(responseObject);
        if (errorsCodes != null && errorsCodes.length == 1 && errorsCodes[0] == 27) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The same test as checkActual, but for a lone code 0; an array such as [0, 27] passes neither
     * test.
     */
    private boolean checkError(JSONObject responseObject) {
        int[] errorsCodes = getErrorsInt(responseObject);
        if (errorsCodes != null && errorsCodes.length == 1 && errorsCodes[0] == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads "error" as an int array through Gson. When the key is missing or is not an array, the
     * exception is printed and the empty JSONArray is kept, so the result has zero length instead
     * of being null.
     */
    private int[] getErrorsInt(JSONObject responseObject) {
        Gson gson = new Gson();
        JSONArray errorsJSON = new JSONArray();
        try {
            errorsJSON = responseObject.getJSONArray("error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gson.fromJson(errorsJSON.toString(), int[].class);
    }

    /**
     * Wraps the stored models for these codes under "errors_", the key onGetResponse checks for.
     * With no matching models the first code comes back with the general retry text.
     */
    private JSONObject getErrors(int[] error) {
        Gson gson = new Gson();
        ArrayList<ErrorModel> errorModels = ErrorModel.getErrorsFromDatabaseOrRetry(this, error);
        JSONObject object = new JSONObject();
        if (errorModels.size() != 0) {
            // The models go through Gson to a string and back into org.json so they can sit inside
            // a JSONObject.
            String errorsJsonStr = gson.toJson(errorModels);
            JSONArray jArray;
            try {
                jArray = new JSONArray(errorsJsonStr);
                object.put("errors_", jArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    /**
     * The single sink for every reply, whether it comes from deliverResult here or from the shared
     * RequestHelper this activity observes. An "errors_" object yields a dialog only when it holds
     * exactly one error; two or more show nothing. Otherwise the request type decides the work.
     * The loader dialog is dismissed at the end, except on the own-offer branch, which returns
     * early.
     */
    @Override
    public void onGetResponse(RequestHelper.RequestType type, JSONObject response) {
        if (response.has("errors_")) {
            Log.d(TAG, "onLoadFinished: " + response.toString());
            final ArrayList<ErrorModel> errors = RequestLoader.getErrors(response);
            if (errors != null && errors.size() == 1) {
                final InfoDialogData dialogData = new InfoDialogData(getString(R.string.error), errors.get(0).getDescription(), android.R.drawable.ic_dialog_info);
                showError(dialogData);
            }

        } else {

            // This test reads the cpObject held before the reply is parsed, so it acts on the
            // offer from an earlier load; on a first load that is the object created in
            // initAllUtils. A freshly parsed offer is tested again in fillContent. The test runs
            // for every request type, deletes and starts included.
            if (cpObject != null && userModel != null &&
                    cpObject.getUsersId() != null && userModel.getId() != null &&
                    cpObject.getUsersId().equals(userModel.getId())) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.alert_your_company)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        })
                        .show();
                return;
            } else {
                switch (type) {
                    case getCPA:
                        progressView.stop();
                        // Parsing works on the string form of the reply, and fillContent runs only
                        // on a non-null result.
                        cpObject = ObjectCPParcer.parseCPAObject(response.toString());
                        if (cpObject != null) {
                            fillContent(cpObject);
                        }

                        break;
                    case getCPI:
                        progressView.stop();
                        cpObject = ObjectCPParcer.parseCPIObject(response.toString());
                        if (cpObject != null) {
                            fillContent(cpObject);
                        }

                        break;
                    case deleteCP:
                        // Ends the screen with RESULT_OK, carrying the offer id and the status
                        // received in the intent.
                        Intent intent = new Intent();
                        intent.putExtra("id", cpObject.getId());
                        intent.putExtra("status", status);
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    case banList:
                        // Collects every string of the "apps" array and hands the full list to
                        // updateBundles. The database is closed in finally even when the JSON
                        // lacks that array, and in that case no update is made.
                        final ArrayList<String> freshPakages = new ArrayList<>();
                        BanDatabaseHelper banDatabaseHelper = new BanDatabaseHelper(this);
                        try {
                            banDatabaseHelper.open();
                            JSONObject jsonObject = null;
                            JSONArray jsonArray = null;

                            try {
                                jsonObject = new JSONObject(response.toString());
                                jsonArray = jsonObject.getJSONArray("apps");
                                int size = jsonArray.length();
                                for (int i = 0; i < size; i++) {
                                    freshPakages.add(jsonArray.getString(i));
                                }
                                banDatabaseHelper.updateBundles(freshPakages);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } finally {
                            banDatabaseHelper.close();
                        }
                        break;
                    case startCP:
                        startCP(response);

                        break;
                    case getUser:
                        try {
                            // The stored auth token wins over the one in the reply, and the user
                            // is saved and adopted only when some token is present. A
                            // NullPointerException anywhere in the conversion is printed and the
                            // current userModel is kept.
                            Gson gson = new Gson();
                            GetUserResponseModel getUserResponseModel = gson.fromJson(response.toString(), GetUserResponseModel.class);
                            UserModel user = getUserResponseModel.convertToUserModel(this);
                            if (UserModel.getUserFromDatabase(this).getAuth() != null) {
                                user.setAuth(UserModel.getUserFromDatabase(this).getAuth());
                            }
                            if (user.getAuth() != null) {
                                UserModel.updateUserInDatabase(this, user);
                                userModel = user;
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();

                        }
                        break;
                }
            }

        }

        DialogManager.dismissLoader();

    }

    /**
     * Posts the dialog data to the static handler instead of showing it directly, so a dialog
     * requested from a network callback is shown from the handler's looper.
     */
    protected void showError(InfoDialogData infoDialogData) {
        final Message message = messageHandler.obtainMessage(WHAT_SHOW_DIALOG, infoDialogData);
        messageHandler.sendMessage(message);
    }


    private void startCP(JSONObject response) {
        String link = "";
        try {
            link = new JSONObject(response.toString()).getString("link");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(intent);
            finish();
        } catch (android.content.ActivityNotFoundException anfe) {
            if (link.length() > 0) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(intent);
                    finish();

                } catch (android.content.ActivityNotFoundException anfe2) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + link));
                        startActivity(intent);
                        finish();
                    } catch (android.content.ActivityNotFoundException anfe3) {
                        anfe3.printStackTrace();
                    }


                    anfe2.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Draws an offer into the views. The point text (mode 1) or search text (mode 0) is read from
     * the cpObject field, and everything else from the parameter; every call here passes the
     * field, so both are the same object. An offer owned by the current user shows a warning whose
     * OK closes the screen, and nothing else is drawn.
     */
    private void fillContent(CPObject cpObject) {

        if (mode == 1) {
            tvPointDescription.setText(this.cpObject.getPoint());
            tvDescr.setText(this.cpObject.getPoint());
        } else if (mode == 0) {
            tvPointDescription.setText(this.cpObject.getSearch());
            tvDescr.setText(this.cpObject.getSearch());
        }
        cpObject.setType(mode);
        // userModel must be set; an offer without a user id is taken as not the user's own.
        if (cpObject.getUsersId() != null && cpObject.getUsersId().equals(userModel.getId())) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.alert_your_company)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    })
                    .show();

        } else {

            if (cpObject.getTitle() != null) {
                title.setText(cpObject.getTitle());
            }

            if (cpObject.getDescr() != null) {
                descr.setText(cpObject.getDescr());
            }

            // The string concatenation turns the day count and the reward into text.
            days.setText("" + cpObject.getReqdays());
            cost.setText("" + cpObject.getReward());


            // The header image path is appended to the files_url string resource, and a failed
            // load falls back to the bundled placeholder.
            if (cpObject.getImage() != null) {
                ImageLoader.getInstance().displayImage(getString(R.string.files_url) + cpObject.getImage(), image, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        image.setImageResource(R.drawable.img_480x400);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });

            }

            // The moderation switch has only a default branch, so the status layout below runs for
            // every value.
            switch (cpObject.getModering()) {
                default:
                    // Button labels follow the offer's status. 1 and 0 give continue/check, and 0
                    // also shows the check row. -1 gives start. -2 gives deinstalled and removes
                    // both click listeners, so taps do nothing. Other statuses not listed keep the
                    // labels from the layout.
                    switch (cpObject.getStatus()) {
                        case 1:
                            upperButton.setText(getString(R.string.offer_continue));
                            lowerButton.setText(getString(R.string.offer_check));
                            break;
                        case 0:
                            llCheck.setVisibility(View.VISIBLE);
                            upperButton.setText(getString(R.string.offer_continue));
                            lowerButton.setText(getString(R.string.offer_check));
                            break;
                        case -1:
                            lowerButton.setText(getString(R.string.offer_start));
                            upperButton.setText(getString(R.string.offer_start));
                            break;
                        case -2:
                            lowerButton.setText(getString(R.string.offer_deinstalled));
                            upperButton.setText(getString(R.string.offer_deinstalled));
                            lowerButton.setOnClickListener(null);
                            upperButton.setOnClickListener(null);
                            break;
                        case 2:
                        case 3:
                            lowerButton.setText(getString(R.string.action_delete));
                            upperButton.setText(getString(R.string.action_delete));
                            break;
                        default:
                            break;
                    }

                    // Every category is scanned with no early exit; a match sets the name and
                    // icon, and with duplicate ids the last match wins.
                    ArrayList<CategoryModel> categories = CategoryModel.getCategoryFromDatabase(this);
                    for (CategoryModel category : categories) {
                        if (cpObject.getCategory_id() == category.getId()) {
                            if (category.getName() != null) {
                                tvCategory.setText(category.getName());
                            }
                            if (category.getImage() != null) {
                                ImageLoader.getInstance().displayImage(getString(R.string.files_url) + category.getImage(), rivCategory);
                            }
                        }
                    }

                    // isTooLarge returns true for a null description, so in that case the expand
                    // button stays visible.
                    if (!isTooLarge(descr, cpObject.getDescr())) {
                        expandText.setVisibility(View.GONE);
                    } else {
                        expandText.setVisibility(View.VISIBLE);

                    }

                    if (cpObject.getLogo() != null && cpObject.getLogo().length() > 0) {
                        // Set the URI of the requested image
                        ImageLoader.getInstance().displayImage(getString(R.string.files_url) + cpObject.getLogo(), logoView);
                    }

                    break;
            }
        }


    }

    /**
     * One handler for all the listened views. Both expand buttons lift the line limit; the
     * description one also hides its fade view and itself, while the point one stays visible.
     * Bottom-bar items pass their Position ordinal to selectItem. Any other id, which here means
     * the install, start or check button, reloads the user and requires a complete profile before
     * offering start or delete.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pb_more:
                tvDescr.setMaxLines(9999);
                vMore.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
                break;
            case R.id.pb_more_point:
                tvPointDescription.setMaxLines(9999);
                break;
            case R.id.ll_cabinet:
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
                // The user is reread from the database, so a profile completed elsewhere counts.
                // It needs a phone of at least 9 characters, an email of at least 4 and a
                // non-empty nick, and getNick must be non-null because it is called without a
                // check. Otherwise the post-registration dialog opens.
                userModel = UserModel.getUserFromDatabase(this);
                if (userModel.getPhone() != null && userModel.getPhone().length() >= 9 && userModel.getEmail() != null && userModel.getEmail().length() >= 4 && !userModel.getNick().isEmpty()) {

                    // Statuses 2 and 3 show delete on the buttons.
                    if (cpObject.getStatus() == 2 || cpObject.getStatus() == 3) initDeleting();
                    else initDialogCPAFragmentTestRefferal(cpObject);
                } else {

                    DialogPostReg dialogPostReg = new DialogPostReg();
                    dialogPostReg.show(getSupportFragmentManager(), "DialogPostReg");
                }
                break;
        }

    }

    /**
     * Opens the start dialog for the offer with this activity passed as its DialogCPAView, whose
     * startCPA in this class sends the startCP request.
     */
    private void initDialogCPAFragmentTestRefferal(CPObject object) {
        dialogCPAFragmentTestRefferal = new DialogCPAFragmentTestRefferal(object, this);

        dialogCPAFragmentTestRefferal.show(getSupportFragmentManager(), "DialogCPAFragmentTestRefferal");
    }


    /**
     * The CHECK position opens the sliding menu for a result (request code 3) with the offer's
     * extras copied over. Any other position is returned to the caller as result code 10 with the
     * position in the data, and the screen closes. Example: the options item finishes with result
     * 10 and position OPTIONS.ordinal().
     */
    private void selectItem(int position) {
        Intent intent = new Intent(this, MainActivitySlidingMenu.class);
        intent.putExtra("position", position);

        if (position == MainActivitySlidingMenu.Position.CHECK.ordinal()) {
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
     * Measures the text as one line in pixels with the view's paint, and calls it too large when
     * that width is at least two screen widths, each less 20 px. On a 1080 px wide screen the
     * cutoff is (1080 - 20) * 2 = 2120 px. A null view or null text counts as too large.
     */
    private boolean isTooLarge(TextView text, String newText) {
        if (text == null || newText == null)
            return true;
        float textWidth = text.getPaint().measureText(newText);
        text.measure(0, 0);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        return (textWidth >= (width - 20) * 2);
    }

    /**
     * Asks for confirmation and then posts deleteCP for cpaID, with type set by mode. The reply is
     * run through deliverResult as a deleteCP result. The No button only closes the dialog.
     */
    private void initDeleting() {

        Log.d(TAG, "initDeleting current line: " + Thread.currentThread().getStackTrace()[2].getLineNumber());


        new AlertDialog.Builder(this)
                .setTitle(R.string.AlertDelete)
                .setMessage(R.string.AlertSureDelete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Map<String, String> params = new HashMap<String, String>(4);
                        params.put("action", "deleteCP");
                        params.put("auth", userModel.getAuth());
                        params.put("id", String.valueOf(cpaID));
                        params.put("lang", getLangById());
                        // type carries mode, the same switch that chose getCPA or getCPI when
                        // loading.
                        params.put("type", String.valueOf(mode));
                        ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
                        post.execute(params, new retrofit.Callback<Response>() {
                            @Override
                            public void success(Response response, Response response2) {
                                String resp = getResponseBody(response);
                                deliverResult(RequestHelper.RequestType.deleteCP, resp);
                                // An error reply goes on to its dialog and the screen stays.
                                if (!isFinishing()) return;

                                // Repeats the deleteCP case of onGetResponse: the screen closes
                                // with id and status.
                                Intent intent = new Intent();
                                intent.putExtra("id", cpObject.getId());
                                intent.putExtra("status", status);
                                setResult(RESULT_OK, intent);
                                finish();
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                // A transport failure leaves the screen open with the loader
                                // dismissed.
                                DialogManager.dismissLoader();
                            }
                        });

                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();


    }


    /**
     * Each call makes a new InternetReceiver for connectivity broadcasts and subscribes this
     * activity to it; unregisterInternetListener must run before the next call, as onPause does.
     */
    private void registerInternetListener() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        myReceiver = new InternetReceiver();
        registerReceiver(myReceiver, filter);
        internetSubject = myReceiver;
        internetSubject.registerObserver(this);
    }

    /**
     * Must run after registerInternetListener, since it uses the receiver and subject stored
     * there.
     */
    private void unregisterInternetListener() {
        internetSubject.removeObserver(this);
        unregisterReceiver(myReceiver);
    }

    /**
     * Drops the RequestHelper subscription that onResume added; onPause keeps it, so replies still
     * arrive while the screen is paused.
     */
    @Override
    protected void onDestroy() {
        requestHelperRetrofit.removeObserver(this);
        super.onDestroy();
    }


    /**
     * Turns WHAT_SHOW_DIALOG messages into a non-cancelable DialogMessage built from the
     * InfoDialogData; other message codes are ignored.
     */
    private class HandlerClass extends Handler {

        private final WeakReference<ReferralCpaActivity> mTarget;
        private InfoDialogData infoDialogData;
        private DialogMessage dialogMessage;

        public HandlerClass(ReferralCpaActivity context) {
            mTarget = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case WHAT_SHOW_DIALOG:
                    try {
                        infoDialogData = (InfoDialogData) msg.obj;
                        dialogMessage = DialogMessage.getInstanse();
                        dialogMessage.setTitle(infoDialogData.getTitle());
                        dialogMessage.setBody(infoDialogData.getBody());
                        dialogMessage.setIcon(infoDialogData.getIcon());
                        dialogMessage.setCancelable(false);
                        // The dialog is shown only when this instance is not already added to a
                        // fragment manager; any exception during setup is printed and dropped.
                        if (!dialogMessage.isAdded()) {
                            dialogMessage.show(getSupportFragmentManager(),
                                    "DialogMessage in activity: " + this + " " + "line: " + Thread.currentThread().getStackTrace());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns false when the package is installed or is listed in the ban database, and true
     * otherwise. Installed apps are checked first, so the database is opened only for packages
     * that are not installed, and it is closed in finally.
     */
    private boolean checkIfNotExist(String pakage) {
        List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        boolean alreadyExist = false;
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(pakage)) {
                Log.d(TAG, " package = " + packageInfo.packageName);
                return alreadyExist;
            }
        }

        ArrayList<String> oldPackages = new ArrayList<>();

        BanDatabaseHelper banDatabaseHelper = new BanDatabaseHelper(this);
        try {
            banDatabaseHelper.open();
            oldPackages.addAll(banDatabaseHelper.getAllBundles());
        } finally {
            banDatabaseHelper.close();
        }
        for (String pack : oldPackages) {
            if (pack.equals(pakage)) {
                Log.d(TAG, " oldPackages package = " + pack);
                return alreadyExist;
            }
        }


        return true;
    }


    /**
     * The DialogCPAView callback, which posts startCP for id; id equals cpaID because both come
     * from the same extra. The reply goes through deliverResult, and the startCP case in
     * onGetResponse opens the returned link.
     */
    @Override
    public void startCPA() {
        Map<String, String> params = new HashMap<String, String>(5);
        params.put("action", "startCP");
        params.put("auth", userModel.getAuth());
        params.put("id", String.valueOf(id));
        // type carries mode, as in the delete request.
        params.put("type", String.valueOf(mode));
        params.put("lang", getLangById());
        ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
        post.execute(params, new retrofit.Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                String resp = getResponseBody(response);
                deliverResult(RequestHelper.RequestType.startCP, resp);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                DialogManager.dismissLoader();
            }
        });
    }

    /**
     * Empty, so this activity does nothing when the YouTube start is requested.
     */
    @Override
    public void startCPAYouTube() {

    }
}
