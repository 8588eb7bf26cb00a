package com.ixdevia.app.server_api_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixdevia.app.application.App;
import com.ixdevia.app.observers.OnResponseListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import retrofit.RestAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(application = RequestHelperTest.TestApp.class)
public class RequestHelperTest {

    /** The app with its RestAdapter pointed at this test's loopback server. */
    public static class TestApp extends App {
        static String endpoint;

        @Override
        public RestAdapter getRestAdapter() {
            return endpoint == null ? super.getRestAdapter() : new RestAdapter.Builder().setEndpoint(endpoint).build();
        }
    }

    private HttpServer server;
    private final List<Map<String, String>> posts = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();
    private final List<Object[]> responses = new ArrayList<>();
    private RequestHelper helper;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                String body = scanner.hasNext() ? scanner.next() : "";
                Map<String, String> form = new HashMap<>();
                for (String pair : body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                synchronized (posts) {
                    posts.add(form);
                    paths.add(exchange.getRequestURI().getPath());
                }
                String answer;
                if ("getCountries".equals(form.get("action"))) {
                    answer = "{\"error\":[0],\"list\":[{\"country_id\":\"7\",\"title_ru\":\"Russia\",\"flag\":\"ru\"}]}";
                } else if ("getErrors".equals(form.get("action"))) {
                    answer = "{\"error\":[0],\"updated\":\"1700000000\",\"list\":[{\"err_code\":5,\"err_descr\":\"Bad thing\"}]}";
                } else {
                    answer = "{\"error\":[5]}";
                }
                byte[] bytes = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        TestApp.endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
        helper = new RequestHelper(RuntimeEnvironment.getApplication());
        helper.registerObserver(new OnResponseListener() {
            @Override
            public void onGetResponse(RequestHelper.RequestType type, JSONObject response) {
                responses.add(new Object[]{type, response});
            }
        });
    }

    @After
    public void tearDown() {
        TestApp.endpoint = null;
        server.stop(0);
    }

    private void awaitResponses(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (responses.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(count, responses.size());
    }

    @Test
    public void postsTheActionAndHandsTheAnswerToObservers() throws Exception {
        helper.getCountries();
        awaitResponses(1);

        assertEquals("/api/", paths.get(0));
        assertEquals("getCountries", posts.get(0).get("action"));
        assertEquals("ru", posts.get(0).get("lang"));
        assertEquals(RequestHelper.RequestType.getCountries, responses.get(0)[0]);
        JSONObject answer = (JSONObject) responses.get(0)[1];
        assertEquals("ru", answer.getJSONArray("list").getJSONObject(0).getString("flag"));
    }

    @Test
    public void anErrorCodeIsTurnedIntoItsDescription() throws Exception {
        helper.getCategory(0);
        awaitResponses(1);

        assertEquals("getErrors", posts.get(1).get("action"));
        assertEquals(RequestHelper.RequestType.getCPAcats, responses.get(0)[0]);
        JSONObject error = ((JSONObject) responses.get(0)[1]).getJSONArray("errors_").getJSONObject(0);
        assertEquals(5, error.getInt("err_code"));
        assertTrue(error.getString("err_descr").contains("Bad thing"));
    }
}
