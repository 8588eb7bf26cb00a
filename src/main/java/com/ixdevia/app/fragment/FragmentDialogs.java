/*
 * Shows the user's message dialogs as a paged list: rows cached in the local database appear
 * first, then pages of ten are requested from the server and merged in. onActivityCreated posts
 * the cached list through HandlerClass, which builds the adapter if none exists and requests the
 * current page. onGetResponse parses each reply and passes it to updateDialogsInDatabase, which
 * stores it, advances pagerCounter and refreshes the adapter. A scroll listener requests the next
 * page when the last visible row ends a page of ten, and queues page numbers on pagingStack while
 * a request is in flight. A page shorter than ten stops further paging.
 */
package com.ixdevia.app.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.adapter.AdapterDialogsRecycle;
import com.ixdevia.app.cashpumpapi.RequestLoader;
import com.ixdevia.app.decoration.MessagesItemDecoration;
import com.ixdevia.app.entity.DialogListModel;
import com.ixdevia.app.entity.ErrorModel;
import com.ixdevia.app.entity.InfoDialogData;
import com.ixdevia.app.layout_manager.ScrollAwareFABBehavior;
import com.ixdevia.app.server_api_new.RequestHelper;
import com.ixdevia.app.view.ProgressView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unchecked", "ResourceType"})
public class FragmentDialogs extends BaseFragment implements
        View.OnClickListener, AdapterDialogsRecycle.OnClickListener, LoaderManager.LoaderCallbacks<JSONObject> {

    public static final String TAG = "FragmentDialogs";

    // Message code the handler uses to carry the cached dialog list to HandlerClass.
    private static final int SHOW_DIALOGS = 0;

    // Page size of the server list. A reply with fewer rows marks the last page, and both the
    // scroll trigger and the page arithmetic in onItemClicked use this value.
    private static final int PAGER_ITEMS_SIZE = 10;
    // 1-based number of the next page to request. updateDialogsInDatabase advances it after each
    // stored reply, and the click handlers reset or recompute it before leaving the screen.
    private int pagerCounter;
    // Set by getListDialogs when online and cleared by onGetResponse or onLoaderReset. While it is
    // set, scroll triggers are queued instead of sent.
    private boolean inProgress;
    // Set once a reply holds fewer than PAGER_ITEMS_SIZE rows. Nothing in this class clears it,
    // and because the instance is retained it keeps its value while the fragment lives.
    private boolean isLoaderPagerBlock;
    // Static, so every instance shares it and it outlives fragment re-creation. It stays 0, which
    // getListDialogs treats as offline, until onInternetStateChange reports 1.
    private static int INTERNET_STATE;
    // Set when a page is requested while offline, so that onInternetStateChange repeats the
    // request once on reconnect.
    private boolean isNeedToStartLoaderDialogs;
    private RecyclerView rvMain;
    private AdapterDialogsRecycle adapter;
    private FloatingActionButton btnWrite;
    private ProgressView prgbMain, prgbPagerP;
    private LinearLayout prgbPager;
    private TextView tvCap;
    private LinearLayoutManager linearLayoutManager;
    private Handler messageHandler;
    // Page numbers requested by scrolling while a request was in flight. updateDialogsInDatabase
    // pops one per stored reply, newest first, and the contains check keeps duplicates out.
    private Stack<Integer> pagingStack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so the adapter, the paging state
        // and the stack survive. onActivityCreated then reattaches the existing adapter instead of
        // rebuilding it.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        pagerCounter = 1;
        // The handler reaches the fragment only through a weak reference, as set up in
        // HandlerClass.
        messageHandler = new HandlerClass(this);
        pagingStack = new Stack<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialogs, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rvMain = (RecyclerView) view.findViewById(R.id.rv_main);
        prgbMain = (ProgressView) view.findViewById(R.id.prgb_main);
        prgbPager = (LinearLayout) view.findViewById(R.id.ll_pager_progress);
        prgbPagerP = (ProgressView) view.findViewById(R.id.prgb_pager);
        btnWrite = (FloatingActionButton) view.findViewById(R.id.btn_write);
        btnWrite.setOnClickListener(this);
        tvCap = (TextView) view.findViewById(R.id.tv_cap);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(context.getString(R.string.title_messages));
        tvCap.setText(R.string.no_message);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        rvMain.setLayoutManager(linearLayoutManager);
        RecyclerView.ItemAnimator ia = new DefaultItemAnimator();
        rvMain.setItemAnimator(ia);
        rvMain.addItemDecoration(new MessagesItemDecoration(getResources()));
        // Requests a page when the last visible row closes a page. For example, last visible
        // position 19 gives 20 % 10 == 0. If a scroll skips past such a position without landing
        // on it, nothing is sent.
        rvMain.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                if ((lastVisibleItem + 1) % PAGER_ITEMS_SIZE == 0) {
                    if (!isLoaderPagerBlock) {
                        if (!inProgress) {
                            Log.d(TAG, "restartLoader: " + pagerCounter);
                            getListDialogs(pagerCounter);
                        } else {
                            if (!pagingStack.contains(pagerCounter + 1)) {
                                pagingStack.push(pagerCounter + 1);
                                Log.d(TAG, "pagingStack.push: " + (pagerCounter + 1));
                            }
                        }
                    }
                }
            }
        });
        // An adapter retained from an earlier view is bound to the newly inflated RecyclerView.
        if (adapter != null) {
            rvMain.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        // The cached dialogs are read synchronously here and posted through the handler. Adapter
        // creation and the first server request therefore run on a later pass of the main looper,
        // after onActivityCreated returns.
        ArrayList<DialogListModel> dialogListModels = DialogListModel
                .getDialogsFromDatabase(getActivity().getApplicationContext());
        Message msg = messageHandler.obtainMessage(SHOW_DIALOGS, dialogListModels);
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_write:
                // Resets paging, so that when this view is rebuilt after returning, the handler
                // requests from page 1.
                pagerCounter = 1;
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, new FragmentCreateDialog(), "FragmentCreateDialog")
                        .addToBackStack(null)
                        .commit();
                break;
        }
    }

    @Override
    public void onItemClicked(View view, int position) {
        switch (view.getId()) {
            case R.id.ll_main:
                // Records the page holding the tapped row so that on return the handler requests
                // that page. For example, position 23 gives 23 / 10 + 1 = 3.
                pagerCounter = (position / PAGER_ITEMS_SIZE) + 1;
                DialogListModel dialogListModel = adapter.getItem(position);
                FragmentDialog fragmentDialog = new FragmentDialog();
                Bundle bundle = new Bundle();
                bundle.putString(FragmentDialog.KEY_DIALOG_ID, dialogListModel.getId());
                bundle.putString(FragmentDialog.KEY_DIALOG_TITLE, dialogListModel.getTitle());
                fragmentDialog.setArguments(bundle);
                getFragmentManager().beginTransaction().replace(R.id.content_frame, fragmentDialog, "FragmentDialog").
                        addToBackStack(null).commit();
                break;
            case R.id.bottom_wrapper:
                adapter.deleteItem(position);
                int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // After a deletion, if the first row is visible and the last visible position is
                // within the item count, the write button is made visible and animated to full
                // scale and opacity. Before Ice Cream Sandwich, show() is used instead.
                if (firstVisibleItem == 0 && lastVisibleItem <= adapter.getItemCount()) {
                    btnWrite.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        ViewCompat.animate(btnWrite).scaleX(1.0f).scaleY(1.0f).alpha(1.0f).
                                setInterpolator(ScrollAwareFABBehavior.INTERPOLATOR).withLayer().setListener(null).start();
                    } else {
                        btnWrite.show();
                    }
                }
                break;
        }
    }

    @Override
    public boolean onItemLongClicked(int position) {
        return false;
    }

    private void getListDialogs(int page) {
        // When offline, only the flag is set so that onInternetStateChange can repeat this page on
        // reconnect, and no progress indicator starts. The listDialog call below runs in both
        // branches.
        if (INTERNET_STATE == 0) {
            isNeedToStartLoaderDialogs = true;
        } else {
            inProgress = true;
            // The full-screen spinner is used only for page 1 going into an existing empty
            // adapter. A null adapter, a later page or existing rows use the footer progress
            // instead.
            if (pagerCounter == 1 && (adapter != null && adapter.getItemCount() == 0)) {
                prgbMain.start();
            } else {
                startPrgbPager();
            }
        }
        requestHelperRetrofit.listDialog(auth, page);
    }

    @Override
    public void onGetResponse(RequestHelper.RequestType type, JSONObject data) {
        // Used only for logging. A reply without "list" throws JSONException here, which is
        // printed, and the method continues.
        try {
            Log.d(TAG, "onLoadFinished: pagerCounter: " + pagerCounter + " dialogs: " + data.getJSONArray("list").length());
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        // A reply carrying errors_ is not parsed as a list. An error dialog appears only when
        // exactly one error came back and its code is not CODE_DATA_NOT_CHANGE. Any other set of
        // errors goes silently to the reset block below.
        if (data.has("errors_")) {
            ArrayList<ErrorModel> errorModels = RequestLoader.getErrors(data);
            if (errorModels != null && errorModels.size() == 1) {
                if (errorModels.get(0).getCode() != RequestLoader.CODE_DATA_NOT_CHANGE) {
                    InfoDialogData infoDialogData = new InfoDialogData(
                            context.getString(R.string.error),
                            errorModels.get(0).getDescription(),
                            android.R.drawable.ic_dialog_info);
                    showError(infoDialogData);
                }
            }
        } else {
            Gson gson = new Gson();
            switch (type) {
                case listDialog:
                    Log.d(TAG, "onLoadFinished: " + data.toString());
                    try {
                        JSONArray array = data.getJSONArray("list");
                        Type collectionType = new TypeToken<ArrayList<DialogListModel>>() {
                        }.getType();
                        ArrayList<DialogListModel> dialogListModels = gson.fromJson(array.toString(), collectionType);
                        Log.d(TAG, "dialogListModels.size(): " + dialogListModels.size());
                        Log.d(TAG, "pagerCounter: " + pagerCounter);
                        // A short page is the last one: paging is blocked, both progress views are
                        // hidden and the rows are stored. The early return skips the reset block
                        // below, so inProgress stays set. The scroll listener no longer reads
                        // inProgress once isLoaderPagerBlock is true.
                        if (dialogListModels.size() < PAGER_ITEMS_SIZE) {
                            isLoaderPagerBlock = true;
                            stopPrgbPager();
                            updateDialogsInDatabase(dialogListModels);
                            prgbMain.stop();
                            return;
                        }
                        updateDialogsInDatabase(dialogListModels);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        // Runs after an error reply or a full page. Once page 1 has been stored, pagerCounter is
        // already 2, so the footer progress is hidden as well.
        switch (type) {
            case listDialog:
                inProgress = false;
                prgbMain.stop();
                if (pagerCounter > 1) {
                    stopPrgbPager();
                }
                break;
        }
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
        return new RequestLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
        try {
            Log.d(TAG, "onLoadFinished: pagerCounter: " + pagerCounter + " dialogs: " + data.getJSONArray("list").length());
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        // Only the error case is handled. The loader is destroyed after the dialog so that
        // LoaderManager does not deliver its kept result to this fragment again.
        if (data.has("errors_")) {
            ArrayList<ErrorModel> errorModels = RequestLoader.getErrors(data);
            if (errorModels != null && errorModels.size() == 1) {
                if (errorModels.get(0).getCode() != RequestLoader.CODE_DATA_NOT_CHANGE) {
                    InfoDialogData infoDialogData = new InfoDialogData(
                            context.getString(R.string.error),
                            errorModels.get(0).getDescription(),
                            android.R.drawable.ic_dialog_info);
                    showError(infoDialogData);
                    getLoaderManager().destroyLoader(loader.getId());
                }
            }
        } else {
            new Gson();
            loader.getId();
        }
        loader.getId();
    }

    // Static, and holds the fragment only through a WeakReference, so a queued message does not
    // keep a destroyed fragment in memory. It reads and writes the fragment's private fields
    // directly.
    private static class HandlerClass extends Handler {

        private final WeakReference<FragmentDialogs> mTarget;

        public HandlerClass(FragmentDialogs fragment) {
            mTarget = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_DIALOGS:
                    // The work is skipped if the fragment is no longer attached when the message
                    // is handled.
                    if (mTarget.get().isAdded()) {
                        ArrayList<DialogListModel> dialogListModels = (ArrayList<DialogListModel>) msg.obj;
                        // An adapter built earlier, such as a retained one, is kept, and the
                        // cached list in the message goes unused. In both cases the current page
                        // is then requested.
                        if (mTarget.get().adapter == null) {
                            mTarget.get().adapter = new AdapterDialogsRecycle(dialogListModels, me, mTarget.get());
                            mTarget.get().rvMain.setAdapter(mTarget.get().adapter);
                        }
                        mTarget.get().getListDialogs(mTarget.get().pagerCounter);
                    }
                    break;
            }
        }
    }

    private void updateDialogsInDatabase(ArrayList<DialogListModel> dialogs) {
        // Advanced first, so that by the time onGetResponse finishes, the counter already names
        // the following page. For example, storing page 1 makes it 2.
        pagerCounter = pagerCounter + 1;
        Log.d(TAG, "dialogs size = " + dialogs.size());
        // The page is written to the database and the whole cached list is read back. A new
        // adapter is built from that full list, while an existing adapter receives only the new
        // page through updateItems.
        DialogListModel.updateDialogsInDatabase(context, dialogs);
        ArrayList<DialogListModel> dialogListModels = DialogListModel.getDialogsFromDatabase(context);
        Log.d(TAG, "dialogListModels size = " + dialogListModels.size());
        if (adapter == null) {
            adapter = new AdapterDialogsRecycle(dialogListModels, me, this);
            rvMain.setAdapter(adapter);
        } else {
            if (dialogs != null && dialogs.size() > 0) {
                adapter.updateItems(dialogs);
            }
        }
        // The no-messages caption shows only while the adapter holds no rows.
        if (adapter.getItemCount() == 0) {
            tvCap.setVisibility(View.VISIBLE);
        } else {
            tvCap.setVisibility(View.GONE);
        }
        // One queued page is sent per stored reply; any others wait for later replies.
        if (pagingStack.size() > 0) {
            int counter = pagingStack.pop();
            getListDialogs(counter);
        }
        if (adapter != null) {
            Log.d(TAG, "adapter_count = " + adapter.getItemCount());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {
        inProgress = false;
        prgbMain.stop();
        if (pagerCounter > 1) {
            stopPrgbPager();
        }
    }

    private void startPrgbPager() {
        prgbPager.setVisibility(View.VISIBLE);
    }

    private void stopPrgbPager() {
        prgbPager.setVisibility(View.GONE);
    }

    @Override
    public void onInternetStateChange(int state) {
        super.onInternetStateChange(state);
        switch (state) {
            // 0 is offline, 1 is online. Going online re-requests the current page once if an
            // offline request set the flag.
            case 0:
                INTERNET_STATE = 0;
                break;
            case 1:
                INTERNET_STATE = 1;
                if (isNeedToStartLoaderDialogs) {
                    isNeedToStartLoaderDialogs = false;
                    getListDialogs(pagerCounter);
                }
                break;
        }
    }
}
