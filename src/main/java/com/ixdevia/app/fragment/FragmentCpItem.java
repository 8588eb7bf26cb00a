/*
 * Shows a paged, pull-to-refresh list of CPObject entries fetched from the server by form POST
 * calls made through the app's shared RestAdapter. initLoader sends the page-1 request, or a
 * chained pair of requests, chosen by pageNumber and mode. Each reply is read by getResponseBody,
 * screened for error codes by deliverResult, and merged into cpObjects by onGetResponse.
 * onGetResponse then removes duplicates, builds or notifies the adapter, and usually arms the
 * scroll listener from initPagination. That listener sends the next page for the current mode once
 * the last row is on screen, and it stays detached until onGetResponse or listFailed puts it back.
 * The fields loaderPage, loadStart, loadMore, loadMoreItems, mode and cpObjects are shared by
 * these steps and by the refresh, resume, activity-result and saved-state paths.
 */
package com.ixdevia.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.activity.MainActivitySlidingMenu;
import com.ixdevia.app.activity.ReferralCpaActivity;
import com.ixdevia.app.adapter.RecyclerCPAdapder;
import com.ixdevia.app.application.App;
import com.ixdevia.app.cashpumpapi.RequestLoader;
import com.ixdevia.app.cashpumpapi.parsers.ListCPParser;
import com.ixdevia.app.entity.CPObject;
import com.ixdevia.app.entity.ErrorModel;
import com.ixdevia.app.entity.InfoDialogData;
import com.ixdevia.app.server_api_new.RequestHelper;
import com.ixdevia.app.server_api_new.requests.ApiPostSimple;
import com.ixdevia.app.utils.Prefs;
import com.ixdevia.app.view.ProgressView;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Takes loader callbacks and ObservableRecyclerView scroll callbacks. The scroll callbacks do
 * nothing, and paging is driven by the RecyclerView.OnScrollListener set in initPagination.
 */
public class FragmentCpItem extends BaseFragment implements LoaderManager.LoaderCallbacks<JSONObject>,
        ObservableScrollViewCallbacks {

    public static final String ARGUMENT_LIST = "list";
    public static final String TAG = "FragmentCpItem";
    /**
     * Read once in onActivityCreated into pageNumber and mode. getArguments must hold the bundle,
     * and a missing key reads as 0.
     */
    public static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    public static final String ARGUMENT_MODE = "arg_mode";
    /**
     * Last page number requested. initLoader resets it to 1, each scroll load increments it before
     * sending, listFailed gives it back on failure, and it survives recreation through the saved
     * state.
     */
    private int loaderPage = 1;
    /**
     * True from the moment a scroll load is triggered until its reply reaches onGetResponse or
     * fails in listFailed. While it is true, the scroll listener neither measures nor sends.
     */
    private boolean loadStart = false;
    /**
     * Set false when a reply page parses empty, which stops further scroll loads. Refresh and
     * onResume set it true again before reloading.
     */
    private boolean loadMoreItems = true;

    private View view;
    private ObservableRecyclerView mRecyclerView;

    private ProgressView pvMain;
    private RecyclerCPAdapder cpAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Entries shown by the adapter. Each reply merges into this list, refresh and onResume replace
     * it with a new empty list before reloading, and onSaveInstanceState stores it.
     */
    private ArrayList<CPObject> cpObjects;
    /**
     * Scroll metrics recomputed on each scroll event in initPagination to decide whether the last
     * row is on screen.
     */
    private int pastVisiblesItems, visibleItemCount, totalItemCount;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ShowcaseView showcaseView;

    /**
     * True when the last scroll found the last row visible. onGetResponse and onLoadFinished read
     * it to notify the existing adapter instead of building a new one, then clear it.
     */
    private boolean loadMore;
    /**
     * pageNumber is the tab argument: -1 is the all page, 1 to 4 are status pages, and 13 forces
     * mode 1; other values are sent as category_id on listCPA requests. mode picks which request
     * is sent and how a getStatusCP reply is merged.
     */
    private int pageNumber, mode;
    private RestAdapter restAdapter;
    private TextView tvNoItems;
    /**
     * Sent as country_id with every listCPA and listCPI request, and replaced from Prefs in
     * onActivityCreated before the first request.
     */
    int countryId = 2;
    /**
     * Request code for opening an entry with startActivityForResult; onActivityResult does not
     * check it.
     */
    public static final int REQUEST_OPEN_OFFER = 999;

    /**
     * Anchor view for the help showcase; initHelp looks it up again by id through ViewTarget.
     */
    private View viewTarget;
    private MenuItem menuItem;



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params from the XML are not resolved
        // against the container.
        view = inflater.inflate(R.layout.fragment_cpa_list, null, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every later use of pvMain is null-checked, so a layout without prgb_main still works.
        mRecyclerView = (ObservableRecyclerView) view.findViewById(R.id.listview);
        tvNoItems = (TextView) view.findViewById(R.id.tv_no_items);
        pvMain = (ProgressView) view.findViewById(R.id.prgb_main);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activity_main_swipe_refresh_layout);
        viewTarget = view.findViewById(R.id.view_target);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restAdapter and countryId are set before initLoader below, which reads both.
        restAdapter = ((App) getActivity().getApplication()).getRestAdapter();
        getCountryId();
        mRecyclerView.setScrollViewCallbacks(this);
        // This is only a starting value: initLoader overwrites mode for pageNumber 13 and for
        // pageNumber 1 to 4.
        mode = getArguments().getInt(ARGUMENT_MODE);
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
        layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        // A fresh start shows the progress view and asks for page 1. A restored fragment rebuilds
        // the list from the bundle without sending a request.
        if (savedInstanceState == null) {
            cpObjects = new ArrayList<>();
            if (pvMain != null) {
                pvMain.start();
            }
            initLoader();
        } else {
            // Cleared so the next reply builds a new adapter rather than notifying the one made
            // here.
            loadMore = false;
            loaderPage = savedInstanceState.getInt("loaderPage");
            // A bundle without the list yields null, which is replaced with an empty list so later
            // merges can add to it.
            cpObjects = savedInstanceState.getParcelableArrayList("cpObjects");
            if (cpObjects == null) {
                cpObjects = new ArrayList<>();
            }
            // Scroll paging is not armed on this path. When this adapter has items, onResume
            // reloads page 1 and that reply arms it; with no items nothing is reloaded.
            cpAdapter = new RecyclerCPAdapder(cpObjects, this, mode, pageNumber);
            mRecyclerView.setAdapter(cpAdapter);
            if (cpAdapter.getItemCount() == 0) {
                tvNoItems.setVisibility(View.VISIBLE);
            } else {
                tvNoItems.setVisibility(View.GONE);
            }
        }
        // A pull on an enabled refresh layout reloads the tab from page 1.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                // A new empty list, so the merge in onGetResponse keeps only the fresh page-1
                // data. loadMoreItems is reopened because an empty page seen earlier no longer
                // applies.
                cpObjects = new ArrayList<>();
                initLoader();
                loadMoreItems = true;
            }
        });
    }

    /**
     * Reads the country stored in Prefs; the default of 2 holds only until this runs.
     */
    private void getCountryId() {
        countryId = Prefs.getCountry(context);
    }


    /**
     * Replaces the RecyclerView's scroll listener with one that toggles pull-to-refresh, shows the
     * action bar at the top and, when the last row is visible, sends the next page for the current
     * mode. The listener removes itself when it triggers, so at most one page request is sent per
     * arming.
     */
    private void initPagination() {

        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Pull-to-refresh is enabled only while position 0 is the first visible row, so a
                // downward drag in mid-list scrolls instead of refreshing. With no children, the
                // enabled state is left unchanged.
                if (layoutManager.getChildCount() != 0) {
                    boolean enable = layoutManager.findFirstVisibleItemPosition() == 0;
                    swipeRefreshLayout.setEnabled(enable);
                }


                // While a page request is in flight, nothing is measured or sent.
                if (!loadStart) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
                    // Casts the host to MainActivitySlidingMenu, so this fragment must be hosted
                    // by that activity.
                    if (pastVisiblesItems == 0) {
                        ((MainActivitySlidingMenu) getActivity()).getSupportActionBar().show();
                    }
                    // Worked example: 5 visible rows starting at position 15 of 20 gives 5 + 15 >=
                    // 20, so loadMore is true. Starting at position 10 gives 15 < 20, so it is
                    // false.
                    loadMore = (visibleItemCount + pastVisiblesItems) >= totalItemCount;
                    // Once an empty page has cleared loadMoreItems, reaching the end sends
                    // nothing.
                    if (loadMore && loadMoreItems) {
                        // Detached first so that further scroll events cannot send a second
                        // request. onGetResponse or listFailed calls initPagination again.
                        mRecyclerView.setOnScrollListener(null);
                        loadStart = true;

                        // The four mode checks are separate ifs, but they compare against distinct
                        // enum ordinals, so at most one matches.
                        if (mode == MainActivitySlidingMenu.Mode.CPA.ordinal()) {

                            // Incremented before sending, and listFailed decrements it if the
                            // request fails. With loaderPage 1 after the first page, this asks for
                            // page 2.
                            loaderPage++;
                            Map<String, String> params = new HashMap<>(6);
                            params.put("action", "listCPA");
                            params.put("auth", auth);
                            params.put("page", "" + loaderPage);
                            // The all page (-1) sends no category_id.
                            if (pageNumber != -1) {
                                params.put("category_id", "" + pageNumber);
                            }
                            params.put("lang", getLangById());
                            params.put("country_id", "" + countryId);

                            // A new proxy is made per request over the shared adapter. Retrofit 1
                            // delivers these callbacks on the Android main thread, so
                            // deliverResult and onGetResponse may touch views.
                            ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
                            post.execute(params, new Callback<Response>() {

                                @Override
                                public void success(Response response, Response response2) {
                                    String resp = getResponseBody(response);
                                    deliverResult(RequestHelper.RequestType.listCPA, resp);

                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    listFailed(error, true);
                                }
                            });
                        }

                        // Same paging as above for listCPI, which sends device_type instead of a
                        // category.
                        if (mode == MainActivitySlidingMenu.Mode.CPI.ordinal()) {

                            loaderPage++;
                            Map<String, String> params = new HashMap<>(5);
                            params.put("action", "listCPI");
                            params.put("auth", auth);
                            params.put("page", "" + loaderPage);
                            params.put("lang", getLangById());
                            params.put("device_type", "1");
                            params.put("country_id", "" + countryId);

                            ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
                            post.execute(params, new Callback<Response>() {

                                @Override
                                public void success(Response response, Response response2) {
                                    String resp = getResponseBody(response);
                                    deliverResult(RequestHelper.RequestType.listCPI, resp);

                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    listFailed(error, true);
                                }
                            });
                        }

                        // Status list with type 1; the status value is derived from pageNumber
                        // below.
                        if (mode == MainActivitySlidingMenu.Mode.CPA_STATE.ordinal()) {

                            loaderPage++;
                            Map<String, String> params = new HashMap<>(7);
                            params.put("action", "getStatusCP");
                            params.put("auth", auth);
                            params.put("page", "" + loaderPage);
                            params.put("type", "1");
                            params.put("device_type", "1");

                            // pageNumber 2 sends no status, pageNumber 3 sends 0, and pageNumber 5
                            // sends 2.
                            if (pageNumber - 1 != 1) {
                                params.put("status", "" + (pageNumber - 1 - 2));
                            }

                            params.put("lang", getLangById());
                            ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
                            post.execute(params, new Callback<Response>() {

                                @Override
                                public void success(Response response, Response response2) {
                                    String resp = getResponseBody(response);
                                    deliverResult(RequestHelper.RequestType.getStatusCP, resp);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    listFailed(error, true);
                                }
                            });
                        }

                        // Status list with type 0 instead of 1.
                        if (mode == MainActivitySlidingMenu.Mode.MYAPP.ordinal()) {

                            loaderPage++;
                            Map<String, String> params = new HashMap<>(7);
                            params.put("action", "getStatusCP");
                            params.put("auth", auth);
                            params.put("page", "" + loaderPage);
                            params.put("type", "0");
                            params.put("device_type", "1");
                            // pageNumber 1 sends no status and pageNumber 4 sends 1.
                            if (pageNumber != 1) {
                                params.put("status", "" + (pageNumber - 3));
                            }
                            params.put("lang", getLangById());
                            ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
                            post.execute(params, new Callback<Response>() {

                                @Override
                                public void success(Response response, Response response2) {
                                    String resp = getResponseBody(response);
                                    deliverResult(RequestHelper.RequestType.getStatusCP, resp);

                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    listFailed(error, true);
                                }
                            });
                        }

                    }

                }

            }
        });
    }


    /**
     * A failed list request stops the progress views and the refresh spinner and says so. A failed
     * scroll load gives its page back and puts the scroll listener back, so the next scroll asks
     * for that page again.
     */
    private void listFailed(RetrofitError error, boolean scrollLoad) {
        if (scrollLoad) {
            loaderPage--;
            loadStart = false;
            initPagination();
        }
        swipeRefreshLayout.setRefreshing(false);
        if (pvMain != null) {
            pvMain.stop();
        }
        showFailure(error);
    }

    /**
     * Starts the tab over: sends the page-1 request or requests for the tab, leaving merging and
     * display to onGetResponse. It is called on first creation, refresh, resume with items, and a
     * failed result removal.
     */
    private void initLoader() {

        // Every first load restarts paging at page 1, and each branch below asks for page 1.
        loaderPage = 1;
        // pageNumber 13 forces mode 1. Since 13 is neither -1 nor within 1 to 4, it reaches the
        // listCPA request in the last branch.
        if (pageNumber == 13) {
            mode = 1;
        }
        // The all page requests page 1 of listCPI and, only after that succeeds, page 1 of
        // listCPA. The CPA entries end up after the CPI ones.
        if (pageNumber == -1) {

            Map<String, String> params = new HashMap<>();
            params.put("action", "listCPI");
            params.put("auth", auth);
            params.put("page", "1");
            params.put("lang", getLangById());
            params.put("device_type", "1");
            params.put("country_id", "" + countryId);
            // A final local copy, so the nested callback can reuse it for the second request.
            final RestAdapter restAdapter = ((App) getActivity().getApplication()).getRestAdapter();
            ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
            post.execute(params, new Callback<Response>() {

                @Override
                public void success(Response response, Response response2) {
                    String resp = getResponseBody(response);
                    // The CPI page is handled before the CPA request is sent. A CPI failure means
                    // the CPA request is never sent.
                    deliverResult(RequestHelper.RequestType.listCPI, resp);

                    // The CPA list is requested once the CPI list has arrived
                    Map<String, String> params = new HashMap<>();
                    params.put("action", "listCPA");
                    params.put("auth", auth);
                    params.put("page", "1");
                    // pageNumber is -1 in this branch, so category_id is not added here.
                    if (pageNumber != -1) {
                        params.put("category_id", "" + pageNumber);
                    }
                    params.put("lang", getLangById());
                    params.put("country_id", "" + countryId);
                    ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
                    post.execute(params, new Callback<Response>() {

                        @Override
                        public void success(Response response, Response response2) {
                            String resp = getResponseBody(response);
                            deliverResult(RequestHelper.RequestType.listCPA, resp);

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            listFailed(error, false);
                        }


                    });

                }

                @Override
                public void failure(RetrofitError error) {
                    listFailed(error, false);
                }
            });

        } else {
            // pageNumber 1 to 4 loads two status lists in sequence: type 0 while mode is 2, then
            // type 1 after mode becomes 3.
            if (pageNumber >= 1 && pageNumber <= 4) {
                mode = 2;
                Map<String, String> params = new HashMap<String, String>(7);
                params.put("action", "getStatusCP");
                params.put("auth", auth);
                params.put("page", "1");
                params.put("type", "0");
                params.put("device_type", "1");

                // pageNumber 1 sends no status; pageNumber 2, 3 and 4 send 0, 1 and 2.
                if (pageNumber != 1) {
                    params.put("status", "" + (pageNumber - 2));
                }
                params.put("lang", getLangById());
                RestAdapter restAdapter = ((App) getActivity().getApplication()).getRestAdapter();
                ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
                post.execute(params, new Callback<Response>() {

                    @Override
                    public void success(Response response, Response response2) {
                        String resp = getResponseBody(response);
                        deliverResult(RequestHelper.RequestType.getStatusCP, resp);
                        // Set after deliverResult is called for the first reply, so a reply
                        // handled at once is processed with mode 2. mode stays 3 for the second
                        // reply and for later scroll paging.
                        mode = 3;
                        Map<String, String> params = new HashMap<>(7);
                        params.put("action", "getStatusCP");
                        params.put("auth", auth);
                        params.put("page", "1");
                        params.put("type", "1");
                        params.put("device_type", "1");
                        if (pageNumber != 1) {
                            params.put("status", "" + (pageNumber - 2));
                        }
                        params.put("lang", getLangById());
                        // The fragment can be detached by the time the first reply arrives.
                        // Without an activity there is no application to take the RestAdapter
                        // from, so the second request is dropped.
                        if (getActivity() == null) return;
                        RestAdapter restAdapter = ((App) getActivity().getApplication()).getRestAdapter();
                        ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
                        post.execute(params, new Callback<Response>() {

                            @Override
                            public void success(Response response, Response response2) {
                                String resp = getResponseBody(response);
                                deliverResult(RequestHelper.RequestType.getStatusCP, resp);

                            }

                            @Override
                            public void failure(RetrofitError error) {
                                listFailed(error, false);
                            }
                        });
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        listFailed(error, false);
                    }
                });
            } else {

                // For other page numbers, the current mode picks one page-1 request: 1 is listCPA,
                // 0 is listCPI, 3 is a type 1 status list, and 2 is a type 0 status list. Any
                // other mode sends nothing.
                if (mode == 1) {

                    Map<String, String> params = new HashMap<>();
                    params.put("action", "listCPA");
                    params.put("auth", auth);
                    params.put("page", "1");
                    if (pageNumber != -1) {
                        params.put("category_id", "" + pageNumber);
                    }
                    params.put("lang", getLangById());
                    params.put("country_id", "" + countryId);

                    // Uses the restAdapter field set in onActivityCreated, whereas the other
                    // branches fetch it from the activity again.
                    ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
                    post.execute(params, new Callback<Response>() {

                        @Override
                        public void success(Response response, Response response2) {
                            String resp = getResponseBody(response);
                            Log.d(TAG, "initLoader resp : " + resp);
                            deliverResult(RequestHelper.RequestType.listCPA, resp);

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            listFailed(error, false);
                        }
                    });
                }

                if (mode == 0) {

                    Map<String, String> params = new HashMap<>(5);
                    params.put("action", "listCPI");
                    params.put("auth", auth);
                    params.put("page", "1");
                    params.put("lang", getLangById());
                    params.put("device_type", "1");
                    params.put("country_id", "" + countryId);
                    RestAdapter restAdapter = ((App) getActivity().getApplication()).getRestAdapter();
                    ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
                    post.execute(params, new Callback<Response>() {

                        @Override
                        public void success(Response response, Response response2) {
                            String resp = getResponseBody(response);
                            deliverResult(RequestHelper.RequestType.listCPI, resp);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            listFailed(error, false);
                        }
                    });
                }
                if (mode == 3) {

                    Map<String, String> params = new HashMap<>(7);
                    params.put("action", "getStatusCP");
                    params.put("auth", auth);
                    params.put("page", "1");
                    params.put("type", String.valueOf(1));
                    params.put("device_type", "1");
                    if (pageNumber != 1) {
                        params.put("status", "" + (pageNumber - 2));
                    }
                    params.put("lang", getLangById());

                    RestAdapter restAdapter = ((App) getActivity().getApplication()).getRestAdapter();
                    ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
                    post.execute(params, new Callback<Response>() {

                        @Override
                        public void success(Response response, Response response2) {
                            String resp = getResponseBody(response);
                            deliverResult(RequestHelper.RequestType.getStatusCP, resp);

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            listFailed(error, false);
                        }
                    });
                }
                if (mode == 2) {

                    Map<String, String> params = new HashMap<>(7);
                    params.put("action", "getStatusCP");
                    params.put("auth", auth);
                    params.put("page", "1");
                    params.put("type", String.valueOf(0));
                    params.put("device_type", "1");
                    if (pageNumber != 1) {
                        params.put("status", "" + (pageNumber - 2));
                    }
                    params.put("lang", getLangById());
                    RestAdapter restAdapter = ((App) getActivity().getApplication()).getRestAdapter();
                    ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
                    post.execute(params, new Callback<Response>() {

                        @Override
                        public void success(Response response, Response response2) {
                            String resp = getResponseBody(response);
                            deliverResult(RequestHelper.RequestType.getStatusCP, resp);

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            listFailed(error, false);
                        }
                    });
                }
            }


        }
    }


    /**
     * Common end of every reply: shows a single server error, or merges the page into cpObjects,
     * drops duplicates, rebinds or notifies the adapter, toggles the empty text and rearms scroll
     * paging.
     */
    @Override
    public void onGetResponse(RequestHelper.RequestType type, JSONObject data) {
        // The refresh spinner is stopped for error replies too.
        swipeRefreshLayout.setRefreshing(false);
        // An error reply shows at most one dialog: only when there is exactly one error whose code
        // is not 23 and the fragment is still attached. On this path cpObjects, the adapter,
        // loadStart and the scroll listener are left as they are.
        if (data.has("errors_")) {
            ArrayList<ErrorModel> errorModels = RequestLoader.getErrors(data);
            if (errorModels != null) {
                if (errorModels.size() == 1) {
                    if (errorModels.get(0).getCode() != 23) {
                        if (isAdded()) {
                            InfoDialogData dialogData = new InfoDialogData(
                                    getString(R.string.error),
                                    errorModels.get(0).getDescription(),
                                    android.R.drawable.ic_dialog_info);
                            showError(dialogData);
                        }

                    }


                }
            }
        } else {
            // Each case merges the new page into cpObjects and clears loadMoreItems when the page
            // parsed empty. A getStatusCP reply under any mode other than MYAPP or CPA_STATE
            // leaves the list unchanged.
            switch (type) {
                case listCPI:

                    // Old entries go first, then the new page, so order is kept. An entry equal to
                    // one already loaded, by CPObject's equals and hashCode, is kept once at its
                    // first position.
                    LinkedHashSet<CPObject> linkedCPISetObjects = new LinkedHashSet<>();
                    linkedCPISetObjects.addAll(cpObjects);
                    linkedCPISetObjects.addAll(ListCPParser.parseCPIList(data.toString()));


                    cpObjects.clear();
                    for (CPObject object : linkedCPISetObjects) {
                        // Type 0 is set on every entry in the set, including those loaded earlier.
                        object.setType(0);
                    }


                    cpObjects.addAll(linkedCPISetObjects);
                    // An empty page means the server has no more entries, so scroll loading stops.
                    // The "all" page (-1) scrolls through the CPA list only, so its CPI page doesn't.
                    if (ListCPParser.parseCPIList(data.toString()).size() == 0 && pageNumber != -1) {
                        loadMoreItems = false;
                    }
                    System.err.println("linkedCPISetObjects.size(): " + linkedCPISetObjects.size());

                    break;
                case listCPA:
                    LinkedHashSet<CPObject> linkedCPASetObjects = new LinkedHashSet<>();

                    System.err.println("pageNumber: " + pageNumber);
                    // On the all page the CPA page is appended to the entries already in cpObjects
                    // without merging through the set. For example, 10 CPI entries plus a 5-entry
                    // CPA page give 15.
                    if (pageNumber != -1) {
                        linkedCPASetObjects.addAll(cpObjects);
                    }
                    linkedCPASetObjects.addAll(ListCPParser.parseCPAList(data.toString()));

                    if (pageNumber != -1) {
                        cpObjects.clear();
                    }
                    for (CPObject object : linkedCPASetObjects) {
                        // Type 1 is set on every entry in the set.
                        object.setType(1);
                    }
                    System.err.println("linkedCPASetObjects.size(): " + linkedCPASetObjects.size());
                    cpObjects.addAll(linkedCPASetObjects);

                    // Only the all page stores a count, and it is the whole list size with CPI and
                    // CPA entries together.
                    if (pageNumber == -1) {
                        Prefs.setTaskCount(getActivity(), cpObjects.size());
                    }

                    // An empty CPA page stops scroll loading on every page, including the all
                    // page.
                    if (ListCPParser.parseCPAList(data.toString()).size() == 0) {
                        loadMoreItems = false;
                    }

                    break;
                case getStatusCP:
                    // Merged through the set like listCPI, with type 2.
                    if (mode == MainActivitySlidingMenu.Mode.MYAPP.ordinal()) {
                        LinkedHashSet<CPObject> linkedCPAStateSetMyAppObjects = new LinkedHashSet<>();
                        linkedCPAStateSetMyAppObjects.addAll(cpObjects);
                        linkedCPAStateSetMyAppObjects.addAll(ListCPParser.parseCPIStateList(data.toString()));

                        cpObjects.clear();
                        for (CPObject object : linkedCPAStateSetMyAppObjects) {
                            object.setType(2);
                        }

                        cpObjects.addAll(linkedCPAStateSetMyAppObjects);
                        if (ListCPParser.parseCPIStateList(data.toString()).size() == 0) {
                            loadMoreItems = false;
                        }
                    } else if (mode == MainActivitySlidingMenu.Mode.CPA_STATE.ordinal()) {

                        // CPA_STATE appends the parsed page without merging the existing entries
                        // into the set, so duplicates across pages are left to the pairwise pass
                        // below.
                        LinkedHashSet<CPObject> linkedCPAStateSetCpaStateObjects = new LinkedHashSet<>();
                        linkedCPAStateSetCpaStateObjects.addAll(ListCPParser.parseCPAStateList(data.toString()));
                        for (CPObject object : linkedCPAStateSetCpaStateObjects) {
                            object.setType(3);
                        }
                        cpObjects.addAll(linkedCPAStateSetCpaStateObjects);
                        if (ListCPParser.parseCPAStateList(data.toString()).size() == 0) {
                            loadMoreItems = false;
                        }
                    }
                    break;
            }

            // Drop entries that share id and type with another entry
            if (cpObjects != null && cpObjects.size() != 0) {
                // Worked example: ids [5, 7, 5] with equal types. i = 0 matches at j = 2, which is
                // removed, leaving [5, 7]. The size is reread on every pass, so the loop ends on
                // the shorter list.
                for (int i = 0; i < cpObjects.size(); i++) {
                    for (int j = 0; j < cpObjects.size(); j++) {
                        if (j != i) {
                            if (cpObjects.get(i).getId() == cpObjects.get(j).getId()) {
                                if (cpObjects.get(i).getType() == cpObjects.get(j).getType()) {
                                    cpObjects.remove(j);
                                }
                            }
                        }
                    }
                }
            }
            // A first load or refresh builds a new adapter over cpObjects.
            if (!loadMore) {
                if (cpObjects != null) {
                    cpAdapter = new RecyclerCPAdapder(cpObjects, this, mode, pageNumber);
                }

                mRecyclerView.setAdapter(cpAdapter);
            } else {

                // A scroll-loaded page keeps the existing adapter and only notifies it.
                cpAdapter.notifyDataSetChanged();
            }

            if (cpAdapter.getItemCount() == 0) {
                tvNoItems.setVisibility(View.VISIBLE);
            } else {
                if ((getActivity() != null)) {
                    // The help overlay is shown once per activity flag, and only in CPI mode. The
                    // flag is cleared first, so later replies do not schedule it again.
                    if (((MainActivitySlidingMenu) getActivity()).showHelp) {
                        if (mode == MainActivitySlidingMenu.Mode.CPI.ordinal()) {
                            ((MainActivitySlidingMenu) getActivity()).showHelp = false;

                            // Posted 500 ms later on a Handler for the current thread's looper.
                            // initHelp checks again that the list has items.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    initHelp();
                                }
                            }, 500);
                        }
                    }
                }
                tvNoItems.setVisibility(View.GONE);
            }
            // Both flags are reset on a successful response; listFailed resets loadStart on a
            // failed one.
            loadMore = false;
            loadStart = false;
            // On the "all" page (-1) scroll paging starts with the CPA page 1 answer, not the CPI one.
            if (pageNumber == -1 && type == RequestHelper.RequestType.listCPI) {
                mRecyclerView.setOnScrollListener(null);
            } else {
                initPagination();
            }
        }
        // Stops the progress view after both error and list replies.
        if (pvMain != null) {
            pvMain.stop();

        }
    }

    /**
     * Builds a RequestLoader from the bundle given to LoaderManager; its JSON result arrives in
     * onLoadFinished.
     */
    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
        return new RequestLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
        // Same single-error dialog rule as onGetResponse, but without the isAdded check.
        if (data.has("errors_")) {
            ArrayList<ErrorModel> errorModels = RequestLoader.getErrors(data);
            if (errorModels != null) {
                if (errorModels.size() == 1) {
                    if (errorModels.get(0).getCode() != 23) {
                        InfoDialogData dialogData = new InfoDialogData(
                                getString(R.string.error),
                                errorModels.get(0).getDescription(),
                                android.R.drawable.ic_dialog_info);
                        showError(dialogData);
                    }

                }
            }


        } else {

            // The loader result is not parsed into the list; only the current cpObjects is
            // deduplicated and shown again.
            if (cpObjects != null && cpObjects.size() != 0) {
                for (int i = 0; i < cpObjects.size(); i++) {
                    for (int j = 0; j < cpObjects.size(); j++) {
                        if (j != i) {
                            if (cpObjects.get(i).getId() == cpObjects.get(j).getId()) {
                                if (cpObjects.get(i).getType() == cpObjects.get(j).getType()) {
                                    cpObjects.remove(j);
                                }
                            }
                        }
                    }
                }
            }
            if (!loadMore) {
                if (cpObjects != null) {
                    cpAdapter = new RecyclerCPAdapder(cpObjects, this, mode, pageNumber);
                }
                mRecyclerView.setAdapter(cpAdapter);
            } else {
                cpAdapter.notifyDataSetChanged();
            }
            if (cpAdapter.getItemCount() == 0) {
                tvNoItems.setVisibility(View.VISIBLE);
            } else {
                tvNoItems.setVisibility(View.GONE);
            }
            loadMore = false;
            loadStart = false;

        }
    }

    /**
     * No loader data is held here, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {

    }

    /**
     * On RESULT_OK, the entry whose id comes back in the result extras is removed from the shown
     * list. Other result codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            try {

                // Takes the adapter's list, so the removal changes what the adapter shows.
                cpObjects = cpAdapter.getItems();
                long id = data.getLongExtra("id", 0);
                CPObject object = new CPObject();
                object.setId(id);
                // Removal matches through CPObject.equals against a new object that carries only
                // the id. If nothing is equal, the list stays as it was.
                cpObjects.remove(object);
                cpAdapter.notifyDataSetChanged();
            } catch (NullPointerException ex) {
                cpObjects.clear();
                cpAdapter = new RecyclerCPAdapder(cpObjects, this, mode, pageNumber);
                mRecyclerView.setAdapter(cpAdapter);
                initLoader();

            }

        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both values are read back in onActivityCreated when the fragment is recreated.
        outState.putInt("loaderPage", loaderPage);
        outState.putParcelableArrayList("cpObjects", cpObjects);
        super.onSaveInstanceState(outState);
    }

    /**
     * Required by ObservableScrollViewCallbacks; this and the next two callbacks do nothing.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides a help overlay that is still on screen when the list's views are torn down.
        if (showcaseView != null) {
            if (showcaseView.isShowing()) {
                showcaseView.hide();
            }
        }
    }

    /**
     * Language code sent as lang with every request: Prefs language 0 gives ru, 1 gives en, and ru
     * is also used when no activity is attached.
     */
    private String getLangById() {
        String lang = "";
        if (getActivity() != null) {
            switch (Prefs.getLanguage(getActivity())) {
                case 0:
                    lang = "ru";
                    break;
                case 1:
                    lang = "en";
                    break;
                default:
                    break;
            }
        } else {
            lang = "ru";
        }
        return lang;
    }


    /**
     * Turns a raw reply body into JSON and routes it to onGetResponse. Error codes that need
     * descriptions first refresh the cached error list through a getErrors request.
     */
    private void deliverResult(final RequestHelper.RequestType type, String body) {
        final JSONObject object = deserializeResponseToJSONObject(body);
        // A reply without an error key goes straight to onGetResponse.
        if (object.has("error")) {
            // A single code 0, checked here, or a single code 27, checked next, is also passed on
            // as a normal reply.
            if (checkError(object)) {
                onGetResponse(type, object);
            } else {
                if (checkActual(object)) {
                    onGetResponse(type, object);
                } else {
                    // Refresh the cached error descriptions before reporting the error codes
                    final int[] errors = getErrorsInt(object);
                    // The stored update time goes out as the updated parameter of the getErrors
                    // request.
                    long errorsUpdated = ErrorModel.getUpdated(getActivity());
                    Map<String, String> request = new HashMap<>(1);
                    request.put("action", "getErrors");
                    request.put("updated", String.valueOf(errorsUpdated));
                    ApiPostSimple postSimple = restAdapter.create(ApiPostSimple.class);
                    postSimple.execute(request, new Callback<Response>() {

                        @Override
                        public void success(Response response, Response response2) {
                            String err = getResponseBody(response);
                            JSONObject errorsJson = deserializeResponseToJSONObject(err);
                            // A single code 27 in the getErrors reply means the cached
                            // descriptions are used as they are.
                            if (checkActual(errorsJson)) {
                                JSONObject res = getErrors(errors);

                                onGetResponse(type, res);

                            } else {
                                // Otherwise the reply's updated time and list are stored first,
                                // and the codes are looked up after that.
                                if (errorsJson.has("updated")) {
                                    long updFromServer = 0L;
                                    try {
                                        updFromServer = errorsJson.getLong("updated");
                                    } catch (JSONException e) {
                                        e.printStackTrace();

                                    }
                                    // A missing, unreadable or zero updated value, or a missing
                                    // list, ends here without calling onGetResponse.
                                    if (updFromServer != 0L) {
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
                                            ArrayList<ErrorModel> errorModels = gson.fromJson(array.toString(),
                                                    collectionType);

                                            // The update time is saved only when the server sent
                                            // at least one description, while the database update
                                            // still runs for an empty list.
                                            if (errorModels.size() > 0) {
                                                ErrorModel.setUpdated(updFromServer);

                                            }
                                            ErrorModel.updateErrorsInDatabase(getActivity(), errorModels);

                                            JSONObject res = getErrors(errors);

                                            onGetResponse(type, res);

                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // loadStart tells whether the failed lookup belonged to a scroll load,
                            // so listFailed only gives back a page that was actually taken.
                            listFailed(error, loadStart);
                        }
                    });
                }
            }

        } else {
            onGetResponse(type, object);

        }
    }

    /**
     * A null body, or text that is not a JSON object, gives an empty object. It has no error key,
     * so deliverResult hands it to onGetResponse as a normal reply.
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
     * True only for exactly one code equal to 0: [0] passes, while [0, 5] and [] do not.
     */
    private boolean checkError(JSONObject jsonObject) {
        boolean b;
        int[] errorsCodes;
        errorsCodes = getErrorsInt(jsonObject);
        if (errorsCodes != null) {
            b = errorsCodes.length == 1 && errorsCodes[0] == 0;
        } else {
            b = false;
        }
        return b;

    }

    /**
     * True only for exactly one code equal to 27: [27] passes, while [27, 3] does not.
     */
    private boolean checkActual(JSONObject jsonObject) {
        boolean b;
        int[] errorsCodes;
        errorsCodes = getErrorsInt(jsonObject);
        if (errorsCodes != null) {
            b = errorsCodes.length == 1 && errorsCodes[0] == 27;
        } else {
            b = false;
        }
        return b;
    }

    /**
     * Reads the error array as int[]. When error is missing or not an array, the exception is
     * printed and an empty array results, so both checks above return false.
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
     * Builds {"errors_": [...]} from cached descriptions. A code with no cached description is
     * still returned as an error, with the general retry text.
     */
    private JSONObject getErrors(int[] errors) {
        Gson gson = new Gson();
        ArrayList<ErrorModel> errorModels = ErrorModel.getErrorsFromDatabaseOrRetry(getActivity(), errors);
        JSONObject res = new JSONObject();
        // With no models the result is an empty object. It has no errors_ key, so onGetResponse
        // takes it down the list path.
        if (errorModels.size() != 0) {

            String array = gson.toJson(errorModels);
            try {
                JSONArray jArray = new JSONArray(array);
                res = new JSONObject();
                res.put("errors_", jArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Reads the whole body line by line and joins the lines without separators. An I/O error is
     * printed, and whatever was read so far is returned, possibly an empty string.
     */
    public String getResponseBody(Response response) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();

        try {
            reader = new BufferedReader(
                    new InputStreamReader(response.getBody().in()));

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
            // Closing the reader also closes the body stream it wraps.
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
     * Called only from the showcase click listener, after initHelp has assigned showcaseView.
     */
    private void hideShowcaseView() {
        showcaseView.hide();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the fragment. With items already shown, it reloads page 1 into a
        // new list. Until a first reply has built an adapter, nothing is reloaded here.
        if (cpAdapter != null) {
            if (cpAdapter.getItemCount() > 0) {
                cpObjects = new ArrayList<>();
                initLoader();
                loadMoreItems = true;
            }


        }

    }

    /**
     * Shows the help overlay over view_target, unless the list is empty or an overlay is already
     * on screen. Its button marks help as shown in Prefs and opens the first entry.
     */
    public void initHelp() {

        if (mRecyclerView.getAdapter().getItemCount() > 0) {
            ViewTarget target = new ViewTarget(R.id.view_target, getActivity());

            Button button = new Button(context);
            button.setTextColor(context.getResources().getColor(android.R.color.white));

            button.setText("NEXT");


            if (cpAdapter.getItemCount() != 0) {
                // A new overlay is built only when none exists or the previous one has been
                // hidden.
                if (showcaseView == null || !showcaseView.isShowing()) {
                    showcaseView = new ShowcaseView.Builder(getActivity())
                            .setTarget(target)
                            .setContentTitle("Help")
                            .setContentText(R.string.help_cp)
                            .replaceEndButton(button)
                            .blockAllTouches()
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Prefs.setShowHelp(getActivity(), true);
                                    hideShowcaseView();
                                    Intent intent = new Intent(context, ReferralCpaActivity.class);
                                    // The first entry's type, id, status and created time go to
                                    // ReferralCpaActivity, with pagenumber 0 and first_launch
                                    // true. Its result comes back to onActivityResult.
                                    intent.putExtra("mode", cpObjects.get(0).getType());
                                    intent.putExtra("id", cpObjects.get(0).getId());
                                    intent.putExtra("status", cpObjects.get(0).getStatus());
                                    intent.putExtra("created", cpObjects.get(0).getCreated());
                                    intent.putExtra("pagenumber", 0);
                                    intent.putExtra("first_launch", true);
                                    startActivityForResult(intent, REQUEST_OPEN_OFFER);
                                }
                            })
                            .setStyle(R.style.CustomShowcaseTheme)
                            .build();
                }
            }
        }
    }

    /**
     * Opens the first entry the same way the help button does, but without the overlay. cpObjects
     * must not be empty, or get(0) throws.
     */
    public void startRefferalActivity() {

        Prefs.setShowHelp(getActivity(), true);
        Intent intent = new Intent(context, ReferralCpaActivity.class);
        intent.putExtra("mode", cpObjects.get(0).getType());
        intent.putExtra("id", cpObjects.get(0).getId());
        intent.putExtra("status", cpObjects.get(0).getStatus());
        intent.putExtra("created", cpObjects.get(0).getCreated());
        intent.putExtra("pagenumber", 0);
        intent.putExtra("first_launch", true);

        startActivityForResult(intent, REQUEST_OPEN_OFFER);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // The menu must contain action_settings, or findItem returns null.
        menuItem = menu.findItem(R.id.action_settings);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning false leaves the click unconsumed, so the menu's normal item handling
                // still runs.
                return false;
            }
        });
    }

    /**
     * Writes a debug log line under TAG.
     */
    private void log(String text) {
        android.util.Log.d(TAG, text);
    }
}
