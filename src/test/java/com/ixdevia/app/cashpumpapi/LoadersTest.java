/*
 * Runs RequestLoader and AsyncLoader against StubServerRule and checks both what they deliver and
 * what the stub received. request() turns action/value pairs into a Request stored in a Bundle
 * under RequestLoader.REQUEST. listen() collects every delivered JSONObject in results, and
 * actions() lists the "action" of each received request in order. The tests cover a repeated load
 * after an error reply, loading with no active network, and sending a file.
 */
package com.ixdevia.app.cashpumpapi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.ixdevia.app.R;
import com.ixdevia.app.StubServerRule;
import com.ixdevia.app.cashpumpapi.io.request.Request;
import com.ixdevia.app.cashpumpapi.io.response.SimpleResponseTransporter;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.ixdevia.app.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The loaders (and their HttpManager) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LoadersTest {

    @Rule
    public StubServerRule srv = new StubServerRule();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<JSONObject> results = new ArrayList<>();

    private Bundle request(String... params) {
        Request request = new Request(context.getString(R.string.server_url) + "/", SimpleResponseTransporter.class);
        // Params are taken in pairs, and a trailing key with no value is skipped because i + 1
        // must stay in range, e.g. five strings give two params.
        for (int i = 0; i + 1 < params.length; i += 2) request.addParam(params[i], params[i + 1]);
        Bundle args = new Bundle();
        args.putParcelable(RequestLoader.REQUEST, request);
        return args;
    }

    private <L extends Loader<JSONObject>> L listen(L loader) {
        // Results are appended in delivery order, so results.get(n) belongs to the (n+1)th
        // delivered load.
        loader.registerListener(0, (l, data) -> results.add(data));
        return loader;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        // The list is read while holding its own lock, so the copy is taken in one piece.
        synchronized (srv.server.received) {
            for (Map<String, String> r : srv.server.received) actions.add(r.get("action"));
        }
        return actions;
    }

    @Test
    public void aReloadAfterAServerErrorSendsTheCallersRequestAgain() throws Exception {
        Bundle login = request("action", "login", "email", "demo@example.com", "password", "wrong1");
        RequestLoader loader = listen(new RequestLoader(context, login));
        loader.startLoading();
        waitFor(() -> results.size() == 1);
        // The wrong password gives an error reply, and each load then also sends getErrors. The
        // reload must send login again, so the stub sees login, getErrors, login, getErrors.
        loader.forceLoad();
        waitFor(() -> results.size() == 2);
        assertEquals(Arrays.asList("login", "getErrors", "login", "getErrors"), actions());
        // The first error of the second result must carry code 2.
        assertEquals(2, RequestLoader.getErrors(results.get(1)).get(0).getCode());

        // Clearing received lets the same four-action sequence be checked for AsyncLoader alone.
        srv.server.received.clear();
        AsyncLoader asyncLoader = listen(new AsyncLoader(context, login));
        asyncLoader.forceLoad();
        waitFor(() -> results.size() == 3);
        asyncLoader.forceLoad();
        waitFor(() -> results.size() == 4);
        assertEquals(Arrays.asList("login", "getErrors", "login", "getErrors"), actions());
        // AsyncLoader's failed result is marked by the KEY_FAILURE key.
        assertTrue(results.get(3).has(RequestLoader.KEY_FAILURE));
    }

    @Test
    public void offlineTheLoaderDeliversTheOfflineResultAndSendsNothing() throws Exception {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RequestLoader loader = listen(new RequestLoader(context, request("action", "getVer")));
        loader.startLoading();
        // Two loads are requested with no network, so two results are expected.
        loader.forceLoad();
        // a request started anyway would reach the server within this time
        Thread.sleep(3000);
        waitFor(() -> true);
        assertEquals(2, results.size());
        // Each result must report INET_STATE as false, and the stub must have received no request.
        for (JSONObject result : results) assertFalse(result.getBoolean(RequestLoader.INET_STATE));
        assertTrue(actions().isEmpty());
    }

    @Test
    public void aFileOfAnUnlistedTypeIsSent() throws Exception {
        Bundle args = request("action", "getVer");
        // notes.md is an empty temporary file; the stub records the file field as its name and
        // content type, here application/octet-stream.
        File notes = folder.newFile("notes.md");
        ((Request) args.getParcelable(RequestLoader.REQUEST)).addExtraFile("file", notes);
        listen(new RequestLoader(context, args)).startLoading();
        waitFor(() -> results.size() == 1);
        // apiVer in the reply shows the request carrying the attachment was answered.
        assertTrue(results.get(0).has("apiVer"));
        assertEquals("notes.md application/octet-stream", srv.server.received.get(0).get("file"));
    }
}
