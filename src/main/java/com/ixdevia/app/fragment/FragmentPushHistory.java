/*
 * Shows the push history for the user in a list. Once the activity is created, it posts a
 * "pushHistory" action with userModel's auth value through the application's shared RestAdapter.
 * It then reads the reply body into one string, parses it into PushModel items and binds them to
 * the list view. On failure it only dismisses the loader dialog, and the list is left without an
 * adapter.
 */
package com.ixdevia.app.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixdevia.app.R;
import com.ixdevia.app.adapter.AdapterPushHistory;
import com.ixdevia.app.application.App;
import com.ixdevia.app.cashpumpapi.parsers.PushHistoryParser;
import com.ixdevia.app.entity.PushModel;
import com.ixdevia.app.server_api_new.requests.ApiPostSimple;
import com.ixdevia.app.utils.DialogManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FragmentPushHistory extends BaseFragment {

    public static final String TAG = "FragmentPushHistory";

    /**
     * Bound in onCreateView; initAdapter fills it once the reply arrives, so the view must exist
     * before the request completes.
     */
    ListView lvPushHistory;
    private AdapterPushHistory adapterPushHistory;
    private ArrayList<PushModel> pushModels;

    private RestAdapter restAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_push_history,null);
        lvPushHistory = (ListView) view.findViewById(R.id.lv_push_history);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list is created before the request is sent so that initAdapter has something to
        // append to.
        pushModels = new ArrayList<>();

        sendRequest();

    }

    private void sendRequest() {

        restAdapter = ((App) getActivity().getApplication()).getRestAdapter();

        Map<String, String> params = new HashMap<>();
        params.put("action", "pushHistory");
        params.put("auth", userModel.getAuth());

        ApiPostSimple post = restAdapter.create(ApiPostSimple.class);

        post.execute(params, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                String resp = getResponseBody(response);
                initAdapter(resp);
            }

            @Override
            public void failure(RetrofitError error) {
                DialogManager.dismissLoader();
            }
        });
    }

    private void initAdapter(String resp) {
        // Appends the parsed items, then builds a new adapter over the same list each time this
        // runs.
        pushModels.addAll(PushHistoryParser.parsePushList(resp));
        adapterPushHistory = new AdapterPushHistory(getActivity(), pushModels);
        lvPushHistory.setAdapter(adapterPushHistory);

    }

    /**
     * Reads the body line by line and joins the lines with no separator, so "a\nb" becomes "ab". A
     * read error is printed and the text read so far is returned. The reader is closed in finally
     * in every case.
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
