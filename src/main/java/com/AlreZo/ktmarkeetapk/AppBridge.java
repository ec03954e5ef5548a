/*
 * Connects pages in the WebView to the native Host through one of two channels picked in install.
 * When WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) is true,
 * WebViewCompat.addWebMessageListener is given the name "KTApp", the shop origin
 * patterns and a lambda that forwards to onWebMessage. Otherwise a Legacy object is exposed as
 * "KTAppNative", and replies go back by running script in the page. Both channels pass raw text to
 * handle, which parses JSON, dispatches on "type" to the Host on the main thread, and tags each
 * Host answer with its type and the request id. Only the first channel supplies a sender origin,
 * which catalogApk requires.
 */
package com.AlreZo.ktmarkeetapk;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * สะพานระหว่างเว็บกับแอป ใช้ web message listener ถ้ามี ไม่งั้นใช้ javascript interface
 */
final class AppBridge {

    /**
     * Receives the JSON answer for one request; handle wraps each Host answer so that type and id
     * are added before it arrives here.
     */
    interface Reply {
        void send(JSONObject response);
    }

    /**
     * Implemented by the embedding screen; handle posts every on* call through main, so they run
     * on the main looper.
     */
    interface Host {
        Set<String> shopHosts();

        String currentUrl();

        void onCatalogApk(String origin, String slug, String action, Reply reply);

        void onLocation(String id, Reply reply);

        void onLocationCheck(String reason, Reply reply);

        void onSignedOut();

        void onSession(String user);
    }

    private final WebView web;
    private final Host host;
    /**
     * Host calls and replies are posted here, so they run on the main looper whichever thread
     * delivered the message.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set only in install, when the script-interface channel is used.
     */
    private boolean legacy;

    private AppBridge(WebView web, Host host) {
        this.web = web;
        this.host = host;
    }

    static AppBridge install(WebView web, Host host) {
        AppBridge bridge = new AppBridge(web, host);
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            Set<String> origins = new LinkedHashSet<>();
            for (String shop : host.shopHosts()) {
                origins.add("https://" + shop);
                origins.add("https://*." + shop);
            }
            WebViewCompat.addWebMessageListener(web, "KTApp", origins, (view, message, sourceOrigin, isMainFrame, reply) ->
                    bridge.onWebMessage(view, message, sourceOrigin, isMainFrame, reply));
        } else {
            // No origin list applies on this path, so Legacy.postMessage checks the current page
            // URL itself before each message.
            bridge.legacy = true;
            web.addJavascriptInterface(bridge.new Legacy(), "KTAppNative");
        }
        return bridge;
    }

    boolean legacy() {
        return legacy;
    }

    private void onWebMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
                              boolean isMainFrame, JavaScriptReplyProxy reply) {
        // Checked again here, apart from the origin list given to addWebMessageListener: subframes, non-shop hosts
        // and non-HTTPS origins are dropped without a reply.
        if (!isMainFrame || !LinkRouter.isShopHost(sourceOrigin.getHost(), host.shopHosts())
                || !"https".equals(sourceOrigin.getScheme())) {
            return; // รับเฉพาะ main frame ของร้านผ่าน https
        }
        String data = message.getData();
        // The CatalogLinks.origin result becomes fromUrl; when it is null, catalogApk requests are
        // ignored and hello does not list that feature.
        handle(data, CatalogLinks.origin(sourceOrigin.toString(), host.shopHosts()),
                response -> main.post(() -> {
                    try {
                        reply.postMessage(response.toString());
                    } catch (RuntimeException ignored) {
                    }
                }));
    }

    private void handle(String data, String fromUrl, Reply reply) {
        // Null text or text over 10,000 characters is dropped silently, without parsing or
        // replying.
        if (data == null || data.length() > 10000) {
            return;
        }
        final JSONObject message;
        try {
            message = new JSONObject(data);
        } catch (JSONException ex) {
            return;
        }
        // A missing type reads as "", which matches no case, so unknown or missing types get no
        // reply.
        switch (message.optString("type")) {
            case "hello":
                JSONObject hello = new JSONObject();
                try {
                    JSONArray features = new JSONArray().put("location")
                            .put("locationCheck").put("session");
                    // catalogApk is listed only when the sender origin is known, so pages on the
                    // legacy channel never see it.
                    if (fromUrl != null) {
                        features.put("catalogApk");
                    }
                    hello.put("type", "hello")
                            .put("version", AppInfo.versionName(web.getContext()))
                            .put("versionCode", AppInfo.versionCode(web.getContext()))
                            .put("sdk", Build.VERSION.SDK_INT)
                            .put("features", features);
                } catch (JSONException ignored) {
                }
                reply.send(hello);
                return;
            case "session": {
                String user = message.optString("user", "");
                // session and signedOut are one-way: the Host is notified and the page gets no
                // reply.
                main.post(() -> host.onSession(user));
                return;
            }
            case "signedOut":
                main.post(host::onSignedOut);
                return;
            case "location": {
                String id = message.optString("id", "");
                // Ids over 100 characters drop the whole request, which keeps the id echoed in
                // each reply short.
                if (id.length() > 100) {
                    return;
                }
                // The Host's answer is changed in place to add type and the request id, so the
                // page can match the answer to its request.
                main.post(() -> host.onLocation(id, response -> {
                    try {
                        response.put("type", "location").put("id", id);
                    } catch (JSONException ignored) {
                    }
                    reply.send(response);
                }));
                return;
            }
            case "locationCheck": {
                String id = message.optString("id", "");
                if (id.length() > 100) {
                    return;
                }
                // Any reason other than "map" becomes "address", so the Host only ever sees these
                // two values.
                String reason = "map".equals(message.optString("reason")) ? "map" : "address";
                main.post(() -> host.onLocationCheck(reason, response -> {
                    try {
                        // Answers to locationCheck are tagged "locationState", not with the
                        // request's own type.
                        response.put("type", "locationState").put("id", id);
                    } catch (JSONException ignored) {
                    }
                    reply.send(response);
                }));
                return;
            }
            case "catalogApk":
                String id = message.optString("id", "");
                // Requires a known sender origin, so the request is always ignored on the legacy
                // channel, where fromUrl is null.
                if (fromUrl == null || id.length() > 100) {
                    return;
                }
                // slug and action are passed on as given, or "" when absent; checking them is left
                // to the Host.
                main.post(() -> host.onCatalogApk(fromUrl, message.optString("slug"),
                        message.optString("action"), response -> {
                    try {
                        response.put("type", "catalogApk").put("id", id);
                    } catch (JSONException ignored) {
                    }
                    reply.send(response);
                }));
                return;
        }
    }

    /** ทางเก่าผ่าน javascript interface ตรวจ url ปัจจุบันว่าเป็นร้านก่อนทุกครั้ง */
    final class Legacy {
        /**
         * The script interface calls this off the main thread, so all work is posted to main,
         * where the WebView's current URL can be read.
         */
        @JavascriptInterface
        public void postMessage(String data) {
            main.post(() -> {
                String current = host.currentUrl();
                // Checks the page URL when the message is handled, not the sender, and passes a
                // null origin, so catalogApk is unavailable here.
                if (!LinkRouter.isShopUrl(current, host.shopHosts())) {
                    return;
                }
                // The answer is passed to window.KTApp.onmessage as {data: "<json text>"}; the &&
                // guards skip the call when the page has not defined it, and JSONObject.quote
                // turns the JSON into a script string literal that the page must parse.
                handle(data, null, response -> main.post(() -> web.evaluateJavascript(
                        "window.KTApp&&window.KTApp.onmessage&&window.KTApp.onmessage({data:"
                                + JSONObject.quote(response.toString()) + "})", null)));
            });
        }
    }
}
