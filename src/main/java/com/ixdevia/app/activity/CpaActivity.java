/*
 * Shows one offer's details, loaded from the server by the id given at launch, and lets the user
 * start it, continue it, open its check screen or delete it, depending on the offer's status and
 * moderation state. Each request posts a parameter map through a Retrofit ApiPostSimple, reads the
 * reply body into a string and hands it to deliverResult. deliverResult resolves error codes,
 * fetching fresh error descriptions when needed, then calls onGetResponse, which dispatches on the
 * request type. cpObject, userModel, mode and the two ids are shared across these steps. Error
 * dialogs go through a main-thread Handler, and a connectivity receiver is registered in onResume
 * and removed in onPause.
 */
package com.ixdevia.app.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Paint;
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
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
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
import com.ixdevia.app.fragment.dialogs.DialogCPIFragment;
import com.ixdevia.app.interfaces.DialogCPAView;
import com.ixdevia.app.observers.OnInternetStateChangeListener;
import com.ixdevia.app.observers.OnResponseListener;
import com.ixdevia.app.observers.SubjectInternet;
import com.ixdevia.app.server_api_new.RequestHelper;
import com.ixdevia.app.server_api_new.requests.ApiPostSimple;
import com.ixdevia.app.utils.DialogManager;
import com.ixdevia.app.utils.Prefs;
import com.ixdevia.app.view.ProgressView;
import com.ixdevia.app.view.RoundedImageView;
import com.facebook.appevents.AppEventsLogger;
import com.github.amlcurran.showcaseview.ShowcaseView;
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * cpObject starts as an empty placeholder and is replaced on each getCPA reply. userModel must be
 * loaded before any request is sent, because every request carries its auth value.
 */
public class CpaActivity extends AppCompatActivity implements ObservableScrollViewCallbacks,
        OnInternetStateChangeListener, View.OnClickListener, OnResponseListener, DialogCPAView {

    /**
     * Static, so every instance shares it. onInternetStateChange sets it to 0 when offline and to
     * 1 when online.
     */
    private static int INTERNET_STATE;
    public static final String TAG = "CpaActivity";
    /**
     * The message code that HandlerClass switches on to show an error dialog. showError is the
     * only sender.
     */
    private static final int WHAT_SHOW_DIALOG = 0;
    protected ActionBar actionBar;
    private ObservableScrollView mScrollView;
    private View mOverlayView;
    private int mActionBarSize;
    private int mFlexibleSpaceImageHeight;
    private RoundedImageView logoView;
    private TextView tvDescr;
    private ImageView image;
    private PaperButton upperButton;
    private PaperButton lowerButton;
    private PaperButton expandText;
    private PaperButton pbPointExpand;
    private TextView cost;
    private TextView days;
    private View vMore;
    private TextView title;
    private TextView descr;
    private ProgressView progressView;
    private TextView tvCategory;
    protected Toolbar toolbar;
    private AlertDialog alertDialog;
    private InternetReceiver myReceiver;
    private SubjectInternet internetSubject;
    private CPObject cpObject;
    /**
     * Read from the same "id" extra as cpaID. This copy goes into startCP requests and into the
     * check-screen launch in selectItem.
     */
    private long id;
    private int pageNumber;
    /**
     * The offer id sent with getCPA and deleteCP requests. It defaults to 0 when the extra is
     * absent.
     */
    private long cpaID;
    protected RequestHelper requestHelperRetrofit;
    private UserModel userModel;
    private String link;
    /**
     * The "status" extra, or -1 when absent. It is handed back unchanged in the deleteCP result.
     */
    private int status;
    /**
     * Static, and replaced by each new instance in initAllUtils. showError therefore posts to the
     * handler of the most recently created activity.
     */
    private static Handler messageHandler;
    private DialogCPAFragment dialogCPAFragment;
    private ImageView rivCategory;
    private TextView tvPointDescription;
    private LinearLayout llCheck;
    private PaperButton pButtonDelete;
    private DialogCPIFragment dialogCPIFragment;
    private RestAdapter restAdapter;
    /**
     * The launch-time offer type. A value of 3 is collapsed to 1 in initAllUtils. It is stored on
     * the offer in fillContent, sent as "type" in startCP, and mapped to 0 or 1 for deleteCP.
     */
    private int mode;

    protected LinearLayout llCabinet;
    protected LinearLayout llCp;
    protected LinearLayout llOptions;
    protected ImageView ivCabinet;
    protected ImageView ivCp;
    protected ImageView ivOptions;

    /*подсказчик*/
    private ShowcaseView showcaseView;

    /**
     * Views are bound before initAllUtils, and initAllUtils runs before any initLoader call.
     * initLoader needs both progressView and the userModel and restAdapter that initAllUtils sets
     * up.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locking the screen to portrait avoids rotation restarts. The saved-state branch below
        // still covers other recreations.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_cpa);
        initAllViews();
        initAllUtils();

        initToolbar();

        // A restored parcel is redrawn without a request when a user is loaded. When saved state
        // exists but holds no parcel, nothing is fetched here. onResume fetches in every case.
        if (savedInstanceState != null) {
            if (savedInstanceState.getParcelable("cpObject") != null) {
                cpObject = savedInstanceState.getParcelable("cpObject");

                if (userModel != null && cpObject != null) {
                    fillContent(cpObject);
                } else {
                    initLoader();
                    DialogManager.showLoader(this);
                }
            }
        } else {
            initLoader();
            DialogManager.showLoader(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removed and re-added on every resume. The matching removal at teardown is in onDestroy,
        // not onPause.
        requestHelperRetrofit.removeObserver(this);
        requestHelperRetrofit.registerObserver(this);
        AppEventsLogger.activateApp(this);
        registerInternetListener();
        // Runs on every resume, so a fresh launch sends getCPA once from onCreate and again here,
        // and each return to the screen refetches the offer.
        initLoader();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
        // Pairs with registerInternetListener in onResume. Each resume creates a new receiver, so
        // each one must be unregistered here.
        unregisterInternetListener();
    }

    /**
     * Binds views and routes button and bottom-menu clicks to onClick and scroll events to
     * onScrollChanged. It must run before fillContent or initLoader touch any view.
     */
    public void initAllViews() {
        mOverlayView = findViewById(R.id.overlay);
        mScrollView = (ObservableScrollView) findViewById(R.id.scroll);

        image = (ImageView) findViewById(R.id.header);
        expandText = (PaperButton) findViewById(R.id.pb_more);
        upperButton = (PaperButton) findViewById(R.id.pb_install);
        cost = (TextView) findViewById(R.id.riv_cost);
        days = (TextView) findViewById(R.id.riv_day_count);
        // descr below is looked up from the same id, so both fields refer to one TextView.
        // fillContent writes the text through descr, and the pb_more click expands it through
        // tvDescr.
        tvDescr = (TextView) findViewById(R.id.tv_desc);
        logoView = (RoundedImageView) findViewById(R.id.riv_logo);

        lowerButton = (PaperButton) findViewById(R.id.pb_start);
        vMore = findViewById(R.id.v_more);

        progressView = (ProgressView) findViewById(R.id.prgb_main);
        title = (TextView) findViewById(R.id.tv_title);
        descr = (TextView) findViewById(R.id.tv_desc);
        tvCategory = (TextView) findViewById(R.id.tv_category);
        rivCategory = (RoundedImageView) findViewById(R.id.riv_buy);

        // These two heights bound the header animation in onScrollChanged: the overlay fades over
        // the range between them.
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

    /**
     * Reads the launch extras and the stored user, and takes the shared rest adapter and request
     * helper from the App. userModel comes from the database and is later sent with every request.
     */
    public void initAllUtils() {
        cpaID = getIntent().getLongExtra("id", cpaID);
        pageNumber = getIntent().getIntExtra("pageNumber", 0);
        status = getIntent().getIntExtra("status", -1);

        // A placeholder, so onClick and the ownership check in onGetResponse have an object to
        // read before the first getCPA reply arrives.
        cpObject = new CPObject();

        userModel = UserModel.getUserFromDatabase(getApplicationContext());

        restAdapter = ((App) getApplication()).getRestAdapter();
        mode = getIntent().getIntExtra("mode", mode);

        // Mode 3 is handled as mode 1 from here on. For example, it sends type 1 in both startCP
        // and deleteCP.
        if (mode == 3) {
            mode = 1;
        }


        requestHelperRetrofit = ((App) getApplication()).getRequestHelper();
        id = getIntent().getLongExtra("id", id);

        // Built here on the main thread, so its messages are handled on that thread.
        messageHandler = new HandlerClass(this);
    }

    /**
     * Resolves the theme's actionBarSize attribute, read at index 0 of the one-element array. It
     * returns -1 when no dimension resolves.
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
     * Clears the toolbar title and subtitle. A tap on the navigation icon finishes with RESULT_OK
     * and no extras.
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
                CpaActivity.this.setResult(Activity.RESULT_OK);
                CpaActivity.this.finish();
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
        // The overlay can slide up until only actionBarSize pixels remain visible. For example,
        // with a 56 px action bar and a 240 px overlay, the translation is clamped to the range
        // -184 to 0.
        int minOverlayTransitionY = mActionBarSize - mOverlayView.getHeight();
        ViewHelper.setTranslationY(mOverlayView, ScrollUtils.getFloat(-scrollY, minOverlayTransitionY, 0));
        // -scrollY / 2 is integer division, so the image moves at half speed with truncation. A
        // scrollY of 5 gives -2.
        ViewHelper.setTranslationY(image, ScrollUtils.getFloat(-scrollY / 2, minOverlayTransitionY, 0));

        // Change alpha of overlay
        ViewHelper.setAlpha(mOverlayView, ScrollUtils.getFloat((float) scrollY / flexibleRange, 0, 1));

        // The flexible range is the header height minus the action bar height. For example, 240 −
        // 56 = 184: the alpha reaches 0.5 at scrollY 92, and the toolbar is hidden from scrollY
        // 184 on.
        if (scrollY < flexibleRange) {
            toolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Required by ObservableScrollViewCallbacks. Only the scroll position is used on this screen.
     */
    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    /**
     * 0 means offline and 1 means online. Any other value changes nothing. The dialog is shown or
     * dismissed only when alertDialog is set.
     */
    @Override
    public void onInternetStateChange(int wifiOrMobile) {
        switch (wifiOrMobile) {
            case 0:
                interntOn = false;
                INTERNET_STATE = 0;
                if (alertDialog != null && !(alertDialog.isShowing())) {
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
        }
    }

    /**
     * Starts the progress view and posts getCPA for cpaID with the user's auth and language. It
     * needs userModel to be loaded, because getAuth is called on it directly.
     */
    private void initLoader() {
        progressView.start();
        Map<String, String> params = new HashMap<>();

        params.put("action", "getCPA");
        params.put("auth", userModel.getAuth());
        params.put("lang", getLangById());
        params.put("id", String.valueOf(cpaID));

        ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
        post.execute(params, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                String resp = getResponseBody(response);
                deliverResult(RequestHelper.RequestType.getCPA, resp);
            }

            @Override
            public void failure(RetrofitError error) {
                // On a transport failure only the loader is dismissed. onGetResponse is not
                // reached, so the progress view is not stopped.
                DialogManager.dismissLoader();
            }
        });
    }

    /**
     * Maps the stored language index to a code: 0 gives "ru", 1 gives "en", and any other value
     * gives an empty code.
     */
    private String getLangById() {
        int lang = Prefs.getLanguage(this);
        String langCode = "";
        switch (lang) {
            case 0:
                langCode = "ru";
                break;
            case 1:
                langCode = "en";
                break;
        }
        return langCode;
    }

    /**
     * Joins the body's lines without separators. JSON still parses this way, but line breaks
     * inside the text are lost. On a read error the stack trace is printed and whatever was read
     * so far is returned, possibly nothing.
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
     * A reply with no "error" key goes straight to onGetResponse. So do the codes [0] and [27].
     * For any other codes, the error table is refreshed using the stored "updated" time, and the
     * codes are turned into {"errors_": ...} for onGetResponse.
     */
    private void deliverResult(RequestHelper.RequestType type, String s) {

        JSONObject response = deserializeResponseToJSONObject(s);

        if (response.has("error")) {
            if (checkError(response)) {
                onGetResponse(type, response);
            } else if (checkActual(response)) {
                onGetResponse(type, response);
            } else {
                // Captured before the second request, so the callback describes the codes of the
                // first reply. For example, {"error":[5]} yields [5].
                final int[] errors = getErrorsInt(response);
                final long errorsUpdated = ErrorModel.getUpdated(this);
                Map<String, String> request = new HashMap<>(1);
                request.put("action", "getErrors");
                request.put("updated", String.valueOf(errorsUpdated));

                ApiPostSimple postSimple = restAdapter.create(ApiPostSimple.class);
                postSimple.execute(request, new Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                        String err = getResponseBody(response);
                        JSONObject errorsJson = deserializeResponseToJSONObject(err);

                        // [27] means the local error table is current, so the descriptions come
                        // straight from the database.
                        if (checkActual(errorsJson)) {
                            JSONObject res = getErrors(errors);
                            onGetResponse(type, res);
                        } else if (errorsJson.has("updated")) {
                            long updFromServer = 0;
                            try {
                                updFromServer = errorsJson.getLong("updated");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Nothing reaches onGetResponse when "updated" is missing, unreadable
                            // or 0, or when "list" is absent.
                            if (updFromServer != 0) {
                                JSONArray array = null;
                                Gson gson = new Gson();
                                Type collectionType = new TypeToken<ArrayList<ErrorModel>>() {
                                }.getType();

                                if (errorsJson.has("list")) {
                                    try {
                                        array = errorsJson.getJSONArray("list");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (array != null) {
                                    ArrayList<ErrorModel> errorModels = gson.fromJson(array.toString(), collectionType);
                                    // The timestamp advances only for a non-empty list, so an
                                    // empty list leaves the next getErrors request asking from the
                                    // old time.
                                    if (errorModels.size() > 0) {
                                        ErrorModel.setUpdated(updFromServer);
                                    }
                                    ErrorModel.updateErrorsInDatabase(CpaActivity.this, errorModels);

                                    JSONObject res = getErrors(errors);
                                    onGetResponse(type, res);
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        DialogManager.dismissLoader();
                    }
                });
            }
        } else {
            onGetResponse(type, response);
        }
    }

    /**
     * True only for exactly one code equal to 27. For example, [27, 3] gives false.
     */
    private boolean checkActual(JSONObject response) {//27
        int[] errors = getErrorsInt(response);
        return (errors != null && errors.length == 1 && errors[0] == 27);
    }

    /**
     * True only for the single code 0. deliverResult treats that reply like one with no error key.
     */
    private boolean checkError(JSONObject response) {//0
        int[] errors = getErrorsInt(response);
        return (errors != null && errors.length == 1 && errors[0] == 0);
    }

    /**
     * A missing or non-array "error" leaves an empty array, which Gson turns into int[0], so both
     * checks above return false.
     */
    private int[] getErrorsInt(JSONObject response) {
        Gson gson = new Gson();
        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray = response.getJSONArray("error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gson.fromJson(jsonArray.toString(), int[].class);
    }

    /**
     * Returns {"errors_": [...]} with the stored descriptions of the codes. A code with no stored
     * description is still returned as an error, with the general retry text.
     */
    private JSONObject getErrors(int[] errors) {
        // Reads descriptions for the given codes from the database. The "errors_" key is what
        // makes onGetResponse treat the object as errors.
        Gson gson = new Gson();
        ArrayList<ErrorModel> errorModels = ErrorModel.getErrorsFromDatabaseOrRetry(this, errors);
        JSONObject res = new JSONObject();
        if (errorModels.size() != 0) {
            String errorsJsonStr = gson.toJson(errorModels);
            try {
                JSONArray jArray = new JSONArray(errorsJsonStr);
                res.put("errors_", jArray);
                return res;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached when no models are found or the JSON conversion fails. onGetResponse does not
        // see the empty object as errors and dispatches it by request type instead.
        res = new JSONObject();
        return res;
    }

    @Override
    public void onGetResponse(RequestHelper.RequestType type, JSONObject data) {
        // A dialog is shown only when exactly one error model is present. Two or more produce no
        // dialog.
        if (data.has("errors_")) {// если приходят ошибки


            ArrayList<ErrorModel> errorModels = RequestLoader.getErrors(data);
            if (errorModels != null && errorModels.size() == 1) {
                InfoDialogData infoDialogData = new InfoDialogData(getString(R.string.error),
                        errorModels.get(0).getDescription(), android.R.drawable.ic_dialog_info);
                showError(infoDialogData);
            }

        } else {
            // This checks the offer held before this reply is parsed. For getCPA, fillContent
            // repeats the check on the freshly parsed offer.
            if (cpObject != null &&
                    userModel != null &&
                    cpObject.getUsersId() != null &&
                    userModel.getId() != null &&
                    cpObject.getUsersId().equals(userModel.getId())) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.alert_your_company)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                CpaActivity.this.setResult(RESULT_OK);
                                CpaActivity.this.finish();
                            }
                        }).show();
                // Returning here skips the dismissLoader call at the end of the method.
                return;
            } else {
                switch (type) {
                    case getCPA:
                        progressView.stop();
                        // The parser receives the whole reply as a string. A null result leaves
                        // the screen unfilled, but the progress view is already stopped.
                        cpObject = ObjectCPParcer.parseCPAObject(data.toString());
                        if (cpObject != null) {
                            fillContent(cpObject);
                        }
                        break;
                    case deleteCP:
                        Intent intent = new Intent();
                        // Reports the deleted offer's id, plus the status received at launch, back
                        // to the caller.
                        intent.putExtra("id", cpObject.getId());
                        intent.putExtra("status", status);
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    case banList:
                        ArrayList<String> bundles = new ArrayList<>();
                        BanDatabaseHelper banDatabaseHelper = new BanDatabaseHelper(this);
                        try {
                            banDatabaseHelper.open();
                            JSONObject origin = new JSONObject(data.toString());
                            // Each string in "apps" is stored through the ban database helper. The
                            // helper is closed in finally even if parsing fails.
                            JSONArray jsonArray = origin.getJSONArray("apps");
                            int size = jsonArray.length();
                            for (int i = 0; i < size; i++) {
                                bundles.add(jsonArray.getString(i));
                            }
                            banDatabaseHelper.updateBundles(bundles);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            banDatabaseHelper.close();
                        }

                        break;
                    case startCP:
                        startCP(data);
                        break;
                    case getUser:

                        try {
                            Gson gson = new Gson();
                            GetUserResponseModel getUserResponseModel = gson.fromJson(data.toString(), GetUserResponseModel.class);
                            UserModel updUser = getUserResponseModel.convertToUserModel(this);
                            // The converted user takes the auth stored in the database. It is
                            // saved only when an auth results, which keeps a reply without auth
                            // from overwriting the stored one.
                            if (UserModel.getUserFromDatabase(this).getAuth() != null) {
                                updUser.setAuth(UserModel.getUserFromDatabase(this).getAuth());
                            }
                            if (updUser.getAuth() != null) {
                                UserModel.updateUserInDatabase(this, updUser);
                                userModel = updUser;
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
     * messageHandler lives on the main thread, so a dialog requested from a network callback is
     * shown from that thread's queue.
     */
    protected void showError(InfoDialogData infoDialogData) {
        Message msg = messageHandler.obtainMessage(WHAT_SHOW_DIALOG, infoDialogData);
        messageHandler.sendMessage(msg);
    }

    /**
     * A null or malformed body becomes an empty object, so callers never get null. Such a body has
     * no "error" key and goes straight to onGetResponse.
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

    private void startCP(JSONObject data) {
        String link = "";
        try {
            link = new JSONObject(data.toString()).getString("link");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {

            if (link.length() > 0) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    finish();
                } catch (android.content.ActivityNotFoundException anfe) {
                    try {
                        link = "http://" + link;
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                        finish();
                    } catch (android.content.ActivityNotFoundException j) {
                        j.printStackTrace();
                    }
                    anfe.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the views from the offer, or warns and finishes when the offer belongs to the current
     * user. It needs userModel to be non-null.
     */
    private void fillContent(CPObject cpObject) {

        // This reads the field, not the parameter. Both callers pass the field itself, so the two
        // are the same object.
        tvPointDescription.setText(this.cpObject.getPoint());

        // Stamps the launch mode on the offer, so the offer's type follows the screen's mode
        // rather than the parsed reply.
        cpObject.setType(mode);
        if (cpObject.getUsersId() != null && cpObject.getUsersId().equals(userModel.getId())) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.alert_your_company)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            CpaActivity.this.setResult(RESULT_OK);
                            CpaActivity.this.finish();
                        }
                    }).show();
        } else {
            if (cpObject.getTitle() != null)
                title.setText(cpObject.getTitle());
            if (cpObject.getDescr() != null)
                descr.setText(cpObject.getDescr());
            // Concatenating with "" turns the value into a String. A numeric argument would
            // otherwise be taken as a resource id by setText.
            days.setText(cpObject.getReqdays() + "");
            cost.setText(cpObject.getReward() + "");
            if (cpObject.getImage() != null) {
                ImageLoader.getInstance().displayImage(getString(R.string.files_url) + cpObject.getImage(),
                        image,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                // If the header image fails to load, a bundled placeholder
                                // drawable is shown instead.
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
            // The switch has only a default branch, so every moderation value runs the same block.
            // Moderation only matters in the status cases below that test it for 0.
            switch (cpObject.getModering()) {
                default:

                    switch (cpObject.getStatus()) {
                        // Status -2 removes the click listeners of both main buttons, so they do
                        // nothing. Statuses outside -2 to 3 leave the labels as they are.
                        case -2:
                            lowerButton.setText(getString(R.string.offer_deinstalled));
                            upperButton.setText(getString(R.string.offer_deinstalled));
                            lowerButton.setOnClickListener(null);
                            upperButton.setOnClickListener(null);
                            break;
                        case -1:
                            lowerButton.setText(getString(R.string.offer_start));
                            upperButton.setText(getString(R.string.offer_start));
                            break;

                        // With moderation 0, the check row is shown and the buttons read continue
                        // and check. Any other moderation value turns both buttons into delete.
                        // Status 1 below does the same.
                        case 0:
                            if (cpObject.getModering() == 0) {
                                llCheck.setVisibility(View.VISIBLE);
                                upperButton.setText(getString(R.string.offer_continue));
                                lowerButton.setText(getString(R.string.offer_check));
                            } else {
                                lowerButton.setText(getString(R.string.action_delete));
                                upperButton.setText(getString(R.string.action_delete));
                            }

                            break;
                        case 1:
                            if (cpObject.getModering() == 0) {
                                llCheck.setVisibility(View.VISIBLE);
                                upperButton.setText(getString(R.string.offer_continue));
                                lowerButton.setText(getString(R.string.offer_check));
                            } else {
                                lowerButton.setText(getString(R.string.action_delete));
                                upperButton.setText(getString(R.string.action_delete));
                            }
                            break;
                        case 2:
                            lowerButton.setText(getString(R.string.action_delete));
                            upperButton.setText(getString(R.string.action_delete));
                            break;
                        case 3:
                            lowerButton.setText(getString(R.string.action_delete));
                            upperButton.setText(getString(R.string.action_delete));
                            break;
                    }


                    ArrayList<CategoryModel> categoryModels = CategoryModel.getCategoryFromDatabase(this);
                    // Linear scan of the stored categories. Every match sets the name and icon, so
                    // with duplicate ids the last match wins.
                    for (CategoryModel model : categoryModels) {
                        if (cpObject.getCategory_id() == model.getId()) {
                            if (model.getName() != null)
                                tvCategory.setText(model.getName());
                            if (model.getImage() != null)
                                ImageLoader.getInstance().displayImage(
                                        getString(R.string.files_url) + model.getImage(),
                                        rivCategory);
                        }
                    }

                    // The expand button is shown only for text wider than about two screen lines,
                    // and also when the text is null.
                    if (isTooLarge(descr, cpObject.getDescr()) == false) {
                        expandText.setVisibility(View.GONE);
                    } else {
                        expandText.setVisibility(View.VISIBLE);
                    }
                    // The logo is loaded only for a non-empty path. The header image above is
                    // loaded for any non-null path.
                    if (cpObject.getLogo() != null && cpObject.getLogo().length() > 0) {
                        ImageLoader.getInstance().displayImage(getString(R.string.files_url) + cpObject.getLogo(),
                                logoView);
                    }
                    break;
            }
        }

    }

    /**
     * pb_more and pb_more_point expand their text. The bottom-menu rows leave through selectItem.
     * Every other click is an offer action, allowed only for a user with a phone of at least 9
     * characters, a non-empty email and a nickname; otherwise the post-registration dialog opens.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pb_more:
                // 9999 lines effectively removes the limit. The gradient view and this button are
                // hidden, so the expansion cannot be undone.
                tvDescr.setMaxLines(9999);
                vMore.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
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
                // The user is reloaded from the database on each action click, so details
                // completed in the registration dialog count on the next tap.
                userModel = UserModel.getUserFromDatabase(this);
                if (userModel.getPhone() == null ||
                        userModel.getPhone().length() < 9 ||
                        userModel.getEmail() == null ||
                        userModel.getEmail().length() == 0 ||
                        userModel.getNick().isEmpty()) {


                    DialogPostReg dialogPostReg = new DialogPostReg();
                    dialogPostReg.show(getSupportFragmentManager(), "DialogPostReg");
                } else {

                        // The status blocks are separate ifs, but each tests a different value and
                        // none of them changes the status, so at most one block runs per click.
                        // Status -1 ignores pb_check.
                        if (cpObject.getStatus() == -1) {
                            switch (view.getId()) {
                                case R.id.pb_install:
                                    initDialogCPAFragment(cpObject);
                                    break;
                                case R.id.pb_start:
                                    initDialogCPAFragment(cpObject);
                                    break;
                            }
                        }

                        if (cpObject.getStatus() == 0) {
                            if (cpObject.getModering() == 0) {
                                switch (view.getId()) {
                                    case R.id.pb_install:
                                        initDialogCPAFragment(cpObject);
                                        break;
                                    case R.id.pb_start:
                                        // Opens the check screen and keeps this activity open,
                                        // waiting on request code 3.
                                        selectItem(MainActivitySlidingMenu.Position.CHECK.ordinal());
                                        break;
                                    case R.id.pb_check:
                                        initDeleting();
                                        break;
                                }
                            } else {
                                switch (view.getId()) {
                                    case R.id.pb_install:
                                        initDeleting();
                                        break;
                                    case R.id.pb_start:
                                        initDeleting();
                                        break;
                                    case R.id.pb_check:
                                        initDeleting();
                                        break;
                                }

                            }
                        }

                        if (cpObject.getStatus() == 1) {
                            switch (view.getId()) {
                                case R.id.pb_install:
                                    initDialogCPAFragment(cpObject);
                                    break;
                                case R.id.pb_start:
                                    // The confirmation for status 1 has only an OK button with an
                                    // empty handler, so it informs the user and performs no
                                    // action.
                                    new AlertDialog.Builder(this)
                                            .setTitle(R.string.warning)
                                            .setMessage(R.string.confirm_alert)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).show();
                                    break;
                                case R.id.pb_check:
                                    initDeleting();
                                    break;
                            }
                        }


                        if (cpObject.getStatus() == 2) {
                            switch (view.getId()) {
                                case R.id.pb_install:
                                    initDeleting();
                                    break;
                                case R.id.pb_start:
                                    initDeleting();
                                    break;
                                case R.id.pb_check:
                                    initDeleting();
                                    break;
                            }
                        }
                        if (cpObject.getStatus() == 3) {
                            switch (view.getId()) {
                                case R.id.pb_install:
                                    initDeleting();
                                    break;
                                case R.id.pb_start:
                                    initDeleting();
                                    break;
                                case R.id.pb_check:
                                    initDeleting();
                                    break;
                            }
                        }

                    }
                break;
        }
    }

    /**
     * Passes this activity as the dialog's DialogCPAView, which is how the dialog reaches startCPA
     * below.
     */
    private void initDialogCPAFragment(CPObject cpObject) {
        dialogCPAFragment = new DialogCPAFragment(cpObject, this);
        dialogCPAFragment.show(getSupportFragmentManager(), "DialogCPAFragment");
    }

    /**
     * The CHECK position launches the main screen with this offer's details and keeps this
     * activity open. Any other position returns result code 10 with the position to the caller and
     * finishes.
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
            this.finish();
        }
    }


    /**
     * Holds the bottom-menu ordinal chosen last in onClick.
     */
    private int bottomMenuPosition = 0;

    /**
     * Measures the whole text as a single line in the TextView's paint and compares it to two
     * screen widths less 20 px each. For example, on a 1080 px screen the limit is 2120 px, so a
     * 2500 px text counts as too large.
     */
    private boolean isTooLarge(TextView text, String newText) {
        if (text == null || newText == null) return true;

        // Get the TextView's Paint
        Paint textPaint = text.getPaint();

        // Measure textWidth
        float textWidth = textPaint.measureText(newText);

        // Compare against two lines of the screen width minus padding
        text.measure(0, 0);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        if (textWidth >= (width - 20) * 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Written by onInternetStateChange: false while offline and true otherwise.
     */
    private boolean interntOn = true;

    /**
     * Asks for confirmation first. Only the yes button sends deleteCP for cpaID, with type 0 for
     * modes 0 and 2 and type 1 otherwise. For example, mode 2 sends "0", and mode 3, already
     * collapsed to 1, sends "1".
     */
    private void initDeleting() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.AlertDelete)
                .setMessage(R.string.AlertSureDelete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Map<String, String> params = new HashMap<>(4);
                                params.put("action", "deleteCP");
                                params.put("auth", userModel.getAuth());
                                params.put("id", String.valueOf(cpaID));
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
                                        // This sets the same result as the deleteCP case in
                                        // onGetResponse, which deliverResult has already run:
                                        // the offer id plus the status passed in at launch.
                                        Intent intent = new Intent();
                                        intent.putExtra("id", cpObject.getId());
                                        intent.putExtra("status", status);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        // A transport failure only dismisses the loader, and the
                                        // offer stays on screen.
                                        DialogManager.dismissLoader();
                                    }
                                });
                            }
                        }
                )
                .setNegativeButton(android.R.string.no,

                        new

                                DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }

                ).

                show();

    }


    /**
     * Each call creates a new receiver for connectivity broadcasts. The receiver also serves as
     * the subject whose state changes reach onInternetStateChange.
     */
    private void registerInternetListener() {
        IntentFilter filter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        myReceiver = new InternetReceiver();
        registerReceiver(myReceiver, filter);
        internetSubject = myReceiver;
        internetSubject.registerObserver(this);
    }

    /**
     * Requires a prior registerInternetListener call, because it uses the receiver that call
     * created. onPause always follows onResume, which keeps the two paired.
     */
    private void unregisterInternetListener() {
        internetSubject.removeObserver(this);
        unregisterReceiver(myReceiver);
    }

    @Override
    protected void onDestroy() {
        // Drops this activity from the shared request helper so that it no longer receives
        // responses.
        requestHelperRetrofit.removeObserver(this);
        super.onDestroy();
    }


    /**
     * Shows the error dialog for WHAT_SHOW_DIALOG messages. Other codes are ignored, and any
     * exception while showing the dialog is printed.
     */
    private class HandlerClass extends Handler {
        private final WeakReference<CpaActivity> mTarget;
        private InfoDialogData infoDialogData;
        private DialogMessage dialogMessage;

        public HandlerClass(CpaActivity context) {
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
                        // Showing a fragment that is already added throws, so a second error that
                        // arrives while the dialog is open is not shown.
                        if (!dialogMessage.isAdded())
                            dialogMessage.show(getSupportFragmentManager(), "DialogMessage in activity: " + this + " line: " + Thread.currentThread().getStackTrace());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Called back from the offer dialog. It shows the loader and posts startCP with id and mode as
     * the type. A successful reply reaches onGetResponse's startCP case, which opens the link.
     */
    @Override
    public void startCPA() {
        DialogManager.showLoader(this);

        Map<String, String> params = new HashMap<>(5);

        params.put("action", "startCP");
        params.put("auth", userModel.getAuth());

        params.put("id", String.valueOf(id));
        params.put("type", String.valueOf(mode));
        params.put("lang", getLangById());

        ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
        post.execute(params, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                String resp = getResponseBody(response);
                deliverResult(RequestHelper.RequestType.startCP, resp);
                // onGetResponse has normally dismissed the loader already. This call also covers
                // the paths where it returns early or never runs.
                DialogManager.dismissLoader();
            }

            @Override
            public void failure(RetrofitError error) {
                DialogManager.dismissLoader();
            }
        });
    }

    @Override
    public void startCPAYouTube() {


    }
}
