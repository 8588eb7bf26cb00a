/*
 * Starts a StubServer before each test on the port taken from the app's server_url resource, stops
 * it after, and gives the tests a set of shared static helpers. post sends form-encoded actions
 * straight to that server and parses its JSON reply. signIn and signInWithProfile build on post
 * and write the auth, the user row, the authStatus flag, the profile and the categories into the
 * app's storage. waitFor drives Robolectric's main looper in a polling loop so the app's
 * asynchronous replies get delivered, and startMain uses it to block until the startup chain is
 * done. Every helper that calls post needs before() to have started the server.
 */
package com.ixdevia.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.ixdevia.app.activity.MainActivitySlidingMenu;
import com.ixdevia.app.application.App;
import com.google.gson.Gson;
import com.ixdevia.app.cashpumpapi.parsers.CategoryParcer;
import com.ixdevia.app.dialog.DialogMessage;
import com.ixdevia.app.entity.CategoryModel;
import com.ixdevia.app.entity.GetUserResponseModel;
import com.ixdevia.app.entity.UserModel;
import com.ixdevia.app.utils.Prefs;
import com.ixdevia.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the replacement server (stubs/server) on the port of the app's server_url setting, with a fresh
 * state for each test, and lets a test wait for the app's asynchronous answers.
 */
public class StubServerRule extends ExternalResource {

    /**
     * Public so tests can read the requests the server recorded; a new instance is made in every
     * before().
     */
    public StubServer server;

    @Override
    protected void before() throws Throwable {
        // an earlier test's screens are never destroyed, so the shared message box may still be added to one
        ReflectionHelpers.setStaticField(DialogMessage.class, "dialogMessage", null);
        // Uri.getPort gives -1 when server_url has no explicit port, so the resource must carry
        // one for the server to bind where the app connects.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
        server = new StubServer(port);
        // another build on this machine may hold the port for a while: wait for it (2 minutes)
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(200)) {
            // start is retried on the same instance every 200 ms until it binds or the deadline
            // passes.
            try {
                server.start();
                return;
            } catch (java.net.BindException e) {
                // Only BindException is retried; once the 120000 ms deadline has passed it is
                // rethrown so the test fails instead of hanging, and any other exception from
                // start escapes at once.
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    @Override
    protected void after() {
        // Stopping here frees the port for the next test's before(); tests that already stopped
        // the server reach this second stop too.
        server.stop();
    }

    /** Runs the main looper until the condition holds; fails after 10 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after a false result, so a condition that is already true
        // returns after one idle, and one slow call can run past the 10000 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle runs every task queued on the main looper, where the app's reply callbacks
            // land; without it the condition would never see them.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the app");
            // The short sleep lets background request threads reach the server and post their
            // replies before the next idle.
            Thread.sleep(20);
        }
    }

    /** The result of a gallery pick (ACTION_PICK) as the gallery gives it: a content:// Uri that serves an 8x6 PNG. */
    public static Intent galleryPhoto(Context context) throws IOException {
        // The Uri is fixed, so each call registers the same Uri again on the given context's
        // resolver.
        Uri photo = Uri.parse("content://media/external/images/media/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
        // The supplier builds a new stream over the same bytes on each call, so the app can open
        // the Uri more than once.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));
        return new Intent().setData(photo);
    }

    /** Posts one action to the server straight (set-up and checks); pairs of name, value. */
    public static JSONObject post(String... params) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The trailing slash posts to the server root; setDoOutput turns the request into a POST.
        HttpURLConnection c = (HttpURLConnection) new URL(context.getString(R.string.server_url) + "/").openConnection();
        c.setDoOutput(true);
        StringBuilder body = new StringBuilder();
        // Pairs are read two at a time and a trailing odd value is dropped; names go in as they
        // are and values are URL-encoded, e.g. (action, login, email, a@b) gives
        // action=login&email=a%40b.
        for (int i = 0; i + 1 < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // The \A delimiter makes next() return the whole body as one token, which must be one JSON
        // object; an empty body throws.
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /** Signs a seeded user in as the sign-in screen leaves the app (user with auth stored, authStatus 1); returns auth. */
    public static String signIn(String email, String password) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A reply without auth makes getString throw, which fails the test at this point.
        String auth = post("action", "login", "email", email, "password", password).getString("auth");
        UserModel user = new UserModel();
        user.setAuth(auth);
        UserModel.saveAuthPrefs(context, auth);
        UserModel.updateUserInDatabase(context, user);
        // apply writes to disk later, but the in-memory value is visible to the app at once.
        context.getSharedPreferences("authStatus", Context.MODE_PRIVATE).edit().putInt("status", 1).apply();
        return auth;
    }

    /** signIn, then stores the user's profile and the categories as the sign-in screen's chain does; returns auth. */
    public static String signInWithProfile(String email, String password) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String auth = signIn(email, password);
        // The getUser reply is turned back into JSON text so Gson can map it onto
        // GetUserResponseModel.
        UserModel user = new Gson().fromJson(post("action", "getUser", "auth", auth).toString(), GetUserResponseModel.class)
                .convertToUserModel(context);
        // auth is set on the converted user so the row that is overwritten keeps it.
        user.setAuth(auth);
        UserModel.updateUserInDatabase(context, user);
        // Categories are requested with lang ru and parsed by the app's own parser before they are
        // stored.
        CategoryModel.updateCategoryInDatabase(context, CategoryParcer.parseCategory(post("action", "getCPAcats", "lang", "ru").toString()));
        return auth;
    }

    /**
     * Starts the main screen as a device does, with the sticky connectivity broadcast that starts the
     * app's startup chain, and waits until the chain has stored the pay systems and its last request is
     * answered (a late reply of the chain would land on the screen a test opens). The controller's get()
     * follows a recreate().
     */
    public static ActivityController<MainActivitySlidingMenu> startMain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Sent before the activity is built, so a receiver registered during setup still gets it
        // as a sticky broadcast.
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ActivityController<MainActivitySlidingMenu> main = Robolectric.buildActivity(MainActivitySlidingMenu.class).setup();
        Object helper = ((App) context).getRequestHelper();
        // Both parts are needed: stored pay systems mark the chain's work as done, and an empty
        // tasks set on the request helper means no reply is still pending; tasks is read by
        // reflection as a Set.
        waitFor(() -> Prefs.getPayModelSystems(context) != null
                && ((java.util.Set<?>) ReflectionHelpers.getField(helper, "tasks")).isEmpty());
        return main;
    }
}
