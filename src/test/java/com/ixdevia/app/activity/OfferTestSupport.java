package com.ixdevia.app.activity;

import android.content.Context;

import com.google.gson.Gson;
import com.ixdevia.app.R;
import com.ixdevia.app.cashpumpapi.parsers.CategoryParcer;
import com.ixdevia.app.entity.CategoryModel;
import com.ixdevia.app.entity.GetUserResponseModel;
import com.ixdevia.app.entity.UserModel;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Offer tests: a seeded user signed in as FragmentLogin leaves it, and direct posts to the server. */
class OfferTestSupport {

    /** One form post to the server of the server_url setting; its JSON answer. */
    static JSONObject post(String... keysAndValues) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.server_url) + "/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        }
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** Signs in (login, getUser, categories) and stores the user, categories and sign-in status. */
    static String signIn(String email, String password) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String auth = post("action", "login", "email", email, "password", password).getString("auth");
        JSONObject user = post("action", "getUser", "auth", auth);
        UserModel userModel = new Gson().fromJson(user.toString(), GetUserResponseModel.class).convertToUserModel(app);
        userModel.setAuth(auth);
        UserModel.updateUserInDatabase(app, userModel);
        CategoryModel.updateCategoryInDatabase(app,
                CategoryParcer.parseCategory(post("action", "getCPAcats", "lang", "ru").toString()));
        app.getSharedPreferences("authStatus", 0).edit().putInt("status", 1).commit();
        return auth;
    }
}
