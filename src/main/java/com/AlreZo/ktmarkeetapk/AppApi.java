/*
 * Wraps the app's HTTP calls to the shop server. Every call except download goes through request,
 * which opens the connection and refuses anything that is not HTTPS. It turns redirects off, adds
 * the client headers and an optional Bearer token or cookie, writes an optional JSON body and
 * parses the reply into a JSONObject. Any reply outside 2xx becomes an ApiException carrying the
 * status, the server's "error" text and the Retry-After seconds. poll turns its reply into
 * PollItem and PollResult values, and download streams raw bytes up to a limit the caller sets.
 * The only state is the application context, used for the user agent and the cached host list.
 */
package com.AlreZo.ktmarkeetapk;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * เรียก API ของแอปผ่าน https เท่านั้น token ส่งเป็น Bearer, cookie ส่งเฉพาะตอนลงทะเบียนอุปกรณ์
 */
public final class AppApi {

    /**
     * Thrown both for HTTP failures and for local rejections; status 0 means the request was
     * refused before any connection was opened (bad origin, bad path or a connection that is not
     * HTTPS).
     */
    public static final class ApiException extends IOException {
        public final int status;
        /**
         * Zero when the header is missing or is not a whole number of seconds; request clamps
         * negative values to zero, and local errors always pass 0.
         */
        public final long retryAfterSeconds; // จาก header Retry-After

        ApiException(int status, String message, long retryAfterSeconds) {
            // An empty or null message falls back to "HTTP " plus the status, e.g. "HTTP 503", so
            // getMessage is never empty.
            super(message == null || message.isEmpty() ? "HTTP " + status : message);
            this.status = status;
            this.retryAfterSeconds = retryAfterSeconds;
        }
    }

    /**
     * One entry of a poll reply; every field reads with a default (channel "general",
     * staffTransaction false, the rest ""), so no field is null even when the server omits it.
     */
    public static final class PollItem {
        public final String id, channel, path, at;
        public final String title, body;
        public final boolean staffTransaction;

        PollItem(JSONObject item) {
            id = item.optString("id", "");
            channel = item.optString("channel", "general");
            title = item.optString("title", "");
            body = item.optString("body", "");
            path = item.optString("path", "");
            at = item.optString("at", "");
            staffTransaction = item.optBoolean("staffTransaction", false);
        }
    }

    public static final class PollResult {
        public final String cursor;
        public final List<PollItem> items;

        PollResult(String cursor, List<PollItem> items) {
            this.cursor = cursor;
            this.items = items;
        }
    }

    private final Context context;

    /**
     * Only the application context is kept, so an instance passed a screen context does not hold
     * on to that screen.
     */
    public AppApi(Context context) {
        this.context = context.getApplicationContext();
    }

    public JSONObject getConfig() throws IOException {
        // No token or cookie is sent; a 7-second timeout also becomes the connect timeout through
        // the Math.min in request.
        return request("GET", "https://shop.example/api/app/config", null, null, null, 7000);
    }

    /**
     * ลงทะเบียนอุปกรณ์กับร้านด้วย cookie ของเว็บ ส่งได้เฉพาะ url ที่เป็น shop host
     */
    public JSONObject registerDevice(String originUrl, String sessionCookieHeader,
                                     JSONObject body) throws IOException {
        if (!LinkRouter.isShopUrl(originUrl + "/", AppConfig.get(context).hosts)) {
            throw new ApiException(0, "origin", 0);
        }
        // The endpoint is built on the caller's origin rather than the fixed base, and the cookie
        // alone authenticates the call (no Bearer token).
        return request("POST", originUrl + "/api/app/device", null,
                sessionCookieHeader, body, 15000);
    }

    public void deleteDevice(String token) throws IOException {
        // The reply body is discarded; any 2xx counts as success, and other statuses surface as
        // ApiException.
        request("DELETE", "https://shop.example/api/app/device", token, null, null,
                15000);
    }

    public PollResult poll(String token, String cursor) throws IOException {
        // A null or empty cursor asks for the first page; otherwise LinkRouter.addQuery adds it as
        // the "cursor" query parameter.
        String url = cursor == null || cursor.isEmpty() ? "https://shop.example/api/app/poll"
                : LinkRouter.addQuery("https://shop.example/api/app/poll", "cursor", cursor);
        // The 45-second read timeout is the longest in this class; a reply slower than that fails
        // with an IOException.
        JSONObject json = request("GET", url, token, null, null, 45000);
        List<PollItem> items = new ArrayList<>();
        JSONArray array = json.optJSONArray("items");
        if (array != null) {
            // At most the first 100 entries are read and non-object entries are skipped, so an
            // array of 150 entries yields at most 100 items.
            for (int index = 0; index < array.length() && index < 100; index++) {
                JSONObject item = array.optJSONObject(index);
                if (item != null) {
                    items.add(new PollItem(item));
                }
            }
        }
        // When the reply has no cursor, the caller's cursor (or "" for null) is returned, so the
        // next poll resumes from the same place.
        return new PollResult(json.optString("cursor", cursor == null ? "" : cursor),
                Collections.unmodifiableList(items));
    }

    public void postLocation(String token, double lat, double lng,
                             double accuracy, String address) throws IOException {
        JSONObject body = new JSONObject();
        try {
            // JSONObject.put rejects NaN or infinite doubles with JSONException, which is
            // rewrapped so callers handle only IOException.
            body.put("lat", lat).put("lng", lng).put("accuracy", accuracy)
                    .put("address", address == null ? "" : address);
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
        request("POST", "https://shop.example/api/app/location", token, null, body,
                15000);
    }

    /** ขอ code ด้วย Bearer + challenge จากเว็บ */
    public String handoff(String token, String challenge) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("challenge", challenge);
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
        JSONObject json = request("POST", "https://shop.example/api/app/handoff", token, null, body,
                15000);
        // A 2xx reply without a non-empty "code" is reported as status 500, so callers treat it
        // like a server failure.
        String code = json.optString("code", "");
        if (code.isEmpty()) {
            throw new ApiException(500, "no code", 0);
        }
        return code;
    }

    /**
     * โหลดไฟล์จาก path บนโดเมนหลักเท่านั้น ไม่ตาม redirect และจำกัดจำนวนไบต์รวม
     */
    public byte[] download(String path, long maxBytes) throws IOException {
        // The path must start with exactly one slash; null, relative or "//" paths fail with
        // status 0 before a connection is opened.
        if (path == null || !path.startsWith("/") || path.startsWith("//")) {
            throw new ApiException(0, "path", 0);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://shop.example" + path).openConnection();
        // The connection is closed and refused before any header is set, matching the check in
        // request.
        if (!(connection instanceof HttpsURLConnection)) {
            connection.disconnect();
            throw new ApiException(0, "https only", 0);
        }
        try {
            // Redirects are not followed, so a 3xx reply falls into the non-200 error below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("User-Agent", userAgent(context));
            connection.setRequestProperty("X-KT-App", "1");
            int status = connection.getResponseCode();
            // Only exactly 200 is accepted here, unlike request, which takes any 2xx; the error
            // carries no server message.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ApiException(status, null, 0);
            }
            // An unknown length reads as -1 and passes this early check; the running total below
            // enforces the limit either way. E.g. with maxBytes 1,000,000 a declared 1,200,000
            // fails here, and an undeclared one fails once the count passes 1,000,000.
            long declared = connection.getContentLengthLong();
            if (declared > maxBytes) {
                throw new IOException("file too large");
            }
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int read;
                while ((read = in.read(buffer)) > 0) {
                    total += read;
                    // Checked before writing, so the buffer never holds more than maxBytes.
                    if (total > maxBytes) {
                        throw new IOException("file too large");
                    }
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        } finally {
            // Runs on every path, including thrown errors, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * E.g. "KTMarkeetApp/1.0 (Android 14; SDK 34)", where the version falls back to "1.0" when the
     * package lookup fails.
     */
    public static String userAgent(Context context) {
        return "KTMarkeetApp/" + AppInfo.versionName(context)
                + " (Android " + Build.VERSION.RELEASE + "; SDK " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * Shared by the JSON endpoints; all headers must be set before the body is written and before
     * getResponseCode, because both start the request.
     */
    private JSONObject request(String method, String url, String token, String sessionCookieHeader,
                               JSONObject body, int timeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (!(connection instanceof HttpsURLConnection)) {
            connection.disconnect();
            throw new ApiException(0, "https only", 0);
        }
        try {
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            // The connect timeout is capped at 10 seconds: the 7-second config call uses 7 for
            // both timeouts, while the 45-second poll still has to connect within 10.
            connection.setConnectTimeout(Math.min(10000, timeoutMs));
            connection.setReadTimeout(timeoutMs);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", userAgent(context));
            connection.setRequestProperty("X-KT-App", "1");
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (sessionCookieHeader != null) {
                connection.setRequestProperty("Cookie", sessionCookieHeader);
            }
            if (body != null) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // A fixed length sends Content-Length and must be set before getOutputStream is
                // called.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload);
                }
            }
            int status = connection.getResponseCode();
            // Anything outside 200–299 is an error, including 3xx replies, because redirects are
            // off.
            if (status < 200 || status >= 300) {
                long retryAfter = 0;
                String retry = connection.getHeaderField("Retry-After");
                if (retry != null) {
                    try {
                        // Only integer seconds parse; an HTTP-date or other text leaves 0, and
                        // negative numbers become 0.
                        retryAfter = Math.max(0, Long.parseLong(retry.trim()));
                    } catch (NumberFormatException ignored) {
                    }
                }
                String message = null;
                // Only the "error" field of the error body is used; a body that is not JSON leaves
                // message null, so the text falls back to "HTTP <status>". An error body over the
                // read limit throws "response too large" in place of the ApiException.
                InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    String errorBody = read(errorStream);
                    try {
                        message = new JSONObject(errorBody).optString("error", null);
                    } catch (JSONException ignored) {
                    }
                }
                throw new ApiException(status, message, retryAfter);
            }
            String responseBody = read(connection.getInputStream());
            // An empty or whitespace-only body, such as a 204 to DELETE, becomes an empty object,
            // so callers can use opt* lookups.
            if (responseBody.trim().isEmpty()) {
                return new JSONObject();
            }
            try {
                return new JSONObject(responseBody);
            } catch (JSONException ex) {
                // A 2xx body that is not valid JSON is reported with its real status and "invalid
                // json".
                throw new ApiException(status, "invalid json", 0);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it, throwing once more than 2,000,000 bytes have
     * arrived; used for both success and error bodies.
     */
    private static String read(InputStream stream) throws IOException {
        try (InputStream in = stream;
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            int total = 0;
            while ((read = in.read(buffer)) > 0) {
                total += read;
                if (total > 2_000_000) { // จำกัดขนาด response
                    throw new IOException("response too large");
                }
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
