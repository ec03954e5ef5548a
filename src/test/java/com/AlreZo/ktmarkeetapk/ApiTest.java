/*
 * Tests AppApi against a bare HTTPS server that stands in for shop.example and answers each
 * request with whatever Reply the test last put in next. The tests check how status, body and
 * Retry-After become an ApiException, how reply sizes and item counts are capped, and which
 * requests are refused with status 0 and no HTTP status. The last test runs NotifyService.pollOnce
 * while the handler swaps the stored token mid-request. This shows a reply for an old token can
 * neither clear nor move the newer session.
 */
package com.AlreZo.ktmarkeetapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** AppApi's error mapping and limits, and polling's auth paths, against a shop that misbehaves. */
public class ApiTest extends AppTestBase {
    private HttpsServer server;
    /**
     * Set on the test thread and read on the server's handler thread, so it is held in an
     * AtomicReference.
     */
    private final AtomicReference<Reply> next = new AtomicReference<>();
    private AppApi api;

    private interface Reply {
        void send(HttpExchange exchange) throws IOException;
    }

    @Before
    public void misbehavingShop() throws Exception {
        server = replaceShop();
        // Every path gets the current reply, so each call below sees only the reply set just
        // before it.
        server.createContext("/", exchange -> next.get().send(exchange));
        server.start();
        api = new AppApi(app);
    }

    @Test
    public void errorRepliesCarryStatusMessageAndRetryAfter() throws Exception {
        // The JSON error text becomes the message, and " 30 " is trimmed to 30 seconds.
        reply(503, "{\"error\":\"Bảo trì\"}", "Retry-After", " 30 ");
        assertError(503, "Bảo trì", 30, () -> api.getConfig());
        // An HTTP-date Retry-After counts as 0, and a body that is not JSON falls back to "HTTP
        // 429".
        reply(429, "<html>", "Retry-After", "Wed, 21 Oct 2026 07:28:00 GMT");
        assertError(429, "HTTP 429", 0, () -> api.poll("t", ""));
        reply(500, "", "Retry-After", "-5");
        assertError(500, "HTTP 500", 0, () -> api.deleteDevice("t"));
        // The redirect is not followed and is reported as status 302.
        reply(302, "", "Location", "https://ke-gian.example/");
        assertError(302, "HTTP 302", 0, () -> api.getConfig());
        reply(200, "[not json", null, null);
        assertError(200, "invalid json", 0, () -> api.getConfig());
        // A handoff reply of {} has no code, so a 200 becomes status 500 "no code".
        reply(200, "{}", null, null);
        assertError(500, "no code", 0, () -> api.handoff("t", "c"));
        // Status 0 means the foreign origin or the "//" path is refused with no HTTP status.
        assertError(0, "origin", 0, () -> api.registerDevice("https://ke-gian.example", "kt_session=x", new JSONObject()));
        assertError(0, "path", 0, () -> api.download("//ke-gian.example/x", 10));
        // For a download, the body's error text is not used.
        reply(404, "{\"error\":\"no\"}", null, null);
        assertError(404, "HTTP 404", 0, () -> api.download("/api/app/sounds/x.mp3", 10));
        // NaN cannot go into JSON, so the call fails with an IOException whose cause is the
        // JSONException.
        try {
            api.postLocation("t", Double.NaN, 0, 0, null);
            throw new AssertionError("NaN was sent");
        } catch (IOException expected) {
            assertTrue(expected.getCause() instanceof org.json.JSONException);
        }
    }

    @Test
    public void repliesAreBoundedInSizeAndItems() throws Exception {
        // 151 entries, a bare 1 followed by 150 objects, must come back as 99 items.
        StringBuilder items = new StringBuilder("{\"items\":[1");
        for (int index = 0; index < 150; index++) items.append(",{\"id\":\"").append(index).append("\"}");
        reply(200, items.append("]}").toString(), null, null);
        AppApi.PollResult result = api.poll("t", "7");
        assertEquals(99, result.items.size());
        // The reply has no cursor, so the result keeps the "7" that was sent.
        assertEquals("7", result.cursor);
        assertEquals("general", result.items.get(0).channel);

        reply(200, "{\"pad\":\"" + "x".repeat(2_000_001) + "\"}", null, null);
        assertMessage("response too large", () -> api.getConfig());
        reply(200, "x".repeat(101), null, null);
        assertMessage("file too large", () -> api.download("/a", 100));
        // A length of 0 makes the server send chunked with no declared length, so the 100-byte
        // limit must hold while reading.
        next.set(exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[101]);
            }
        });
        assertMessage("file too large", () -> api.download("/a", 100));
        // Exactly the limit is accepted.
        reply(200, "x".repeat(100), null, null);
        assertEquals(100, api.download("/a", 100).length);
    }

    @Test
    public void authErrorForAReplacedTokenLeavesTheNewSessionPolling() throws Exception {
        DeviceSession session = new DeviceSession(app);
        session.save("old", 42, "Lan", "customer");
        // The user signs in again while the old token's poll is on its way.
        next.set(exchange -> {
            // Saving "new" before the 401 arrives means the old token's auth error must not clear
            // the session.
            session.save("new", 42, "Lan", "customer");
            send(exchange, 401, "{\"error\":\"revoked\"}");
        });
        assertTrue(NotifyService.pollOnce(app, session, api));
        assertEquals("new", session.token());

        // A poll answered after the token changed neither moves the cursor nor shows its items.
        session.applyPoll("new", "5", () -> { });
        next.set(exchange -> {
            // save drops the cursor "5" set under "new". The reply for "new" then finds "newer"
            // stored, so its "9" is not stored and no notification is shown.
            session.save("newer", 42, "Lan", "customer");
            send(exchange, 200, "{\"cursor\":\"9\",\"items\":[{\"title\":\"Cho token cũ\"}]}");
        });
        assertTrue(NotifyService.pollOnce(app, session, api));
        assertEquals("", session.cursor());
        assertTrue(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications().isEmpty());
    }

    private void reply(int status, String body, String header, String value) {
        next.set(exchange -> {
            if (header != null) exchange.getResponseHeaders().set(header, value);
            send(exchange, status, body);
        });
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // An empty body is sent with -1 (no body), since 0 would mean chunked.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private interface Call {
        void run() throws IOException;
    }

    /**
     * Only an ApiException passes, and it must match on status, message and Retry-After; any other
     * IOException fails the test.
     */
    private static void assertError(int status, String message, long retryAfter, Call call) {
        try {
            call.run();
            throw new AssertionError("no error for " + message);
        } catch (AppApi.ApiException e) {
            assertEquals(status, e.status);
            assertEquals(message, e.getMessage());
            assertEquals(retryAfter, e.retryAfterSeconds);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void assertMessage(String message, Call call) {
        try {
            call.run();
            throw new AssertionError("no error for " + message);
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
