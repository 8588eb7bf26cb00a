/*
 * Shows a dashboard of six tiles that open other screens through the host activity, and fills in
 * balance, rating, unread-message and task badges from server replies. On every resume it posts a
 * getCounts request through the application's RestAdapter and asks a helper for referral data. A
 * change to the online state can also request the dialog list. Raw replies are parsed and passed
 * to deliverResult, which either forwards them to onGetResponse or first refreshes the stored
 * error descriptions and forwards those instead. onGetResponse then either shows one error dialog
 * or updates prefs and views for the given request type.
 */
package com.ixdevia.app.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.activity.MainActivitySlidingMenu;
import com.ixdevia.app.application.App;
import com.ixdevia.app.cashpumpapi.RequestLoader;
import com.ixdevia.app.cashpumpapi.parsers.RefParcer;
import com.ixdevia.app.entity.ErrorModel;
import com.ixdevia.app.entity.InfoDialogData;
import com.ixdevia.app.entity.RefModel;
import com.ixdevia.app.server_api_new.RequestHelper;
import com.ixdevia.app.server_api_new.requests.ApiPostSimple;
import com.ixdevia.app.utils.Prefs;
import com.ixdevia.app.view.SquareLinearLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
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

public class FragmentCabinet extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<JSONObject> {

    public static final String TAG = "FragmentCabinet";
    /**
     * Static, so the last connectivity flag (0 or 1) is shared by every instance of this fragment,
     * not kept per instance.
     */
    private static int INTERNET_STATE;
    private RestAdapter restAdapter;

    /**
     * Gate for onInternetStateChange: when the flag becomes 1, the dialog list is requested only
     * while this is false.
     */
    private boolean isNeedToStartLoaderDialogs;
    private SquareLinearLayout sllTasks;
    private SquareLinearLayout sllMyTasks;
    private SquareLinearLayout sllMessages;
    private SquareLinearLayout sllReferrals;
    private SquareLinearLayout sllBalance;
    private SquareLinearLayout sllRating;
    private TextView tvMessageCount;
    private TextView tvTaskCount;
    /**
     * Both counts arrive as strings in a listDialog reply; taskCount stays null until the first
     * such reply, and initTaskCount needs it set.
     */
    private String messageCount;
    private String taskCount;
    private ImageView ivMessages;
    private TextView tvRating;
    private TextView tvBalance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps these fields across configuration changes, while the view
        // fields are bound again in onViewCreated.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cabinet, container, false);
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setInfo and onGetResponse write to these views, so a reply handled before this binding
        // would find them null.
        sllTasks = (SquareLinearLayout) view.findViewById(R.id.sll_main_tasks);
        sllMyTasks = (SquareLinearLayout) view.findViewById(R.id.sll_main_my_tasks);
        sllMessages = (SquareLinearLayout) view.findViewById(R.id.sll_main_messages);
        ivMessages = (ImageView) view.findViewById(R.id.iv_messages);
        sllReferrals = (SquareLinearLayout) view.findViewById(R.id.sll_main_referrals);
        sllBalance = (SquareLinearLayout) view.findViewById(R.id.sll_main_balance);
        sllRating = (SquareLinearLayout) view.findViewById(R.id.sll_main_rating);
        tvBalance = (TextView) view.findViewById(R.id.tv_balance_value);
        tvRating = (TextView) view.findViewById(R.id.tv_rating_value);
        tvMessageCount = (TextView) view.findViewById(R.id.tv_message_count);
        tvTaskCount = (TextView) view.findViewById(R.id.tv_task_count);

        // All six tiles share this fragment as their listener, and onClick tells them apart by
        // view id.
        sllTasks.setOnClickListener(this);
        sllMyTasks.setOnClickListener(this);
        sllMessages.setOnClickListener(this);
        sllReferrals.setOnClickListener(this);
        sllBalance.setOnClickListener(this);
        sllRating.setOnClickListener(this);



    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.title_cabinet));


        // This must be assigned before onResume posts with it; onActivityCreated runs before
        // onResume in the fragment lifecycle.
        restAdapter = ((App)getActivity().getApplication()).getRestAdapter();


        // The cached rate is shown until fresh counts arrive; a stored -1 is shown as "∞", and a
        // stored 12 as "12".
        if (Prefs.getMyRate(getActivity())==-1)tvRating.setText("∞"); else tvRating.setText(Prefs.getMyRate(getActivity())+"");

    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        // The reply is handled in deliverResult as getCounts; on failure nothing happens, so the
        // cached balance and rating stay on screen.
        Map<String, String> params = new HashMap<>(3);
        params.put("action", "getCounts");
        params.put("auth", auth);
        params.put("lang", getLangById());
        ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
        post.execute(params, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                String resp = getResponseBody(response);
                deliverResult(RequestHelper.RequestType.getCounts, resp);
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

        requestHelperRetrofit.getRef(auth);



    }

    @Override
    public void onClick(View view) {
        // Each tile maps to a Position ordinal of the host; the casts throw ClassCastException
        // unless the host is MainActivitySlidingMenu.
        switch (view.getId()) {
            case R.id.sll_main_tasks:
                ((MainActivitySlidingMenu) getActivity()).selectItemFromCabinet(MainActivitySlidingMenu.Position.CPA.ordinal());
                break;
            case R.id.sll_main_my_tasks:
                ((MainActivitySlidingMenu) getActivity()).selectItemFromCabinet(MainActivitySlidingMenu.Position.CPA_STATE.ordinal());
                break;
            case R.id.sll_main_messages:
                ((MainActivitySlidingMenu) getActivity()).selectItemFromCabinet(MainActivitySlidingMenu.Position.MESSAGES.ordinal());
                break;
            case R.id.sll_main_referrals:
                ((MainActivitySlidingMenu) getActivity()).selectItemFromCabinet(MainActivitySlidingMenu.Position.REFERALS.ordinal());
                break;
            case R.id.sll_main_balance:
                ((MainActivitySlidingMenu) getActivity()).selectItemFromCabinet(MainActivitySlidingMenu.Position.BALANCE.ordinal());
                break;
            case R.id.sll_main_rating:
                ((MainActivitySlidingMenu) getActivity()).selectItemFromCabinet(MainActivitySlidingMenu.Position.RATING.ordinal());
                break;
        }
    }

    public void setInfo(double balance, int rate){
        // Fixed two decimals: a balance of 3.5 becomes "3.50", followed by a space and the
        // currency string.
        DecimalFormat df = new DecimalFormat("0.00");
        String formatted = df.format(balance);

        tvBalance.setText(formatted+" "+context.getString(R.string.currency));
        if (rate==-1)tvRating.setText("∞"); else tvRating.setText(rate+"");
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
        // The loader is built from the given args, but onLoadFinished below ignores its result.
        return new RequestLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {

    }

    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {

    }

    @Override
    public void onInternetStateChange(int flag) {
        // Only flags 0 and 1 are handled; any other value leaves the state and the requests
        // unchanged.
        switch (flag) {
            case 0:
                INTERNET_STATE = 0;
                break;
            case 1:
                INTERNET_STATE = 1;

                if (!isNeedToStartLoaderDialogs) {
                    requestHelperRetrofit.listDialog(auth,1);
                }

                break;
        }
    }

    /**
     * Maps the stored language index to the lang parameter: 0 gives "ru", 1 gives "en", and any
     * other index leaves it empty.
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
     * Routes a raw reply. With no "error" key it goes on unchanged. An error list of exactly [0]
     * or exactly [27] is also forwarded as is. Any other list, such as [5], triggers a getErrors
     * request and later forwards the stored descriptions for those codes instead of the reply.
     */
    private void deliverResult(final RequestHelper.RequestType type, final String response) {
        JSONObject res = deserializeResponseToJSONObject(response);
        // A reply that fails to parse becomes an empty object, which has no "error" key and so
        // reaches onGetResponse as an empty reply.
        if (res.has("error")) {
            if (checkError(res)) {
                onGetResponse(type, res);
            } else if (checkActual(res)) {
                onGetResponse(type, res);
            } else {
                final int[] errors = getErrorsInt(res);
                // A lone code 23 is only logged here; onGetResponse also shows no dialog for it.
                if (errors.length == 1 && errors[0] == 23) {
                    Log.d(TAG, "ERROR 23: " + Arrays.toString(errors) + " type: " + type.name());
                }
                // The stored "updated" value is sent so that the server can answer with
                // descriptions changed after it.
                long errorsUpdated = ErrorModel.getUpdated(getActivity());
                Map<String, String> request = new HashMap<>(1);
                request.put("action", "getErrors");
                request.put("updated", String.valueOf(errorsUpdated));

                // Refresh the local error descriptions before showing them
                ApiPostSimple postSimple = restAdapter.create(ApiPostSimple.class);
                postSimple.execute(request, new Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                        String err = getResponseBody(response);
                        JSONObject errorsJson = deserializeResponseToJSONObject(err);
                        // If the dictionary reply's error list is exactly [27], no update is
                        // applied and the descriptions already stored are used.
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
                            // Zero means "updated" was missing or unreadable; in that case no
                            // result is delivered for the original request.
                            if (updFromServer != 0) {
                                JSONArray array = null;
                                Gson gson = new Gson();
                                Type collectionType = new TypeToken<ArrayList<ErrorModel>>(){}.getType();

                                if (errorsJson.has("list")) {
                                    try {
                                        array = errorsJson.getJSONArray("list");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (array != null) {
                                    ArrayList<ErrorModel> errorModels = gson.fromJson(array.toString(), collectionType);
                                    // The stored timestamp moves forward only when the list is
                                    // non-empty, while the database update runs even for an empty
                                    // list.
                                    if (errorModels.size() > 0) {
                                        ErrorModel.setUpdated(updFromServer);
                                    }
                                    ErrorModel.updateErrorsInDatabase(getActivity(), errorModels);

                                    // This is reached only when a "list" array was present;
                                    // without it the original request never gets a response.
                                    JSONObject res = getErrors(errors);
                                    onGetResponse(type, res);
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
            }
        } else {
            onGetResponse(type, res);
        }
    }
    /**
     * A null or malformed string yields an empty object instead of throwing, so callers can always
     * call has() on the result.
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
     * True only for an error list of exactly [0]; [0, 27] and an empty list both give false.
     */
    private boolean checkError(JSONObject jsonObject) {
        int[] errorsCodes = getErrorsInt(jsonObject);
        return errorsCodes != null && errorsCodes.length == 1 && errorsCodes[0] == 0;
    }

    private boolean checkActual(JSONObject jsonObject) {
        int[] errorsCodes = getErrorsInt(jsonObject);
        return errorsCodes != null && errorsCodes.length == 1 && errorsCodes[0] == 27;
    }

    /**
     * A missing or non-array "error" value leaves the empty array, which Gson turns into int[0]
     * rather than null.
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
     * Wraps the stored descriptions under "errors_". When none match, the first code is wrapped
     * with the general retry text.
     */
    private JSONObject getErrors(final int[] errors) {
        // A non-empty list is serialized with Gson and placed under "errors_". An empty list
        // returns an empty object, which onGetResponse then handles as an ordinary reply for the
        // request type.
        Gson gson = new Gson();
        ArrayList<ErrorModel> errorModels = ErrorModel.getErrorsFromDatabaseOrRetry(getActivity(), errors);
        JSONObject res = new JSONObject();
        if (errorModels.size() != 0) {
            String array = gson.toJson(errorModels);
            try {
                JSONArray jArray = new JSONArray(array);
                res.put("errors_", jArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            res = new JSONObject();}
        return res;
    }

    /**
     * Joins the body's lines with no separators. An IOException is printed and whatever was read
     * so far is returned, and the reader is closed in finally.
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

    public void initTaskCount(){
        // This only ever shows the badge; a later "0" leaves its text and visibility as they were.
        // A null taskCount throws here.
        if(!taskCount.equals("0")){
            tvTaskCount.setText(taskCount);
            tvTaskCount.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onGetResponse(RequestHelper.RequestType type, JSONObject response) {

        // A dialog appears only for exactly one description whose code is not 23; a reply with
        // several descriptions shows nothing.
        if (response.has("errors_")) {
            ArrayList<ErrorModel> errorModels = RequestLoader.getErrors(response);
            if (errorModels!=null&&errorModels.size()==1 && errorModels.get(0).getCode()!=23) {
                InfoDialogData dialogData = new InfoDialogData(context.getString(R.string.error), errorModels.get(0).getDescription(), android.R.drawable.ic_dialog_info);
                showError(dialogData);
            }
        } else {

        switch (type) {
            case getCounts:

                try {
                    Log.d(TAG, "LOADER_GET_COUNTS: "+response.toString());
                    JSONObject json = new JSONObject(response.toString());
                    // If either key is missing, the JSONException skips every later line. For
                    // example, {"rating":-1,"money":3.5} stores -1 and "3.5", then shows "∞" and
                    // "3.50" with the currency.
                    Prefs.setMyRate(context, json.getInt("rating"));
                    Prefs.setMyMoney(context, json.getDouble("money")+"");
                    setInfo(json.getDouble("money"), json.getInt("rating"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            case listDialog:

                // messageCount is set before task_count is read, so if task_count is missing the
                // exception skips both badges but keeps the new messageCount.
                if (response.has("not_readed")) {
                    try {
                        messageCount = response.getString("not_readed");
                        taskCount=response.getString("task_count");
                        initTaskCount();
                        try {
                            long unreadCount = Long.parseLong(messageCount);


                            // The reply can arrive after the fragment is detached, and
                            // getResources would throw then; this check is why the view updates
                            // below are skipped.
                            if (isAdded()) {
                                // A count above zero shows the badge and removes the icon's
                                // padding; zero or less hides it and restores the left padding
                                // from message_left_padding. Non-numeric text is caught above and
                                // leaves the views unchanged.
                                if (unreadCount>0){

                                    tvMessageCount.setVisibility(View.VISIBLE);
                                    tvMessageCount.setText(messageCount);
                                    ivMessages.setPadding(0, 0, 0, 0);

                                }else {

                                    tvMessageCount.setVisibility(View.GONE);
                                    tvMessageCount.setText("");
                                    int padding = (int) getResources().getDimension(R.dimen.message_left_padding);
                                    ivMessages.setPadding(padding, 0, 0, 0);
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                break;

            case getRef:
                Log.d(TAG, "Ref = "+response.toString());

                // An empty reply is skipped; otherwise only the promo code from the parsed model
                // is stored in prefs.
                if(response.toString().length()!=0){
                    RefModel refModel = RefParcer.parseRating(response.toString());
                    Prefs.setMyPromo(context,refModel.getPromo());

                }

                break;

        }
    }
    }

}
