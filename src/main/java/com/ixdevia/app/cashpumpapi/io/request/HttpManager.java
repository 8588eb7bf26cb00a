/*
 * Sends a Request as one multipart HTTP POST through a shared Apache client and returns the
 * response body as text. executeHttp turns the request's string params and files into parts,
 * executes them with a context that carries the cookie store, reads the body and copies the
 * cookies to PersistentCookieStore. The last post, entity builder, response and result stay in
 * fields that goodStatus reuses. After hasActiveInternetConnection gets an HTTP 200 from its
 * probe, goodStatus resends the last built post, so executeHttp must have run at least once before
 * it.
 */
package com.ixdevia.app.cashpumpapi.io.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixdevia.app.cashpumpapi.utils.PersistentCookieStore;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton around one Apache HttpClient. Cookies are loaded from
 * PersistentCookieStore once, kept in memory and written back after each executeHttp. The request
 * and response fields are shared by executeHttp and goodStatus, which run one at a time under the
 * instance's lock.
 */
public class HttpManager {
    private static final String TAG = "HttpManager";
    public static final int MAX_COUNT = 5;
    private static HttpManager instance = null;
    /**
     * Kept so executeHttp can open a PersistentCookieStore after every request.
     */
    private final Context context;

    private final AbstractHttpClient mClient;
    /**
     * Passed to every execute call, so cookies set by any response build up in cookieStore and go
     * out on later requests.
     */
    private final HttpContext localContext;
    private final CookieStore cookieStore;
    private int executionCount = 0;

    private HttpManager(Context context) {
        this.context = context;
        final HttpParams params = new BasicHttpParams();
        // The pool allows 30 connections in total and 30 per host, so one route can use the whole
        // pool.
        params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
        params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
        // With Expect: 100-continue the client sends the headers first and waits for the server
        // before uploading a large multipart body.
        params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, true);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        // Both are in milliseconds: 20 s to connect, and 20 s of silence on an open socket before
        // a read fails.
        params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
        params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // A thread-safe manager lets the one client serve executeHttp and the probe thread's
        // goodStatus.
        final ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        cookieStore = new BasicCookieStore();
        PersistentCookieStore savedCookieStore = new PersistentCookieStore(context);
        List<Cookie> cookies = savedCookieStore.getCookies();
        if (cookies.size() != 0) {
            for (Cookie c : cookies) {
                cookieStore.addCookie(c);
            }
        }
        localContext = new BasicHttpContext();
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        // Built last so the client uses the same params and the pool registered for http on 80 and
        // https on 443.
        mClient = new DefaultHttpClient(cm, params);
    }


    /**
     * Only the Context passed on the first call is kept; contexts passed later are ignored.
     */
    public static HttpManager getInstance(Context context) {
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager(context);
                }
            }
        }
        return instance;
    }

    public AbstractHttpClient getClient() {
        return mClient;
    }

    /**
     * Shared request state: executeHttp overwrites each field, and goodStatus reads post, entity
     * and entityBuilder and writes response and result.
     */
    String result;
    HttpPost post;
    HttpResponse response;
    StringEntity entity;
    MultipartEntityBuilder entityBuilder;
    StringBuilder stringBuilder;



    /**
     * Sends the request's post params and files as one multipart POST on the caller's thread and
     * blocks until done; calls from other threads wait for it. Returns the body, or "" if execute threw. Throws URISyntaxException if
     * the endpoint is not a valid URI.
     */
    public synchronized String executeHttp(Request request) throws URISyntaxException, IllegalStateException, IOException {
        // Resetting to null lets the check after execute tell a failed send (result "") from a
        // sent one.
        result = null;
        final String uriEnc = request.getEndpoint();
        final URI uri = new URI(uriEnc);
        response = null;
        post = new HttpPost(uri);
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        Bundle params = request.getPostParameters();
        final Set<String> keys = params.keySet();
        // Collects one line per text part sent, in the form "key: k value: v".
        stringBuilder = new StringBuilder();

        for (String s : keys) {
            // A key containing "[" marks an array packed into a string: the first and last
            // characters are cut and the rest is split on commas. For example, key "ids[]" with
            // "[4, 7]" gives two parts, "4" and "7", under the same key. The value needs at least
            // two characters, or substring throws.
            if (s.contains("[")) {
                String arrString = String.valueOf(params.get(s));
                arrString = arrString.substring(1, arrString.length() - 1);
                String[] arr = arrString.split(",");
                for (String anArr : arr) {
                    entityBuilder.addTextBody(s, anArr.trim(), ContentType.APPLICATION_JSON);
                    stringBuilder.append("\nkey: ").append(s).append(" value: ").append(anArr.trim());
                }
            } else {

                // Each plain value goes as one part, with a null value sent as the text "null".
                // Every text part is labelled application/json.
                entityBuilder.addTextBody(s, String.valueOf(params.get(s)), ContentType.APPLICATION_JSON);
                try {
                    stringBuilder.append("\nkey: ").append(s).append(" value: ").append(String.valueOf(params.get(s)));
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
        // Each executeHttp adds a fresh random UUID part, so two sends of equal params still
        // differ. A goodStatus resend rebuilds from the same builder and keeps the same UUID.
        entityBuilder.addTextBody("unique uid", UUID.randomUUID().toString(), ContentType.APPLICATION_JSON);

        Map<String, File> filePairsMap = request.getFilePairsMap();
        if (filePairsMap.size() != 0) {
            Set<String> keySet = filePairsMap.keySet();
            for (String key : keySet) {
                File file = filePairsMap.get(key);
                // A missing file is only logged and left out, and the request is still sent
                // without it.
                if (file.exists()) {
                    String extension = FilenameUtils.getExtension(file.getName());
                    // The extension match is exact and case-sensitive: "scan.pdf" gives
                    // application/pdf, while "scan.PDF" or a name with no extension stays
                    // application/octet-stream.
                    String type = "application/octet-stream";
                    if (extension.equals("png"))
                        type = "image/png";
                    if (extension.equals("doc"))
                        type = "application/msword";
                    if (extension.equals("docx"))
                        type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                    if (extension.equals("xls"))
                        type = "application/vnd.ms-excel";
                    if (extension.equals("xlsx"))
                        type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                    if (extension.equals("pdf"))
                        type = "application/pdf";
                    if (extension.equals("txt"))
                        type = "text/plain";

                    entityBuilder.addBinaryBody(key, file,
                            ContentType.create(type),
                            file.getName());
                } else {
                    Log.e(getClass().getName(), "file does not exist " + file.getAbsoluteFile());
                }
            }
        }
        entity = null;
        if (nameValuePairs.size() != 0) {
            JSONObject jsonObject = new JSONObject();
            for (NameValuePair pair : nameValuePairs) {
                try {
                    jsonObject.put(pair.getName(), pair.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            entity = new StringEntity(jsonObject.toString());
        }

        if (entity != null) {
            Log.d(TAG, "post.setEntity: " + entity.toString());
            post.setEntity(entity);
        } else {

            // Built only here, after every text and file part has been added.
            HttpEntity ent = entityBuilder.build();
            post.setEntity(ent);

            Log.d(TAG, "post.setEntityBuilder: content length " + ent.getContentLength());
        }
        try {
            // On failure response stays null and result becomes "", so convertResponse is skipped
            // and the caller gets "".
            response = mClient.execute(post, localContext);
        } catch (IOException | IndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
            result = "";
        }

        // result is still null only when the request went through
        if (result == null) {
            result = convertResponse(response);
            Log.d(TAG, "172----------result: " + result);
        }

        // Runs whether or not the send worked: each cookie in the shared store is handed to a new
        // PersistentCookieStore.
        PersistentCookieStore myCookie = new PersistentCookieStore(context);
        List<Cookie> list = ((CookieStore) localContext.getAttribute(ClientContext.COOKIE_STORE)).getCookies();
        for (Cookie cook : list) {
            myCookie.addCookie(cook);
        }
        return result;
    }


    /**
     * Splits values the same way as executeHttp, "[" keys into one pair per comma-separated item,
     * but adds no UUID and no files.
     */
    private ArrayList<NameValuePair> getPostParams(Request request) {
        Bundle params = request.getPostParameters();

        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        Set<String> keys = params.keySet();
        for (String s : keys) {
            if (s.contains("[")) {
                String arrString = String.valueOf(params.get(s));
                String[] arr = arrString.substring(1, arrString.length() - 1).split(",");
                for (int i = 0; i < arr.length; i++) {
                    postParameters.add(new BasicNameValuePair(s, arr[i].trim()));
                }
            } else {
                postParameters.add(new BasicNameValuePair(s, String.valueOf(params.get(s))));
            }
        }
        return postParameters;
    }


    /**
     * Reads the body with readLine and joins lines with no separator, so "a\nb" comes back as
     * "ab". A null response or entity, an I/O error or running out of memory is logged, and
     * whatever text was read so far is returned, "" at worst.
     */
    private String convertResponse(HttpResponse response) {
        String line = "";
        StringBuilder sbResult = new StringBuilder();
        InputStream is = null;
        BufferedReader reader = null;

        try {
            is = response.getEntity().getContent();
            reader = new BufferedReader(new InputStreamReader(is));

            while ((line = reader.readLine()) != null)
                sbResult.append(line);

        } catch (OutOfMemoryError memoryErr) {
            Log.e(TAG, "convertResponse: " + memoryErr.toString());

        } catch (NullPointerException npe) {
            Log.e(TAG, "convertResponse: " + npe.toString());

        } catch (IllegalStateException ise) {
            Log.e(TAG, "convertResponse: " + ise.toString());

        } catch (IOException e) {
            Log.e(TAG, "convertResponse: " + e.toString());
        }
        finally {
            // Both are closed in finally so the stream is released even when reading failed part
            // way.
            if (is!=null)
                try {
                    is.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            if (reader!=null)
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
        }
        return sbResult.toString();
    }


    /**
     * Probes a fixed public host on a new thread with a 1500 ms connect timeout. Only an HTTP 200
     * runs goodStatus, on that thread; any IOException is just logged. Nothing is returned to
     * the caller.
     */
    public void hasActiveInternetConnection(int type) {

        // Runs off the calling thread, because a network call on the main thread is not allowed on
        // Android.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                    Log.d("thread", "start");
                    try {
                        Calendar.getInstance();
                        HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com").openConnection());
                        urlc.setRequestProperty("User-Agent", "Test");
                        urlc.setRequestProperty("Connection", "close");
                        // The 1500 ms limit covers only opening the connection.
                        urlc.setConnectTimeout(1500);
                        urlc.connect();
                        Log.d("thread", "true");
                        if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            // Takes the same lock as the synchronized executeHttp, so the shared
                            // fields don't change while goodStatus resends them.
                            synchronized (HttpManager.this) {
                                goodStatus.run();
                            }
                        }
                    } catch (IOException e) {
                        Log.d("thread", "catch");
                    }
            }
        });
        thread.start();



    }



    /**
     * Bound to the main looper.
     */
    Handler statusVisible = new Handler(Looper.getMainLooper());

    /**
     * Replays the post left by the last executeHttp, rebuilding its multipart entity from the kept
     * builder. The body ends up only in the result field, and any failure leaves result as "".
     */
    Runnable goodStatus = new Runnable() {
        @Override
        public void run() {
            if (entity != null) {
                Log.d(TAG, "post.setEntity: " + entity.toString());
                post.setEntity(entity);
            } else {
                post.setEntity(entityBuilder.build());
            }
            try {
                response = mClient.execute(post, localContext);
            } catch (IOException e) {
                e.printStackTrace();
                result = "";
                return;
            } catch (IndexOutOfBoundsException e2) {
                e2.printStackTrace();
                result = "";
                return;
            }

            result = convertResponse(response);
            Log.d(TAG, "318----------result: " + result);
        }
    };


}
