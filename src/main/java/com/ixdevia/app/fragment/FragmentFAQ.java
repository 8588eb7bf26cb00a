/*
 * Loads the FAQ for the user's language from the server and shows it as an expandable list of
 * article names with their texts. onActivityCreated takes the shared RestAdapter from the App and
 * calls onGetFAQList, which posts action getFaq with a lang code. The success callback reads the
 * raw body with getResponseBody. If the fragment is still added, parseResponse then fills
 * listDataHeader and listDataChild and binds FAQAdapter through initAdapter.
 */
package com.ixdevia.app.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.ixdevia.app.R;
import com.ixdevia.app.adapter.FAQAdapter;
import com.ixdevia.app.application.App;
import com.ixdevia.app.server_api_new.requests.ApiPostSimple;
import com.ixdevia.app.utils.Prefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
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

public class FragmentFAQ extends BaseFragment {

    public static final String TAG = "FragmentFAQ";

    private static final String KEY_FAQ = "faq";
    private static final String KEY_ARTICLES = "articles";
    private static final String KEY_NAME = "name";
    private static final String KEY_TEXT = "text";

    ExpandableListView expListView;
    /**
     * Article text keyed by article name. listDataHeader keeps the names in server order. A
     * repeated name adds a second header, but this map keeps only the later text.
     */
    HashMap<String, String> listDataChild;
    List<String> listDataHeader;
    FAQAdapter listAdapter;
    private RestAdapter restAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters on the layout's root are not applied
        // against a container.
        return inflater.inflate(R.layout.fragment_faq, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        expListView = (ExpandableListView) view.findViewById(R.id.lvExp);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restAdapter must be set before onGetFAQList runs, because the API interface is created
        // from it.
        restAdapter = ((App) getActivity().getApplication()).getRestAdapter();
        onGetFAQList();
    }

    private void onGetFAQList() {
        Map<String, String> params = new HashMap<>();
        params.put("action", "getFaq");

        params.put("lang", getLangById());

        ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
        post.execute(params, new Callback<Response>() {
                    @Override
                    public void success(Response response, Response secondResponse) {
                        String resp = getResponseBody(response);
                        // a reply that comes after the screen was left has no list to fill
                        if (isAdded()) parseResponse(resp);
                    }
                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
    }

    /**
     * Maps the stored language index to the code sent as lang: 0 gives ru and 1 gives en. Any
     * other index returns the initial value unchanged.
     */
    private String getLangById() {
        String lang = "";
        switch(Prefs.getLanguage(getActivity())) {
            case 0: lang = "ru"; break;
            case 1: lang = "en"; break;

        }
        return lang;
    }

    /**
     * Only the first element of the "faq" array is read. Articles lacking name or text are
     * skipped, and a JSONException (also an empty "faq" array or an entry without "articles")
     * leaves the adapter unset.
     */
    private void parseResponse(String resp) {
        listDataChild = new HashMap<>();
        listDataHeader = new ArrayList<>();
        try {
            // Follows the path faq[0].articles. For example,
            // {"faq":[{"articles":[{"name":"A","text":"B"}]}]} yields one header A whose text is
            // B.
            JSONArray jsonArrayArticles = new JSONObject(resp).getJSONArray(KEY_FAQ).getJSONObject(0).getJSONArray(KEY_ARTICLES);
            for (int i = 0; i < jsonArrayArticles.length(); i++) {
                JSONObject article = jsonArrayArticles.getJSONObject(i);
                if (article.has(KEY_NAME) && article.has(KEY_TEXT)) {
                    log("text from json: " + article.optString(KEY_NAME) + " , and locale is: " + getLangById());
                    listDataHeader.add(article.optString(KEY_NAME));
                    listDataChild.put(article.optString(KEY_NAME), article.optString(KEY_TEXT));
                }
            }
            initAdapter();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void log(String s) {
        Log.i(TAG, s);
    }

    private void initAdapter() {
        listAdapter = new FAQAdapter(getActivity(), listDataHeader, listDataChild);
        expListView.setAdapter(listAdapter);
        expListView.setGroupIndicator(null);
    }

    /**
     * Reads the body line by line and joins the lines with no separator, so line breaks in the
     * response are lost. If reading fails partway, the error is printed and the text read so far
     * is returned. If opening the stream fails, an empty string comes back. The reader is closed
     * in finally in every case.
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
}
