/*
 * Shows the user's balance history as a paged list with sticky headers, and lets the user delete a
 * row. Requests go through the shared retrofit helper, and replies return in onGetResponse. The
 * onResponse flag decides whether this screen handles a reply, and pageLoading stops new page
 * requests while one is pending. Scrolling to the bottom requests the next page, and
 * swipe-to-refresh starts over from the first page. A delete removes the row once its reply
 * arrives, then fetches counts that update the stored rating and money. The list and page number
 * are saved in the instance-state bundle, so a restore shows them without a new request.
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
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.adapter.AdapterBalanceHistory;
import com.ixdevia.app.cashpumpapi.RequestLoader;
import com.ixdevia.app.cashpumpapi.parsers.BalanceParser;
import com.ixdevia.app.entity.BalanceModel;
import com.ixdevia.app.entity.ErrorModel;
import com.ixdevia.app.entity.InfoDialogData;
import com.ixdevia.app.listener.DeleteItemListener;
import com.ixdevia.app.server_api_new.RequestHelper;
import com.ixdevia.app.utils.Prefs;
import com.ixdevia.app.view.ProgressView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FragmentBalanceHistory extends BaseFragment implements LoaderManager.LoaderCallbacks<JSONObject>, DeleteItemListener {

    public static final String TAG = "FragmentBalanceHistory";
    private StickyListHeadersListView listView;
    /**
     * The same list object is passed to each adapter, and a new adapter is set after every change.
     */
    private ArrayList<BalanceModel> balanceModels;
    private AdapterBalanceHistory adapterBalance;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressView pvMain;
    private InfoDialogData dialogData;
    private TextView tvEmpty;
    /**
     * Page number of the most recent request. Scrolling increments it before sending, and a
     * refresh resets it to 1.
     */
    private int page;
    private boolean loadMore = true;
    /**
     * Set while a page or refresh request awaits its reply, so scroll callbacks in the meantime
     * neither move the page counter nor send another request.
     */
    private boolean pageLoading = false;
    /**
     * Set true before each request is sent and cleared when a matching reply is handled.
     */
    private boolean onResponse = false;
    /**
     * A value of -1 means no delete is pending; otherwise it is the adapter position waiting for
     * the delete reply.
     */
    private int deletedPos = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance survives configuration changes, but onActivityCreated still
        // rebuilds the list and adapter.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_balance_history, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.main_swipe_refresh_layout);
        listView = (StickyListHeadersListView) view.findViewById(R.id.listview);
        pvMain = (ProgressView) view.findViewById(R.id.prgb_main);
       tvEmpty = (TextView)view.findViewById(R.id.tv_cap);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.balans_history);
        // Starts with an empty list, which the bundle replaces on restore; the adapter below is
        // built after that choice.
        balanceModels = new ArrayList<>();
        tvEmpty.setText(R.string.no_trans);
        // With no saved state, page 1 is fetched. On restore, the saved page and rows are shown
        // and no request is sent.
        if (savedInstanceState == null) {
            page = 1;
            initLoader();
        } else {
            page = savedInstanceState.getInt("page");
            balanceModels = savedInstanceState.getParcelableArrayList("balanceModels");
            if(balanceModels.size()==0){
                tvEmpty.setVisibility(View.VISIBLE);
            }else{
                tvEmpty.setVisibility(View.GONE);
            }
        }

        // The fragment passes itself as the DeleteItemListener, so the adapter's delete action
        // calls deleteItem.
        adapterBalance = new AdapterBalanceHistory(getActivity(), balanceModels,  this);
        listView.setAdapter(adapterBalance);

        initSwipeToRefresh();
    }

    private void initSwipeToRefresh() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onResponse = true;
                swipeRefreshLayout.setRefreshing(true);
                // Refresh asks for page 0 (the server's first page) and starts paging again from
                // there; the reply replaces the list instead of being appended to it.
                page = 1;
                loadMore = true;
                pageLoading = true;
                requestHelperRetrofit.getBalanceHistory(auth, 0);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Refresh is enabled only when the list is scrolled to its very top. For example,
                // first position 0 with a child top of 0 enables it. An empty list has no
                // children, so refresh stays disabled.
                boolean enable = false;
                if (listView != null && listView.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                swipeRefreshLayout.setEnabled(enable);

                // Example: totalItemCount 20, firstVisibleItem 12 and visibleItemCount 8 give 20
                // >= 20, so page becomes 2 and is requested. A zero total never triggers a
                // request, and a pending request blocks repeats until its reply clears
                // pageLoading.
                if (loadMore && !pageLoading && totalItemCount != 0) {
                    if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                        page++;
                        initPagination();
                    }
                }
            }
        });
    }

    @Override
    public void onGetResponse(RequestHelper.RequestType requestType, JSONObject response) {
      // The helper is shared by every screen, so replies to other screens' requests pass the gate
      // untouched.
      if(onResponse && (response.has("errors_") || requestType == RequestHelper.RequestType.getPayHistory
              || requestType == RequestHelper.RequestType.deleteTrasaction || requestType == RequestHelper.RequestType.getCounts)) {
          // Clearing both flags lets the next scroll to the bottom request another page.
          onResponse = false;
          pageLoading = false;
          if (response.has("errors_")) {
              swipeRefreshLayout.setRefreshing(false);
              ArrayList<ErrorModel> errors = RequestLoader.getErrors(response);
              if (errors != null) {
                  // A dialog appears only when exactly one error is parsed. A null list or several
                  // errors show nothing, though the spinner is still stopped below.
                  if (errors.size() == 1) {
                      dialogData = new InfoDialogData(context.getString(R.string.error), errors.get(0).getDescription(), android.R.drawable.ic_dialog_info);
                      showError(dialogData);
                  }
              }
          } else {
              switch (requestType) {
                  case getPayHistory:
                      if (getActivity() != null) {
                          ArrayList<BalanceModel> loadedModels = BalanceParser.parseBalanceHistory(response.toString(), getActivity());
                          // An empty page stops pagination until a refresh.
                          if (loadedModels.size() == 0) {
                              loadMore = false;
                          }
                          // Page 1 (a first load or a refresh) replaces what is shown.
                          if (page == 1) {
                              balanceModels.clear();
                          }
                          balanceModels.addAll(loadedModels);
                          // A new adapter is built over the updated list after every page.
                          adapterBalance = new AdapterBalanceHistory(getActivity(), balanceModels,  this);
                          listView.setAdapter(adapterBalance);
                          swipeRefreshLayout.setRefreshing(false);
                          if(balanceModels.size()==0){
                              tvEmpty.setVisibility(View.VISIBLE);
                          }else{
                              tvEmpty.setVisibility(View.GONE);
                          }
                      }
                      break;
                  case deleteTrasaction:
                      // Removes the row at the position recorded in deleteItem, then reopens the
                      // gate so the follow-up counts response is handled.
                      if(deletedPos!=-1){
                          balanceModels.remove(deletedPos);
                          adapterBalance = new AdapterBalanceHistory(getActivity(), balanceModels,  this);
                          listView.setAdapter(adapterBalance);
                          deletedPos = -1;

                          //update money
                          onResponse = true;
                          requestHelperRetrofit.getCounts(auth);
                      }
                     break;
                  case getCounts:
                      // The gate stays open after a counts reply, so a later reply of a gated type
                      // is still handled.
                      onResponse = true;
                      try {
                          JSONObject counts = new JSONObject(response.toString());
                          // Rating is stored before money, so if the money key is missing the
                          // rating is still saved and the JSONException is only printed. Money is
                          // kept to two decimals; for example, 12.5 becomes "12.50", using the
                          // default locale's separator.
                          Prefs.setMyRate(context, counts.getInt("rating"));

                          DecimalFormat df = new DecimalFormat("0.00");
                          String formatted = df.format(counts.getDouble("money"));
                          Prefs.setMyMoney(context, formatted);
                      } catch (JSONException e) {
                          e.printStackTrace();
                      }
                      break;
                  default:
                      break;
              }
          }
          // The progress view stops for every reply that passes the gate, including error replies.
          pvMain.stop();
      }
    }

    private void initLoader() {
        // Unlike initPagination, this shows the progress view, which onGetResponse stops.
        pvMain.start();
        Log.d(TAG, "page ="+page);
        onResponse = true;
        requestHelperRetrofit.getBalanceHistory(auth, page);
    }

    private void initPagination() {
        Log.d(TAG, "page ="+page);
        onResponse = true;
        pageLoading = true;
        requestHelperRetrofit.getBalanceHistory(auth, page);
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
        // The loader is built from whatever arguments bundle is supplied when it starts.
        return new RequestLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
        // The same rule as onGetResponse applies: only a single parsed error opens the dialog.
        if (data.has("errors_")) {
            ArrayList<ErrorModel> errors = RequestLoader.getErrors(data);
            if (errors != null) {
                if (errors.size() == 1) {
                    InfoDialogData dialogData = new InfoDialogData(context.getString(R.string.error), errors.get(0).getDescription(), android.R.drawable.ic_dialog_info);
                    showError(dialogData);
                }
            }
        }

        pvMain.stop();
    }

    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The rows and page are saved together so a restore can skip the network fetch.
        outState.putParcelableArrayList("balanceModels",balanceModels);
        outState.putInt("page", page);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void deleteItem(String id, int position) {

        onResponse = true;
        // The position is recorded before the request is sent; the row leaves the list only when a
        // deleteTrasaction reply arrives.
        deletedPos = position;
        requestHelperRetrofit.denyOutput(auth, id);

    }
}
