package com.ixdevia.stubserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The replacement server's own rules that the app's jobs rest on, through plain HTTP. */
public class StubServerTest {

    private StubServer server;

    @Before
    public void start() throws Exception {
        server = new StubServer(0);
        server.setReviewDelaySeconds(0);
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        assertEquals("[2]", post("action", "login", "email", "demo@example.com", "password", "wrong").get("error").toString());
        assertEquals(1, post("action", "login", "email", "demo@example.com", "password", "demo123").get("status").getAsInt());
    }

    @Test
    public void completedOffersRaiseTheBalance() throws Exception {
        String auth = signIn();
        double before = post("action", "getCounts", "auth", auth).get("money").getAsDouble();
        post("action", "startCP", "auth", auth, "id", "102", "type", "0");
        post("action", "openApp", "auth", auth, "cpid", "102");
        // manual moderation: the open report alone does not pay
        assertEquals(before, post("action", "getCounts", "auth", auth).get("money").getAsDouble(), 0.001);
        post("action", "verifyCP", "auth", auth, "id", "102", "text", "done");
        assertEquals(before + 25, post("action", "getCounts", "auth", auth).get("money").getAsDouble(), 0.001);
        // an offer that never started can't be reported
        assertEquals("[14]", post("action", "openApp", "auth", auth, "cpid", "103").get("error").toString());
    }

    @Test
    public void withdrawalNeedsPasswordAndBalance() throws Exception {
        String auth = signIn();
        double money = post("action", "getCounts", "auth", auth).get("money").getAsDouble();
        assertEquals("[16]", withdraw(auth, "demo123", money + 1).get("error").toString());
        assertEquals("[19]", withdraw(auth, "bad", 5).get("error").toString());
        assertEquals(money - 5, withdraw(auth, "demo123", 5).get("money").getAsDouble(), 0.001);
        String id = post("action", "getPayHistory", "auth", auth, "page", "1").getAsJsonArray("list")
                .get(0).getAsJsonObject().get("id").getAsString();
        assertEquals("5.00", post("action", "denyOutputMoney", "auth", auth, "id", id).get("money").getAsString());
        assertEquals(money, post("action", "getCounts", "auth", auth).get("money").getAsDouble(), 0.001);
    }

    @Test
    public void multipartAttachmentIsStoredAndServedBack() throws Exception {
        String auth = signIn();
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, '\r', '\n', 3};
        String boundary = "b0undary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"files[0]\"; filename=\"shot.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(image);
        String[] fields = {"action", "createDialog", "auth", auth, "uto", "-1", "title", "Payout", "descr", "Привет"};
        for (int i = 0; i < fields.length; i += 2) {
            body.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                    + fields[i + 1]).getBytes(StandardCharsets.UTF_8));
        }
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        String did = json(request("/api/", "multipart/form-data; boundary=" + boundary, body.toByteArray())).get("did").getAsString();

        JsonObject message = post("action", "getDialog", "auth", auth, "did", did, "page", "1")
                .getAsJsonArray("list").get(0).getAsJsonObject();
        assertEquals("Привет", message.get("text").getAsString());
        String path = message.getAsJsonArray("files").get(0).getAsString();
        HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        assertArrayEquals(image, StubServer.readAll(get.getInputStream()));
    }

    private String signIn() throws Exception {
        return post("action", "login", "email", "demo@example.com", "password", "demo123").get("auth").getAsString();
    }

    private JsonObject withdraw(String auth, String password, double sum) throws Exception {
        return post("action", "outputMoney", "auth", auth, "transaction_card", "41001234567", "transaction_currency", "RUR",
                "pay_systems", "1", "money", String.valueOf(sum), "password", password);
    }

    private JsonObject post(String... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        return json(request("/api/", "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private byte[] request(String path, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        return StubServer.readAll(c.getInputStream());
    }

    private static JsonObject json(byte[] body) {
        return new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
    }
}
