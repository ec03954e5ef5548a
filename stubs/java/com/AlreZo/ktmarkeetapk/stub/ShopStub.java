/*
 * Stand-in for the shop server at https://shop.example, which can't be had here. It serves exactly
 * the calls the app makes, from the files in its folder (stubs/shop), which a user can edit: the
 * config, the shop's signed-in sessions, the events for each shop user, the catalog and the sound
 * files; registered devices and posted locations live in memory. It listens on port 443 of this
 * machine with the certificate made by the build; the app's JVM maps shop.example here
 * (-Djdk.net.hosts.file) and trusts it.
 */
package com.AlreZo.ktmarkeetapk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShopStub {
    private static final String SESSION_COOKIE = "kt_session";
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private final File dir;
    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    /** token → shop user {id, name, role} */
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final List<JSONObject> locations = new ArrayList<>();

    /** Serves the files in dir on port 443 until stop. */
    public ShopStub(File dir) throws IOException {
        this.dir = dir;
        server = listen();
        serve("/api/app/config", this::config);
        serve("/api/app/device", this::device);
        serve("/api/app/poll", this::poll);
        serve("/api/app/location", this::location);
        serve("/api/app/handoff", this::handoff);
        serve("/api/app/sounds/", this::sound);
        serve("/kho-ung-dung/", this::apk);
        server.start();
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws IOException, JSONException;
    }

    private void serve(String path, Handler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (JSONException e) {
                send(exchange, 400, error(e.getMessage()));
            }
        });
    }

    /** The stand-in in the folder named by -Dshop.stub.dir. */
    public static ShopStub start() throws IOException {
        return new ShopStub(new File(System.getProperty("shop.stub.dir", "stubs/shop")));
    }

    /** An HTTPS server on port 443 with shop.example's key from -Dshop.stub.keystore. */
    public static HttpsServer listen() throws IOException {
        try (InputStream in = new FileInputStream(System.getProperty("shop.stub.keystore"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "changeit".toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.setExecutor(Executors.newCachedThreadPool());
            return server;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** The fixes the app has sent, oldest first. */
    public synchronized List<JSONObject> locations() {
        return new ArrayList<>(locations);
    }

    public synchronized boolean registered(String token) {
        return devices.containsKey(token);
    }

    /** Appends an event for the shop user to events.json; their devices get it on the next poll. */
    public synchronized void addEvent(long user, JSONObject event) throws IOException, JSONException {
        JSONArray events = events();
        events.put(new JSONObject(event.toString()).put("user", user).put("at", Instant.now().toString()));
        Files.write(new File(dir, "events.json").toPath(), events.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    /** Every event in events.json, in order; an event's place in the list + 1 is the cursor after it. */
    private JSONArray events() throws IOException, JSONException {
        File file = new File(dir, "events.json");
        return file.isFile() ? new JSONArray(new String(Files.readAllBytes(file.toPath()),
                StandardCharsets.UTF_8)) : new JSONArray();
    }

    private void config(HttpExchange exchange) throws IOException, JSONException {
        send(exchange, 200, new String(Files.readAllBytes(new File(dir, "config.json").toPath()),
                StandardCharsets.UTF_8));
    }

    /** POST registers the cookie's shop user; DELETE revokes the bearer's token. */
    private void device(HttpExchange exchange) throws IOException, JSONException {
        if ("DELETE".equals(exchange.getRequestMethod())) {
            synchronized (this) {
                if (devices.remove(bearer(exchange)) == null) {
                    send(exchange, 401, error("unknown token"));
                    return;
                }
            }
            send(exchange, 204, null);
            return;
        }
        JSONObject user = sessionUser(exchange);
        if (user == null) {
            send(exchange, 401, error("not signed in"));
            return;
        }
        String token = randomText(32);
        synchronized (this) {
            devices.put(token, user);
        }
        send(exchange, 200, new JSONObject().put("token", token).put("user", user).toString());
    }

    /** The bearer user's events after the cursor, and the cursor after the last event. */
    private void poll(HttpExchange exchange) throws IOException, JSONException {
        JSONObject user = user(exchange);
        if (user == null) return;
        String query = exchange.getRequestURI().getQuery();
        int after = 0;
        if (query != null && query.startsWith("cursor=")) {
            try {
                after = Integer.parseInt(query.substring(7));
            } catch (NumberFormatException bad) {
                send(exchange, 400, error("bad cursor"));
                return;
            }
        }
        JSONArray items = new JSONArray();
        JSONArray events;
        synchronized (this) {
            events = events();
        }
        for (int index = Math.max(0, after); index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            if (event.optLong("user") == user.optLong("id")) items.put(event.put("id", "e" + (index + 1)));
        }
        int cursor = events.length();
        send(exchange, 200, new JSONObject().put("cursor", String.valueOf(cursor))
                .put("items", items).toString());
    }

    private void location(HttpExchange exchange) throws IOException, JSONException {
        JSONObject user = user(exchange);
        if (user == null) return;
        JSONObject fix = body(exchange).put("user", user.optLong("id"));
        synchronized (this) {
            locations.add(fix);
        }
        send(exchange, 204, null);
    }

    private void handoff(HttpExchange exchange) throws IOException, JSONException {
        JSONObject user = user(exchange);
        if (user == null) return;
        String challenge = body(exchange).optString("challenge", "");
        if (!challenge.matches("[A-Za-z0-9_-]{43}")) {
            send(exchange, 400, error("bad challenge"));
            return;
        }
        send(exchange, 200, new JSONObject().put("code", randomText(24)).toString());
    }

    /** /api/app/sounds/<id>.<ext>: the file in sounds/ with that extension whose SHA-256 is id. */
    private void sound(HttpExchange exchange) throws IOException, JSONException {
        String name = exchange.getRequestURI().getPath().substring("/api/app/sounds/".length());
        File[] files = new File(dir, "sounds").listFiles();
        for (File file : files == null ? new File[0] : files) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1);
            if (name.equals(sha256(bytes) + "." + ext)) {
                exchange.getResponseHeaders().set("Content-Type", "audio/" + ext);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
                return;
            }
        }
        send(exchange, 404, error("no such sound"));
    }

    /** HEAD or GET /kho-ung-dung/<slug>/tai-apk for a signed-in cookie. */
    private void apk(HttpExchange exchange) throws IOException, JSONException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (parts.length != 4 || !"tai-apk".equals(parts[3])) {
            send(exchange, 404, error("not found"));
            return;
        }
        if (sessionUser(exchange) == null) {
            send(exchange, 401, error("not signed in"));
            return;
        }
        JSONObject app = read("catalog.json").optJSONObject(parts[2]);
        File file = app == null ? null
                : new File(System.getProperty("shop.stub.apks", "target/stub-apks"),
                        app.optString("apk"));
        if (file == null || !file.isFile()) {
            send(exchange, 404, error("no such app"));
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("X-KT-Catalog-Package", app.optString("package"));
        exchange.getResponseHeaders().set("X-KT-Catalog-Signer",
                sha256(ArchiveParser.signingCertificate(file)));
        exchange.getResponseHeaders().set("ETag", "\"" + sha256(bytes) + "\"");
        exchange.getResponseHeaders().set("Content-Type", APK_TYPE);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The bearer's user, or null after answering 401. */
    private JSONObject user(HttpExchange exchange) throws IOException {
        JSONObject user;
        synchronized (this) {
            user = devices.get(bearer(exchange));
        }
        if (user == null) send(exchange, 401, error("unknown token"));
        return user;
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    /** The user whom the kt_session cookie names in users.json, or null. */
    private JSONObject sessionUser(HttpExchange exchange) throws IOException {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies == null) return null;
        JSONObject sessions = read("users.json");
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && SESSION_COOKIE.equals(pair[0])) {
                return sessions.optJSONObject(pair[1]);
            }
        }
        return null;
    }

    static String sha256(byte[] bytes) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private JSONObject read(String name) throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(dir, name).toPath()),
                    StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(name + ": " + e.getMessage());
        }
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(text.isEmpty() ? "{}" : text);
        }
    }

    private String randomText(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static String error(String message) {
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (body != null) exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
