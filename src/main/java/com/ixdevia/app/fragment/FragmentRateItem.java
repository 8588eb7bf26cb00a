/*
 * Shows one tab of a rating list, with the user's own position, and loads it page by page from a
 * "getRatingList" action. onActivityCreated and a swipe refresh request page 1, and a scroll
 * listener requests each later page. Every reply passes through deliverResult, which turns error
 * replies into an "errors_" object built from locally stored error texts. onGetResponse then sets
 * the position text, replaces or extends rateModels and reinstalls the scroll listener. The scroll
 * listener, the refresh listener and every callback share loaderPage, loadMore, loadStart and
 * loadMoreItems, and those four fields decide whether a fetch may start and whether its reply
 * appends.
 */
package com.ixdevia.app.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.adapter.AdapterRate;
import com.ixdevia.app.application.App;
import com.ixdevia.app.cashpumpapi.RequestLoader;
import com.ixdevia.app.cashpumpapi.parsers.RateParser;
import com.ixdevia.app.entity.ErrorModel;
import com.ixdevia.app.entity.InfoDialogData;
import com.ixdevia.app.entity.RateModel;
import com.ixdevia.app.server_api_new.RequestHelper;
import com.ixdevia.app.server_api_new.requests.ApiPostSimple;
import com.ixdevia.app.utils.Prefs;
import com.ixdevia.app.view.ProgressView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FragmentRateItem extends BaseFragment implements LoaderManager.LoaderCallbacks<JSONObject> {

    public static final String TAG = "FragmentRateItem";


    /**
     * Argument key for the tab index; onGetResponse maps 0, 1 and 2 to the position_day,
     * position_week and position_month fields.
     */
    public static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    /**
     * Argument key for the interval value sent with every request; "0" is used when the key is
     * absent.
     */
    public static final String ARG_INTERVAL = "interval";

    private int pageNumber;
    private String interval;
    private TextView myRate;
    private ListView listView;
    private TextView tvNoItems;
    private ProgressView pvMain;
    private ArrayList<RateModel> rateModels;
    private AdapterRate adapterRate;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Last page requested. Page 1 comes from initLoader, and each scroll fetch sends loaderPage +
     * 1.
     */
    private int loaderPage = 1;
   /**
    * Set by the scroll listener when the last row is in view; if it is still true when a reply is
    * handled, the page is appended instead of replacing the list.
    */
   private boolean loadMore = false;
    /**
     * True while a page fetch or refresh is in flight; while set, the scroll listener starts
     * nothing.
     */
    private boolean loadStart = false;
    /**
     * Cleared once a reply parses to zero items or a request is refused or fails, which stops
     * pagination until a refresh.
     */
    private boolean loadMoreItems = true;

    private RestAdapter restAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pager_rate, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.listview);
        tvNoItems = (TextView) view.findViewById(R.id.tv_no_items);
        myRate = (TextView) view.findViewById(R.id.my_rate);
        pvMain = (ProgressView) view.findViewById(R.id.prgb_main);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activity_main_swipe_refresh_layout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.title_rate));

        restAdapter = (((App)getActivity().getApplication())).getRestAdapter();

        // Decides which position field onGetResponse reads for this tab.
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
        if (getArguments() != null && getArguments().containsKey(ARG_INTERVAL)) {
            interval = getArguments().getString(ARG_INTERVAL);
        } else {
            interval = "0";
        }

        // Stopped again in onGetResponse or in a failure callback.
        pvMain.start();
        // Page 1 is requested even when state is restored. Because loadMore is false, that reply
        // replaces the restored list once it arrives, and paging starts again from page 1.
        initLoader();

        // A fresh fragment starts with an empty list. A restored one rebuilds the adapter from the
        // saved list so rows show before the page-1 reply arrives.
        if (savedInstanceState == null) {
            rateModels = new ArrayList<>();
        } else {
            loadMore = false;
            loaderPage = savedInstanceState.getInt("loaderPage");
            rateModels = savedInstanceState.getParcelableArrayList("rateModels");
            loadMoreItems = savedInstanceState.getBoolean("loadMoreItems");
            adapterRate = new AdapterRate(rateModels, getActivity());
            listView.setAdapter(adapterRate);
            if (adapterRate.getCount() == 0){
                tvNoItems.setVisibility(View.VISIBLE);
            } else {
                tvNoItems.setVisibility(View.GONE);
            }
        }

        // A refresh sets loadStart so scroll fetches stay blocked until the page-1 reply is
        // handled. It then clears the list, resets the page counter to 1 and pages again.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "onRefresh");
                loadStart = true;
                loadMore = false;
                rateModels.clear();
                if (adapterRate != null) {
                    adapterRate.notifyDataSetChanged();
                }
                mSwipeRefreshLayout.setRefreshing(true);
                loaderPage = 1;
                loadMoreItems = true;
                initLoader();
            }
        });

    }
    /**
     * The listener is installed after every rating reply and after a refused or failed request
     * (see onGetResponse). It removes itself when it starts a fetch, so at most one page request
     * runs at a time.
     */
    private void initPagination() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleCount, int totalCount) {

                // The last row counts as reached when the first visible index plus the visible
                // count reaches the total. For example, first 15, visible 5 and total 20 gives 20
                // >= 20, so a fetch starts if loadMoreItems allows it.
                if (!loadStart) {
                    loadMore = ((firstVisibleItem + visibleCount) >= totalCount);
                    if (loadMore && loadMoreItems){
                        loadStart = true;
                        // Removing the listener before the request keeps further scroll events
                        // from starting a second fetch; it is installed again once the reply or
                        // failure is handled.
                        listView.setOnScrollListener(null);
                        // The counter moves forward before the reply arrives; a page-1 reply or a
                        // refresh sets it back to 1.
                        loaderPage = loaderPage + 1;
                        Log.d(TAG, "loaderPage = " + loaderPage);

                        ApiPostSimple postSimple = restAdapter.create(ApiPostSimple.class);
                        Map<String, String> params = new HashMap<String, String>(5);
                        params.put("action", "getRatingList");
                        params.put("auth", BaseFragment.auth);
                        params.put("page", loaderPage + "");
                        params.put("interval", interval);
                        // getLangById yields an empty string for any language setting other than 0
                        // or 1.
                        params.put("lang", getLangById());

                        Log.d(TAG, "execute: page=" + params.get("page") + ", interval=" + params.get("interval") + ", lang=" + params.get("lang"));
                        postSimple.execute(params, new Callback<Response>() {
                            @Override
                            public void success(Response response, Response response2) {
                                String resp = getResponseBody(response);
                                // Unless a refresh has run in the meantime, loadMore is still true
                                // here, so onGetResponse appends this page.
                                deliverResult(RequestHelper.RequestType.getRatingList, resp);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // Paging stops until a refresh, and the listener comes back so
                                // the refresh is enabled again at the top.
                                pvMain.stop();
                                loadMoreItems = false;
                                initPagination();
                                loadStart = false;
                            }
                        });

                    }
                }

                // Runs on every scroll event, whether or not a fetch started, so the refresh
                // gesture tracks the list position.
                if (listView != null && listView.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
                    // enabling or disabling the refresh layout
                    mSwipeRefreshLayout.setEnabled(firstItemVisible);
                }

            }
        });
    }
    /**
     * Requests page 1 with the same parameters as a scroll fetch. Its reply replaces the list only
     * if loadMore is false when it is handled; onRefresh clears it, and a new fragment starts with
     * it false.
     */
    private void initLoader() {
        ApiPostSimple postSimple = restAdapter.create(ApiPostSimple.class);
        Map<String, String> params = new HashMap<String, String>(5);
        params.put("action", "getRatingList");
        params.put("auth", BaseFragment.auth);
        params.put("page", "1");
        params.put("interval", interval);
        params.put("lang", getLangById());

        Log.d(TAG, "execute: page=" + params.get("page") + ", interval=" + params.get("interval") + ", lang=" + params.get("lang"));
            postSimple.execute(params, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    String resp = getResponseBody(response);
                    deliverResult(RequestHelper.RequestType.getRatingList, resp);
                }

                @Override
                public void failure(RetrofitError error) {
                    // A failed page-1 request ends both spinners, stops paging and reinstalls the
                    // listener so a refresh can be triggered again.
                    mSwipeRefreshLayout.setRefreshing(false);
                    loadMoreItems = false;
                    initPagination();
                    loadStart = false;
                    pvMain.stop();
                }
            });

    }

    @Override
    public void onGetResponse(RequestHelper.RequestType requestType, JSONObject responseObject) {

        // Every reply that reaches this method ends the swipe refresh spinner, whatever its
        // content.
        mSwipeRefreshLayout.setRefreshing(false);

        // Replies rebuilt by getErrors carry their messages under "errors_".
        if (responseObject.has("errors_")) {
            Log.d(TAG, "onLoadFinished: " + responseObject.toString());
            // A refused request stops paging until a refresh and brings the listener back.
            loadMoreItems = false;
            initPagination();
            loadStart = false;
            ArrayList<ErrorModel> errorModels = RequestLoader.getErrors(responseObject);
            // A dialog is shown only for exactly one error and only while the fragment is
            // attached, since getString needs the fragment attached.
            if (errorModels != null && errorModels.size() == 1 && isAdded()) {
                InfoDialogData dialogData = new InfoDialogData(getString(R.string.error), errorModels.get(0).getDescription(), android.R.drawable.ic_dialog_info);
                showError(dialogData);
            }
        } else {
            switch (requestType) {
                case getRatingList:

                    Log.d(TAG, "GetRating = " + responseObject);
                    // Stays -1 when the field is absent or unreadable, or when pageNumber is not 0
                    // to 2, and is then shown as the infinity sign.
                    int position = -1;
                    switch (pageNumber) {
                        case 0:
                            if (responseObject.has("position_day")) {
                                try {
                                    position = responseObject.getInt("position_day");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case 1:
                            if (responseObject.has("position_week")) {
                                try {
                                    position = responseObject.getInt("position_week");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case 2:
                            if (responseObject.has("position_month")) {
                                try {
                                    position = responseObject.getInt("position_month");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                    if (position == -1) {
                        myRate.setText("\u221e");
                    } else {
                        myRate.setText(String.valueOf(position));
                    }

                    if (!loadMore) {
                        // This reply is page 1, so paging starts again after it.
                        loaderPage = 1;
                        loadMoreItems = true;
                        // Page 1 replaces the list object itself, so the adapter is rebuilt over
                        // the new list, and an empty page 1 turns paging off.
                        rateModels = RateParser.parseRating(responseObject.toString());
                        if (rateModels.size() == 0) {
                            loadMoreItems = false;
                        }
                        adapterRate = new AdapterRate(rateModels, getActivity());
                        listView.setAdapter(adapterRate);
                    } else {
                        // With no adapter yet, the appended page becomes the whole list and a new
                        // adapter is built for it.
                        if (adapterRate != null) {
                            rateModels.addAll(RateParser.parseRating(responseObject.toString()));
                            // The reply is parsed a second time here only to test whether this
                            // page was empty.
                            if (RateParser.parseRating(responseObject.toString()).size() == 0) {
                                loadMoreItems = false;
                            }
                            adapterRate.updateAdapter(rateModels);
                        } else {

                            rateModels = RateParser.parseRating(responseObject.toString());
                            if (RateParser.parseRating(responseObject.toString()).size() == 0) {
                                loadMoreItems = false;
                            }

                            adapterRate = new AdapterRate(rateModels, getActivity());
                            listView.setAdapter(adapterRate);
                        }
                    }

                    // Decides the empty-state text from the adapter, so it covers both the replace
                    // and the append paths.
                    if (adapterRate.getCount() == 0){
                        tvNoItems.setVisibility(View.VISIBLE);
                    } else {
                        tvNoItems.setVisibility(View.GONE);
                    }

                    // Reinstalling the listener and clearing loadStart together allow the next
                    // scroll fetch.
                    initPagination();
                    loadStart = false;

                    break;
            }
        }

        // Runs for both error and rating replies.
        pvMain.stop();
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
        // Builds a RequestLoader from the bundle passed to the loader.
        return new RequestLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
        // A single error shows a dialog; in both cases the progress view is stopped.
        if (data.has("errors_")) {
            Log.d(TAG, "onLoadFinished: "+data.toString());
            ArrayList<ErrorModel> errorModels = RequestLoader.getErrors(data);
            if (errorModels != null && errorModels.size() == 1) {
                InfoDialogData dialogData = new InfoDialogData(getString(R.string.error), errorModels.get(0).getDescription(), android.R.drawable.ic_dialog_info);
                showError(dialogData);
            }
        } else {
            loader.getId();
        }

        pvMain.stop();
    }

    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the list, the page counter and the paging flag under the keys onActivityCreated
        // reads back.
        outState.putParcelableArrayList("rateModels", rateModels);
        outState.putInt("loaderPage", loaderPage);
        outState.putBoolean("loadMoreItems", loadMoreItems);
        super.onSaveInstanceState(outState);
    }

    /**
     * Maps the stored language setting 0 to "ru" and 1 to "en"; any other value gives an empty
     * string.
     */
    private String getLangById() {
        String lang = "";
        switch (Prefs.getLanguage(getActivity())) {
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
     * Replies without an "error" key, and replies whose error array is exactly [0] or exactly
     * [27], go straight to onGetResponse. Any other codes start a "getErrors" request. If that
     * reply is exactly [27], texts come from the local store. Otherwise a non-zero "updated"
     * together with a "list" array refreshes the store first. In both of those branches,
     * onGetResponse gets the object built by getErrors; for example, codes [5, 9] become an
     * "errors_" array of their stored texts.
     */
    private void deliverResult(final RequestHelper.RequestType type, String response) {
        JSONObject responseObject = deserializeResponseToJSONObject(response);
        if (responseObject.has("error")) {
            if (checkError(responseObject)) {
                onGetResponse(type, responseObject);

            } else if (checkActual(responseObject)) {
                onGetResponse(type, responseObject);

            } else {
                final int[] errors = getErrorsInt(responseObject);
                // A lone code 23 is only logged and then handled like any other code.
                if (errors.length == 1 && errors[0] == 23) {
                    Log.d(TAG, "ERROR 23: " + Arrays.toString(errors) + " type: " + type.name());
                }

                // The locally stored stamp is sent as the "updated" parameter of the getErrors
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
                        if (checkActual(errorsJson)) {
                            JSONObject res = getErrors(errors);
                            onGetResponse(type, res);

                        } else {
                            if (errorsJson.has("updated")) {
                                long updFromServer = 0;
                                try {
                                    // A missing or unreadable value leaves the stamp at 0, which
                                    // skips the store update below.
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
                                        // The stamp is saved only when the list is non-empty,
                                        // while the store update and the delivery below run for
                                        // any list, even an empty one.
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

                    // On failure nothing is delivered, but what the request started is released as
                    // for a refused reply.
                    @Override
                    public void failure(RetrofitError error) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        pvMain.stop();
                        loadMoreItems = false;
                        initPagination();
                        loadStart = false;
                    }
                });
            }
        } else {
            onGetResponse(type, responseObject);
        }
    }
    /**
     * Null or malformed text gives an empty object, so deliverResult finds no "error" key and
     * passes it on as a normal reply.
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
     * True only when the reply holds exactly one code and it is 0; a missing "error" array yields
     * no codes, so the result is false.
     */
    private boolean checkError(JSONObject jsonObject) {
        int[] errorsCodes = getErrorsInt(jsonObject);
        return errorsCodes != null && errorsCodes.length == 1
                && errorsCodes[0] == 0;
    }

    /**
     * True only when the reply holds exactly one code and it is 27; like checkError, it is false
     * for a missing array.
     */
    private boolean checkActual(JSONObject jsonObject) {
        int[] errorsCodes = getErrorsInt(jsonObject);
        return errorsCodes != null && errorsCodes.length == 1
                && errorsCodes[0] == 27;
    }

    /**
     * Reads the "error" array as ints, so {"error":[3,7]} gives {3, 7}; a missing key prints the
     * trace and leaves an empty array, which gives a zero-length result.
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
     * Codes with no local entry are skipped. If none are found, the first code comes back with the
     * general retry text.
     */
    private JSONObject getErrors(final int[] errors) {
        Gson gson = new Gson();

        JSONArray jsonArray = null;

        ArrayList<ErrorModel> errorModels = ErrorModel.getErrorsFromDatabaseOrRetry(getActivity(), errors);
        JSONObject res = new JSONObject();

        // With no models, res stays an empty object without "errors_".
        if (errorModels.size() != 0) {
            String array = gson.toJson(errorModels);

            try {
                jsonArray = new JSONArray(array);
                res.put("errors_", jsonArray);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return res;
    }

    /**
     * Joins the body lines with no separator, so "a\nb" becomes "ab". A read error is printed and
     * the partial text is returned, and the reader is closed in finally.
     */
    public String getResponseBody(Response response) {

        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(response.getBody().in()));

            String line = null;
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
}
