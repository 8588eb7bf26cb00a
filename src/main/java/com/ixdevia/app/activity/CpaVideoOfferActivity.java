/*
 * Shows one video offer fetched from the server by id, fills the header, texts and images from it,
 * and maps the offer's status to button labels and click actions. Every request made here (getCPA,
 * deleteCP, startCP, confirmVideo) returns its body to deliverResult. deliverResult may first
 * refresh the locally stored error texts and then hands a JSON object to onGetResponse, which
 * either shows an error dialog through the static Handler or acts on the request type. onResume
 * registers this activity with the shared RequestHelper and a new connectivity receiver and
 * refetches the offer; onPause removes the receiver. Scroll callbacks move and fade the header
 * overlay and hide the toolbar.
 */
package com.ixdevia.app.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.ixdevia.app.fragment.dialogs.DialogCPAYouTubeFrag;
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
 * Displays a video CPA offer and lets the user start, check or delete it.
 * The bottom bar switches to the cabinet, options or CP tabs.
 */
public class CpaVideoOfferActivity extends AppCompatActivity implements ObservableScrollViewCallbacks,
        OnInternetStateChangeListener, View.OnClickListener, OnResponseListener, DialogCPAView {
    /**
     * Message code that HandlerClass switches on to show an error dialog built from an
     * InfoDialogData.
     */
    private static final int WHAT_SHOW_DIALOG = 0;
    public static final String TAG = "CpaVideoOfferActivity";
    protected Toolbar toolbar;
    private View vMore;
    protected ActionBar actionBar;
    private TextView tvCategory;
    /**
     * Offer id from the intent extra "id"; sent with getCPA and deleteCP.
     */
    private long cpaID;
    private TextView days;
    private TextView cost;
    private TextView title;
    private ProgressView progressView;
    private ImageView image;
    /**
     * Pixel heights used only by onScrollChanged to size the scroll range of the header.
     */
    private int mFlexibleSpaceImageHeight;
    private int mActionBarSize;
    private PaperButton lowerButton;
    private PaperButton upperButton;
    private PaperButton expandText;
    private RoundedImageView logoView;
    private TextView descr;

    private ImageView rivCategory;
    /**
     * Request code for YouTubeActivity, matched in onActivityResult.
     */
    private static final int YOUTUBE_REQUEST = 21;
    private InternetReceiver myReceiver;
    /**
     * Static, so it is shared by every instance of this activity; written only by
     * onInternetStateChange.
     */
    private static int INTERNET_STATE;
    private SubjectInternet internetSubject;
    private AlertDialog alertDialog;
    protected ImageView ivCabinet;
    private TextView tvDescr;
    private PaperButton pButtonDelete;
    private UserModel userModel;
    protected RequestHelper requestHelperRetrofit;
    private RestAdapter restAdapter;
    private TextView tvPointDescription;
    private PaperButton pbPointExpand;
    private int pageNumber;

    private CPObject cpObject;
    /**
     * Read from the same "id" extra as cpaID; used by startCP, confirmVideo and the CHECK tab
     * intent.
     */
    private long id;
    /**
     * Status from the intent (default -1); sent back in the result intent after a delete and to
     * the CHECK tab.
     */
    private int status;
    /**
     * Offer mode from the intent with 3 folded into 1; set as the offer type in fillContent, sent
     * as "type" by startCPA, and decides the deleteCP type.
     */
    private int mode;
    private LinearLayout llCheck;
    protected LinearLayout llCabinet;
    protected LinearLayout llOptions;
    protected LinearLayout llCp;
    private View mOverlayView;
    private ObservableScrollView mScrollView;
    protected ImageView ivOptions;
    protected ImageView ivCp;
    private DialogCPIFragment dialogCPIFragment;
    private ShowcaseView showcaseView;
    private String link;
    private DialogCPAYouTubeFrag dialogCPAYouTubeFrag;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Views, then extras, user and REST adapter, then the toolbar must be ready before any
        // load, since initLoader uses progressView, userModel and restAdapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpa_youtube_activity);

        initAllViews();
        initAllUtils();
        initToolbar();
        // A restored state without a "cpObject" parcelable neither loads nor fills here; the
        // initLoader call in onResume then fetches the offer.
        if (savedInstanceState != null) {
            if (savedInstanceState.getParcelable("cpObject") != null) {
                cpObject = savedInstanceState.getParcelable("cpObject");
                if (userModel == null || cpObject == null) {
                    // Even with a restored offer, a missing user forces a fresh getCPA request
                    // behind the blocking loader.
                    initLoader();
                    DialogManager.showLoader(this);
                } else {
                    fillContent(cpObject);
                }
            }
        } else {
            // onResume calls initLoader as well, so a fresh start sends getCPA once here and once
            // on resume.
            initLoader();
            DialogManager.showLoader(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any earlier registration of this activity is removed before it is added again, so each
        // resume ends with it registered once more after a removal.
        requestHelperRetrofit.removeObserver(this);
        requestHelperRetrofit.registerObserver(this);
        AppEventsLogger.activateApp(this);
        // Paired with unregisterInternetListener in onPause; a new receiver is created on every
        // resume.
        registerInternetListener();
        // The offer is fetched again on every resume, so changes made in the CHECK tab or video
        // screens show up on return.
        initLoader();

    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
        unregisterInternetListener();
    }

    /**
     * Binds every view and sends all clicks to onClick. tvDescr and descr are bound to the same
     * tv_desc view, so the expand button and fillContent act on one TextView.
     */
    public void initAllViews() {

        mOverlayView = findViewById(R.id.overlay);
        mScrollView = (ObservableScrollView) findViewById(R.id.scroll);
        image = (ImageView) findViewById(R.id.header);
        expandText = (PaperButton) findViewById(R.id.pb_more);
        upperButton = (PaperButton) findViewById(R.id.pb_install);
        cost = (TextView) findViewById(R.id.riv_cost);
        days = (TextView) findViewById(R.id.riv_day_count);
        tvDescr = (TextView) findViewById(R.id.tv_desc);
        logoView = (RoundedImageView) findViewById(R.id.riv_logo);
        lowerButton = (PaperButton) findViewById(R.id.pb_start);
        vMore = findViewById(R.id.v_more);
        progressView = (ProgressView) findViewById(R.id.prgb_main);
        title = (TextView) findViewById(R.id.tv_title);
        descr = (TextView) findViewById(R.id.tv_desc);
        tvCategory = (TextView) findViewById(R.id.tv_category);
        rivCategory = (RoundedImageView) findViewById(R.id.riv_buy);
        // Header height from resources; with mActionBarSize it sets how far the header scrolls
        // before the toolbar hides.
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

    public void initAllUtils() {

        // Defaults to the current field value, which is 0 before this line runs.
        cpaID = getIntent().getLongExtra("id", cpaID);
        pageNumber = getIntent().getIntExtra("pageNumber", 0);
        status = getIntent().getIntExtra("status", -1);
        cpObject = new CPObject();
        userModel = UserModel.getUserFromDatabase(getApplicationContext());
        restAdapter = ((App)getApplication()).getRestAdapter();
        mode = getIntent().getIntExtra("mode", mode);
        // Mode 3 is treated as mode 1 everywhere below.
        if (mode == 3) mode = 1;
        requestHelperRetrofit = ((App) getApplication()).getRequestHelper();
        id = getIntent().getLongExtra("id", id);

        // The handler field is static, so each new instance replaces it and showError always posts
        // to the most recently created one.
        handler = new HandlerClass(CpaVideoOfferActivity.this);
    }

    /**
     * Resolves the theme attribute actionBarSize to pixels. typedValue.data is still 0 for a new
     * TypedValue, and -1 comes back when the attribute can't be resolved; the TypedArray is
     * recycled because the framework pools them.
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


    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setSubtitle("");
        }
        actionBar = getSupportActionBar();

        // Back navigation finishes with RESULT_OK and no data intent.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // Home-as-up is turned on so the navigation icon is drawn for the listener above.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }


    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Distance the header can scroll before the toolbar hides; with a 240 px image and a 56 px
        // bar it is 184 px.
        float flexibleRange = mFlexibleSpaceImageHeight - mActionBarSize;

        // Translate overlay and image
        int minOverlayTransitionY = mActionBarSize - mOverlayView.getHeight();
        // The overlay follows the scroll one to one but stops at minOverlayTransitionY; with a 240
        // px overlay and a 56 px bar that floor is -184, so scrollY 100 gives -100 and scrollY 300
        // gives -184.
        ViewHelper.setTranslationY(mOverlayView, ScrollUtils.getFloat(-scrollY, minOverlayTransitionY, 0));
        // The image moves at half speed for a parallax effect; the integer division truncates, so
        // scrollY 5 gives -2.
        ViewHelper.setTranslationY(image, ScrollUtils.getFloat(-scrollY / 2, minOverlayTransitionY, 0));

        // Change alpha of overlay
        ViewHelper.setAlpha(mOverlayView, ScrollUtils.getFloat((float) scrollY / flexibleRange, 0, 1));

        // Hide the toolbar once the header has scrolled out
        if (scrollY < flexibleRange) {
            // Past the range, for example scrollY 200 against 184, the toolbar is GONE and the
            // overlay is fully opaque.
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
     * Value 0 means no connection and 1 means connected; any other value is ignored.
     */
    @Override
    public void onInternetStateChange(int wifiOrMobile) {
        switch (wifiOrMobile) {
            case 0:
                interntOn = false;
                INTERNET_STATE = 0;
                // The dialog is shown only if one exists and is not already visible, so repeated
                // offline events don't stack dialogs.
                if (alertDialog != null && !alertDialog.isShowing()) {
                    alertDialog.show();
                }
                break;
            case 1:
                interntOn = true;
                INTERNET_STATE = 1;
                if (alertDialog != null) {
                    if (alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                }
                break;
        }
    }


    /**
     * Starts the progress view and posts getCPA with the auth token, language and offer id.
     * Success passes the body to deliverResult. Failure only dismisses the blocking loader, and
     * progressView stops only when a reply reaches the getCPA case of onGetResponse.
     */
    private void initLoader() {
        progressView.start();
        Map<String, String> params = new HashMap<>();

        params.put("action", "getCPA");
        params.put("auth", userModel.getAuth());
        params.put("lang", getLangById());
        params.put("id", String.valueOf(cpaID));
        final ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
        post.execute(params, new Callback<Response>() {

            @Override
            public void success(Response response, Response response2) {
                String resp = getResponseBody(response);
                deliverResult(RequestHelper.RequestType.getCPA, resp);
            }

            @Override
            public void failure(RetrofitError error) {
                DialogManager.dismissLoader();
            }
        });
    }
    /**
     * Maps the stored language index to a code: 0 gives "ru", 1 gives "en", and any other index
     * gives an empty string.
     */
    private String getLangById() {
        String lang = "";
        switch (Prefs.getLanguage(this)) {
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
     * Reads the whole body line by line and joins the lines with no separator, so "a" and "b" on
     * two lines become "ab". An IOException is printed and whatever was read so far is returned,
     * and the reader is closed in finally.
     */
    public String getResponseBody(Response response) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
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
     * Routes a reply to onGetResponse. A reply without "error", or with exactly [0] or exactly
     * [27], goes straight through. Any other codes, for example {"error":[5]}, start a getErrors
     * request, and the reply to that decides whether stored or freshly downloaded error texts are
     * turned into an "errors_" object.
     */
    private void deliverResult(final RequestHelper.RequestType type, final String responseBody) {
        JSONObject jsonObject = deserializeResponseToJSONObject(responseBody);
        if (jsonObject.has("error")) {
            if (checkError(jsonObject)) {
                onGetResponse(type, jsonObject);
            } else {
                if (checkActual(jsonObject)) {
                    onGetResponse(type, jsonObject);

                } else {
                    // The codes are captured before the asynchronous request so the callback can
                    // build the dialog text from them.
                    final int[] errors = getErrorsInt(jsonObject);
                    // Timestamp of the last stored error list, sent so the server can tell whether
                    // the list has changed.
                    long errorsUpdated = ErrorModel.getUpdated(this);
                    final Map<String, String> request = new HashMap<>(1);
                    request.put("action", "getErrors");
                    request.put("updated", String.valueOf(errorsUpdated));
                    ApiPostSimple postSimple = restAdapter.create(ApiPostSimple.class);
                    postSimple.execute(request, new Callback<Response>() {
                        @Override
                        public void success(Response response, Response response2) {
                            String err = getResponseBody(response);
                            JSONObject errorsJson = deserializeResponseToJSONObject(err);
                            // A single code 27 in the getErrors reply means the stored texts are
                            // used as they are.
                            if (checkActual(errorsJson)) {
                                JSONObject res = getErrors(errors);
                                onGetResponse(type, res);

                            } else {
                                if (errorsJson.has("updated")) {
                                    // A missing or unreadable "updated" stays 0 and nothing is
                                    // delivered, so no error dialog appears and the loader stays
                                    // up.
                                    long updFromServer = 0;
                                    try {
                                        updFromServer = errorsJson.getLong("updated");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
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
                                            // The stored timestamp advances only when the list has
                                            // entries, but the database update below runs even
                                            // with an empty list.
                                            if (errorModels.size() > 0) {
                                                ErrorModel.setUpdated(updFromServer);
                                            }
                                            ErrorModel.updateErrorsInDatabase(CpaVideoOfferActivity.this, errorModels);
                                            // The texts are read back from the database after the
                                            // update so the newly stored models are included.
                                            JSONObject res = getErrors(errors);
                                            onGetResponse(type, res);
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // A failed getErrors request only drops the loader; the original reply
                            // is not delivered.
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
     * True only for exactly one code equal to 27; [27, 3] gives false.
     */
    private boolean checkActual(JSONObject jsonObject) {
        int[] errorsCodes = getErrorsInt(jsonObject);
        boolean res;
        res = errorsCodes != null && errorsCodes.length == 1 && errorsCodes[0] == 27;
        return res;
    }

    /**
     * True only for exactly one code equal to 0; an empty array or [0, 0] gives false.
     */
    private boolean checkError(JSONObject jsonObject) {
        boolean res = false;
        int[] errorsCodes = getErrorsInt(jsonObject);
        if (errorsCodes != null && errorsCodes.length == 1 && errorsCodes[0] == 0) {
            res = true;
        }
        return res;
    }

    /**
     * Turns the "error" array into int[]. A missing or non-array "error" leaves the empty
     * JSONArray, which Gson turns into an empty int[], so both checks above return false.
     */
    private int[] getErrorsInt(JSONObject jsonObject) {
        Gson gson = new Gson();
        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray = jsonObject.getJSONArray("error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gson.fromJson(jsonArray.toString(), int[].class);
    }

    /**
     * Builds {"errors_": [...]} from the locally stored models that match the codes. When none
     * match, the first code comes back with the general retry text.
     */
    private JSONObject getErrors(int[] errors) {
        Gson gson = new Gson();
        ArrayList<ErrorModel> errorModels = ErrorModel.getErrorsFromDatabaseOrRetry(this, errors);

        JSONObject res = new JSONObject();
        if (errorModels.size() != 0) {
            String array = gson.toJson(errorModels);
            JSONArray jArray;
            try {
                jArray = new JSONArray(array);
                // "errors_" is the key onGetResponse tests to tell an error result from data.
                res.put("errors_", jArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // An empty object has no "errors_" key, so onGetResponse treats it like a successful
            // reply of the request type.
            res = new JSONObject();
        }
        return res;
    }


    @Override
    public void onGetResponse(RequestHelper.RequestType type, JSONObject data) {
        // Error results open a dialog only when there is exactly one error model; two or more show
        // nothing, and the loader is still dismissed below.
        if (data.has("errors_")) {
            ArrayList<ErrorModel> errorModels = RequestLoader.getErrors(data);
            if (errorModels != null) {
                if (errorModels.size() == 1) {
                    ErrorModel errorModel = errorModels.get(0);
                    InfoDialogData dialogData = new InfoDialogData(getString(R.string.error), errorModel.getDescription(), android.R.drawable.ic_dialog_info);
                    showError(dialogData);
                }
            }
        } else {
            // The own-offer check runs on the cpObject held before this reply is parsed, so after
            // a getCPA reply fillContent makes the same check on the new object.
            if (cpObject != null) {
                if (userModel != null) {
                    if (cpObject.getUsersId() != null) {
                        if ((userModel.getId() !=null) &&(cpObject.getUsersId().equals(userModel.getId()))) {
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
                            // Returning here skips both the switch and the dismissLoader call at
                            // the end.
                            return;
                        }
                    }
                }
            }
            // Types without a case here, such as startCP_Video and CONFIRM_VIDEO sent by this
            // class, only reach the dismissLoader call below.
            switch (type) {

                case getCPA:
                    // The only place progressView is stopped.
                    progressView.stop();
                    // cpObject is replaced even when the parser returns null, and then the views
                    // keep their earlier content.
                    cpObject = ObjectCPParcer.parseCPAObject(data.toString());
                    if (cpObject != null) {
                        fillContent(cpObject);

                    }
                    break;
                case deleteCP:
                    // The caller gets the offer id and the status that came with the launching
                    // intent.
                    Intent intent = new Intent();
                    intent.putExtra("id", cpObject.getId());
                    intent.putExtra("status", status);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case startCP:
                    startCP(data);
                    break;
                case getUser:
                    try {
                        Gson gson = new Gson();
                        GetUserResponseModel getUserResponseModel = gson.fromJson(data.toString(), GetUserResponseModel.class);
                        UserModel model = getUserResponseModel.convertToUserModel(this);
                        // The stored auth token takes precedence over the converted model's; the
                        // model is saved only if it ends up with an auth token.
                        if (UserModel.getUserFromDatabase(this).getAuth() != null) {
                            model.setAuth(UserModel.getUserFromDatabase(this).getAuth());
                        }
                        if (model.getAuth() != null) {
                            UserModel.updateUserInDatabase(this, model);
                            userModel = model;
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    break;
                case banList:
                    // Collects the "apps" strings and passes them to updateBundles; the helper is
                    // closed in finally even when the JSON is malformed.
                    ArrayList<String> bundles = new ArrayList<>();
                    BanDatabaseHelper banDatabaseHelper = new BanDatabaseHelper(this);
                    try {
                        banDatabaseHelper.open();
                        JSONObject origin = new JSONObject(data.toString());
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

            }
        }
        DialogManager.dismissLoader();
    }

    /**
     * Posts the dialog data to the static handler instead of showing it directly; HandlerClass
     * builds and shows the dialog when the message is handled.
     */
    protected void showError(InfoDialogData infoDialogData) {
        Message msg = handler.obtainMessage(WHAT_SHOW_DIALOG, infoDialogData);
        handler.sendMessage(msg);
    }

    /**
     * Null or unparsable text becomes an empty object, which has no "error" key, so deliverResult
     * passes it straight to onGetResponse.
     */
    private JSONObject deserializeResponseToJSONObject(String response) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(response);
        } catch (NullPointerException | JSONException e) {
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    private void startCP(JSONObject data) {
        String link = "";
        try {
            link = new JSONObject(data.toString()).getString("link");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            if (link.length() > 0) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(link)));
                    finish();
                } catch (ActivityNotFoundException e1) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://" + link)));
                        finish();

                    } catch (ActivityNotFoundException j) {
                        j.printStackTrace();
                    }
                    e1.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static and shared by every instance; assigned in initAllUtils and used by showError.
     */
    private static Handler handler;
    /**
     * Set by onInternetStateChange.
     */
    private boolean interntOn = true;


    private void fillContent(CPObject object) {


       // The point text comes from the cpObject field, not the parameter; both callers pass that
       // same object.
       tvPointDescription.setText(cpObject.getPoint());

        // The offer type is overwritten with this screen's mode before anything is shown.
        object.setType(this.mode);
        // Compares the ids the other way round from onGetResponse; an offer without a user id is
        // no one's own.
        if (object.getUsersId() != null && object.getUsersId().equals(userModel.getId())) {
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
            if (object.getTitle() != null) {
                title.setText(object.getTitle());
            }

            if (object.getDescr() != null) {
                descr.setText(object.getDescr());
            }

            // Concatenating with "" turns the numbers into text; setText with a bare int would be
            // looked up as a string resource id.
            days.setText("" + object.getReqdays());
            cost.setText(object.getReward() + "");
            if (object.getImage() != null) {
                ImageLoader.getInstance()
                        .displayImage(getString(R.string.files_url) + object.getImage(), image, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                // A fixed placeholder replaces the header when the download fails.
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
            // The moderation switch has only a default branch, so every moderation value goes to
            // the status switch.
            switch (cpObject.getModering()) {
                default:
                    // Status -2 disables both buttons, -1 offers start, 0 and 1 show the check row
                    // with continue and check, 2 and 3 offer delete; any other value keeps the
                    // labels from the layout.
                    switch (cpObject.getStatus()) {
                        case -2:
                            lowerButton.setText(getString(R.string.offer_deinstalled));
                            upperButton.setText(getString(R.string.offer_deinstalled));
                            // With the listeners removed, clicks on these buttons never reach
                            // onClick.
                            lowerButton.setOnClickListener(null);
                            upperButton.setOnClickListener(null);
                            break;
                        case -1:
                            lowerButton.setText(getString(R.string.offer_start));
                            upperButton.setText(getString(R.string.offer_start));
                            break;
                        case 0:
                            // The check row holds pb_check, which onClick turns into a delete for
                            // status 0 and 1.
                            llCheck.setVisibility(View.VISIBLE);
                            upperButton.setText(getString(R.string.offer_continue));
                            lowerButton.setText(getString(R.string.offer_check));
                            break;
                        case 1:
                            llCheck.setVisibility(View.VISIBLE);
                            upperButton.setText(getString(R.string.offer_continue));
                            lowerButton.setText(getString(R.string.offer_check));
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
                    break;
            }
            ArrayList<CategoryModel> categoryModels = CategoryModel.getCategoryFromDatabase(this);
            // Every category with a matching id is applied, so if ids repeat the last match wins.
            for (CategoryModel model : categoryModels) {
                if (cpObject.getCategory_id() == model.getId()) {
                    if (model.getName() != null) {
                        tvCategory.setText(model.getName());
                    }
                    if (model.getImage() != null) {
                        ImageLoader.getInstance().displayImage(getString(R.string.files_url) + model.getImage(), rivCategory);

                    }
                }
            }
            // The expand button shows only for long descriptions, and also when the description is
            // null, since isTooLarge returns true then.
            if (!isTooLarge(descr, cpObject.getDescr())) {
                expandText.setVisibility(View.GONE);
            } else {
                expandText.setVisibility(View.VISIBLE);
            }
            // Both null and empty logo paths skip the download and keep the layout's logo.
            if (cpObject.getLogo() != null) {
                if (cpObject.getLogo().length() > 0)
                    ImageLoader.getInstance().displayImage(getString(R.string.files_url) + cpObject.getLogo(), logoView);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Bottom-bar taps go straight to selectItem. Any other click, meaning the offer buttons,
        // first needs a complete profile and then follows a table of status and button, for
        // example status 0 with pb_start opens the CHECK tab.
        switch (v.getId()) {
            case R.id.pb_more:
                // 9999 lines effectively removes the limit; tvDescr is the same view fillContent
                // writes the description into.
                tvDescr.setMaxLines(9999);
                vMore.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
                break;
            case R.id.pb_more_point:

                tvPointDescription.setMaxLines(9999);
                break;
            case R.id.ll_cabinet:
                // The ordinal of the chosen tab is handed back to MainActivitySlidingMenu as
                // "position".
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
                // Reread from the database so profile changes made since onCreate count.
                userModel = UserModel.getUserFromDatabase(this);
                // A complete profile needs a phone of at least 9 characters, a non-empty email and
                // a non-empty nick; a phone of 8 characters opens the post-registration dialog
                // instead.
                if (userModel.getPhone() != null && userModel.getPhone().length() >= 9 && userModel.getEmail() != null && userModel.getEmail().length() != 0 && !userModel.getNick().isEmpty()) {
                    // The status checks are separate ifs, but the status doesn't change between
                    // them, so at most one block acts on a click.
                    if (cpObject.getStatus() == -1) {
                        switch (v.getId()) {
                            case R.id.pb_install:
                                initDialogCPAYouTubeFrag(cpObject);
                                break;
                            case R.id.pb_start:
                                initDialogCPAYouTubeFrag(cpObject);
                                break;
                        }
                    }
                    if (cpObject.getStatus() == 0) {
                        switch (v.getId()) {
                            case R.id.pb_install:
                                initDialogCPAYouTubeFrag(cpObject);
                                break;
                            case R.id.pb_start:
                                    selectItem(MainActivitySlidingMenu.Position.CHECK.ordinal());
                                break;
                            case R.id.pb_check:
                                initDeleting();
                                break;
                        }
                    }

                    if (cpObject.getStatus() == 1) {
                        switch (v.getId()) {
                            case R.id.pb_install:
                                initDialogCPAYouTubeFrag(cpObject);
                                break;
                            case R.id.pb_start:
                                // Status 1 with pb_start only shows a notice; its OK button does
                                // nothing beyond closing the dialog.
                                new AlertDialog.Builder(this).setTitle(R.string.warning).setMessage(R.string.confirm_alert).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
                                break;
                            case R.id.pb_check:
                                initDeleting();
                                break;
                        }
                    }


                    // For status 2 and 3 every offer button leads to the same delete confirmation.
                    if (cpObject.getStatus() == 2) {
                        switch (v.getId()) {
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
                        switch (v.getId()) {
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
                } else {
                    DialogPostReg dialogPostReg = new DialogPostReg();
                    dialogPostReg.show(getSupportFragmentManager(), "DialogPostReg");
                }
                break;
        }
    }
    private void initDialogCPAYouTubeFrag(CPObject cpObject) {
        // The dialog gets the offer and this activity, which implements DialogCPAView with
        // startCPA and startCPAYouTube.
        dialogCPAYouTubeFrag = new DialogCPAYouTubeFrag(cpObject,this);
        dialogCPAYouTubeFrag.show(getSupportFragmentManager(), "DialogCPAFragment");
    }

    private void startYouTubeActivity(CPObject cpObject) {

        Intent intent = new Intent(CpaVideoOfferActivity.this, YouTubeActivity.class);
        // The offer link is passed as the video id and the required days as the delay; the result
        // comes back to onActivityResult under YOUTUBE_REQUEST.
        intent.putExtra(YouTubeActivity.EXTRA_VIDEO_ID,cpObject.getLink());
        intent.putExtra(YouTubeActivity.EXTRA_VIDEO_DELAY, cpObject.getReqdays());
        startActivityForResult(intent, YOUTUBE_REQUEST);

    }

    private int bottomMenuPosition = 0;

    /**
     * The CHECK tab is opened for a result with the offer's extras copied from the launching
     * intent. Any other tab is not started here: the intent is returned to the caller with result
     * code 10 and this activity finishes.
     */
    private void selectItem(int position) {
        Intent intent = new Intent(CpaVideoOfferActivity.this,
                MainActivitySlidingMenu.class);
        intent.putExtra("position", position);
        if (position == MainActivitySlidingMenu.Position.CHECK.ordinal()) {
            intent.putExtra("created", getIntent().getLongExtra("created", 0));
            intent.putExtra("mode", mode);
            intent.putExtra("id", id);
            intent.putExtra("status", getIntent().getIntExtra("status", -1));
            intent.putExtra("pageNumber", getIntent().getIntExtra("pagenumber", 0));
            intent.putExtra("check", 1);
            startActivityForResult(intent,3);
        } else {
            setResult(10, intent);
            finish();
        }
    }

    /**
     * Compares the text's single-line width in the view's paint with twice the screen width minus
     * 20 px. On a 1080 px screen the limit is 2120 px, so text measuring 2500 px counts as too
     * large; a null view or text also counts as too large.
     */
    private boolean isTooLarge(TextView text, String newText) {
        if (text == null || newText == null)
            return true;

        float w = text.getPaint().measureText(newText);
        text.measure(0, 0);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        return w >= 2 * (width - 20);
    }

    /**
     * Asks for confirmation first, and only the positive button sends deleteCP. The type is 0 for
     * mode 0 or 2 and 1 otherwise, so mode 1 sends "1"; the no button does nothing.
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
                        final ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
                        post.execute(params, new Callback<Response>() {

                            @Override
                            public void success(Response response, Response response2) {
                                // deliverResult runs first. Only a deleteCP reply without errors,
                                // which already does the same inside onGetResponse, goes on to set
                                // the result and finish; an error reply leaves the screen to its
                                // dialog.
                                String resp = getResponseBody(response);
                                deliverResult(RequestHelper.RequestType.deleteCP, resp);
                                if (!isFinishing()) return;
                                Intent intent = new Intent();
                                intent.putExtra("id", cpObject.getId());
                                intent.putExtra("status", status);
                                setResult(RESULT_OK, intent);
                                finish();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // A failed delete only drops the loader, and the screen stays
                                // open.
                                DialogManager.dismissLoader();
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    /**
     * A new receiver is registered on each call and this activity observes it for connectivity
     * changes.
     */
    private void registerInternetListener() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        myReceiver = new InternetReceiver();
        registerReceiver(myReceiver, filter);
        internetSubject = myReceiver;
        internetSubject.registerObserver(CpaVideoOfferActivity.this);
    }

    /**
     * Must follow registerInternetListener; onPause always comes after an onResume, which
     * registered the receiver.
     */
    private void unregisterInternetListener() {

        internetSubject.removeObserver(this);
        unregisterReceiver(myReceiver);
    }

    @Override
    protected void onDestroy() {
        // Removes the RequestHelper observer registration added in onResume.
        requestHelperRetrofit.removeObserver(this);
        super.onDestroy();
    }

    /**
     * Shows the blocking loader and posts startCP with the offer id and mode as type. The reply
     * goes through deliverResult as startCP_Video, and the loader is dismissed again after
     * delivery.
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
        // The auth token is kept out of the log
        Map<String, String> loggedParams = new HashMap<>(params);
        loggedParams.remove("auth");
        log(loggedParams.toString());
        final ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
        post.execute(params, new Callback<Response>() {

            @Override
            public void success(Response response, Response response2) {
                String resp = getResponseBody(response);
                deliverResult(RequestHelper.RequestType.startCP_Video, resp);
                DialogManager.dismissLoader();
            }

            @Override
            public void failure(RetrofitError error) {
                DialogManager.dismissLoader();
            }
        });
    }

    /**
     * The first time, the offer is started on the server and YouTubeActivity is opened. Once the
     * offer has been opened, the link is viewed directly: a link containing "v=" is used as is,
     * and anything else is treated as a bare video id and appended to the watch address.
     */
    @Override
    public void startCPAYouTube() {
        if (!cpObject.isWasOpen()) {
            startCPA();
            startYouTubeActivity(cpObject);
        } else {
            if (cpObject.getLink().contains("v=")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cpObject.getLink())));
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + cpObject.getLink())));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
            // Only the YouTubeActivity request is handled; the request code 3 from the CHECK tab
            // has no handling here.
            if (requestCode == YOUTUBE_REQUEST) {
                if (resultCode == RESULT_OK) {
                    // The confirmation is sent before the video is opened outside the app, so it
                    // goes out even if no app can view the link.
                    sendVideoConfirm();
                    if (cpObject.getLink().contains("v=")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cpObject.getLink())));
                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + cpObject.getLink())));
                    }
                }
            }
    }

    /**
     * Posts confirmVideo with the offer id and sends the reply through deliverResult as
     * CONFIRM_VIDEO. No loader is shown here, but one is dismissed after the reply or on failure.
     */
    private void sendVideoConfirm() {
        Map<String, String> params = new HashMap<>(5);
        params.put("action", "confirmVideo");
        params.put("auth", userModel.getAuth());
        params.put("id", String.valueOf(id));
        // The auth token is kept out of the log
        Map<String, String> loggedParams = new HashMap<>(params);
        loggedParams.remove("auth");
        log(loggedParams.toString());
        final ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
        post.execute(params, new Callback<Response>() {

            @Override
            public void success(Response response, Response response2) {
                String resp = getResponseBody(response);
                deliverResult(RequestHelper.RequestType.CONFIRM_VIDEO, resp);
                DialogManager.dismissLoader();
            }

            @Override
            public void failure(RetrofitError error) {
                DialogManager.dismissLoader();
            }
        });

    }

    /**
     * Logs under this activity's TAG at info level.
     */
    private void log(String message){
        Log.i(TAG, message);
    }

    /**
     * Builds a DialogMessage from InfoDialogData on the handler's thread.
     * getSupportFragmentManager resolves to the enclosing activity because this is an inner class.
     */
    private class HandlerClass extends Handler {
        private final WeakReference<CpaVideoOfferActivity> mTarget;
        private InfoDialogData infoDialogData;
        private DialogMessage dialogMessage;

        public HandlerClass(CpaVideoOfferActivity context) {
            mTarget = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_SHOW_DIALOG:
                    try {
                        infoDialogData = (InfoDialogData) msg.obj;
                        // The dialog comes from DialogMessage.getInstanse(), and its title, body
                        // and icon are set before the isAdded check.
                        dialogMessage = DialogMessage.getInstanse();
                        dialogMessage.setTitle(infoDialogData.getTitle());
                        dialogMessage.setBody(infoDialogData.getBody());
                        dialogMessage.setIcon(infoDialogData.getIcon());
                        dialogMessage.setCancelable(false);
                        // A dialog that is already added is not shown again.
                        if (!dialogMessage.isAdded()) {
                            dialogMessage.show(getSupportFragmentManager()
                                    , "DialogMessage in activity: " + this + " line: " + Thread.currentThread().getStackTrace());
                        }
                    } catch (Exception e) {
                        // Any failure while building or showing the dialog is printed and
                        // swallowed, so the error message is lost and the screen keeps running.
                        e.printStackTrace();
                    }
                    break;

            }
        }
    }

}
