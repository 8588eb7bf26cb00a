package com.ixdevia.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement of the app's server for local runs and tests (the real one can't be had).
 *
 * It answers every action the app posts to {@code http://127.0.0.1:<port>/api/}: form-encoded
 * (Retrofit {@code @FieldMap}), multipart (Retrofit {@code @PartMap}, and the older cashpumpapi
 * path through Apache HttpClient, which also keeps the session cookie this server sets). Every
 * answer is computed from the state in {@link ServerState}: users, sessions, the offer catalogue
 * read from {@code stubserver/catalogue.json} (stubs/server/resources), each user's offer states,
 * balance and transactions, dialogs, pushes. Stored photos and attachments are served back by GET
 * under {@code /files/<name>}; {@code /ref/<promo>} counts referral clicks and {@code /go/<offer>/<user>}
 * is the tracker link of an action offer. Mail and SMS (confirmation codes, recovered passwords)
 * go to stdout and to {@link #getConfirmationCode}/{@link #getRecoveredPassword}.
 *
 * Start (port 8089 unless given):
 * {@code mvn -B -q test-compile exec:java -Dexec.mainClass=com.ixdevia.stubserver.StubServer -Dexec.classpathScope=test [-Dexec.args=8089]}
 * In-process: {@code StubServer s = new StubServer(8089); s.start(); ... s.stop();} (fresh state per start).
 */
public class StubServer {

    private final int port;
    private HttpServer http;
    private ServerState state;
    /** Seconds until a check sent with verifyCP is approved (the stand-in moderator). */
    private final int reviewDelaySeconds = 60;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /** Each API request since start, in order: its parameters, and each upload's field as "fileName contentType" (tests read it). */
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());

    public StubServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        server.start();
        System.out.println("[stubserver] listening on http://127.0.0.1:" + server.getPort() + "/api/ (Ctrl+C stops)");
    }

    /** Starts with a fresh state read from the catalogue. */
    public synchronized void start() throws IOException {
        state = new ServerState(reviewDelaySeconds);
        received.clear();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    public int getPort() {
        return http != null ? http.getAddress().getPort() : port;
    }

    /** The confirmation code last "mailed" to this e-mail (register, or login while unconfirmed). */
    public String getConfirmationCode(String email) {
        return state.codes.get(email.trim().toLowerCase());
    }

    /** The password last "mailed" to this e-mail by forgotPassword. */
    public String getRecoveredPassword(String email) {
        return state.recovered.get(email.trim().toLowerCase());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && (path.equals("/api") || path.equals("/api/"))) {
                Req req = parse(ex);
                Map<String, String> seen = new HashMap<>(req.params);
                for (Upload f : req.files) seen.put(f.field, f.fileName + " " + f.contentType);
                received.add(seen);
                Map<String, Object> answer = state.handle(req);
                Object cookie = answer.remove(ServerState.COOKIE);
                if (cookie != null) ex.getResponseHeaders().add("Set-Cookie", "auth=" + cookie + "; Path=/");
                send(ex, 200, "application/json; charset=UTF-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(ex.getRequestMethod())) {
                String base = "http://" + ex.getRequestHeaders().getFirst("Host");
                ServerState.Stored file = state.get(path, base);
                if (file == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, file.contentType, file.data);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type.isEmpty() ? "application/octet-stream" : type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Form-encoded or multipart body plus the session cookie and the address the client used. */
    private static Req parse(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.base = "http://" + ex.getRequestHeaders().getFirst("Host");
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("auth")) req.cookieAuth = kv[1];
            }
        }
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            String boundary = type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
            parseMultipart(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), req);
        } else {
            for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
                if (pair.isEmpty()) continue;
                String[] kv = pair.split("=", 2);
                req.params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return req;
    }

    private static void parseMultipart(byte[] body, byte[] boundary, Req req) {
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int start = at + boundary.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, boundary, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd > 0 && headEnd < next) {
                Map<String, String> heads = new HashMap<>();
                for (String line : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0) heads.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
                int dataEnd = next - 2; // the CRLF before the boundary
                byte[] data = new byte[Math.max(0, dataEnd - headEnd - 4)];
                System.arraycopy(body, headEnd + 4, data, 0, data.length);
                String disposition = heads.getOrDefault("content-disposition", "");
                String name = param(disposition, "name");
                String fileName = param(disposition, "filename");
                if (name != null && fileName != null) {
                    Upload up = new Upload();
                    up.field = name;
                    up.fileName = fileName;
                    up.contentType = heads.getOrDefault("content-type", "");
                    up.data = data;
                    req.files.add(up);
                } else if (name != null) {
                    req.params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    private static String param(String header, String key) {
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(key)) return kv[1].trim().replaceAll("^\"|\"$", "");
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** One API request: its string parameters, uploaded files, cookie session and base address. */
    static class Req {
        final Map<String, String> params = new HashMap<>();
        final List<Upload> files = new ArrayList<>();
        String cookieAuth;
        String base;

        String get(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }
    }

    static class Upload {
        String field;
        String fileName;
        String contentType;
        byte[] data;
    }
}
