package com.AlreZo.ktmarkeetapk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.AlreZo.ktmarkeetapk.stub.Host;
import com.AlreZo.ktmarkeetapk.stub.ShopStub;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Boots the app's host and a stand-in shop on a copy of stubs/shop for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    protected ShopStub shop;
    /** A bare server standing where the stand-in was, for a shop that misbehaves. */
    private HttpsServer bare;
    protected Application app;
    /** The last launched MainActivity's lifecycle. */
    protected ActivityController<MainActivity> controller;
    private File shopDir;

    @Before
    public void bootHost() throws Exception {
        // A new process: the app's static state starts empty, as it would after a restart.
        setStatic(AppConfig.class, "current", null);
        setStatic(KtApp.class, "started", 0);
        ((Set<?>) getStatic(MainActivity.class, "shownWarnings")).clear();
        NotifyService.running = false;
        ((Map<?, ?>) getStatic(androidx.core.content.FileProvider.class, "sCache")).clear();
        shopDir = folder.newFolder("shop");
        File source = new File(System.getProperty("shop.stub.dir"));
        for (String name : new String[]{"config.json", "users.json", "catalog.json", "sounds/ting.wav"}) {
            File target = new File(shopDir, name);
            target.getParentFile().mkdirs();
            Files.copy(new File(source, name).toPath(), target.toPath());
        }
        shop = new ShopStub(shopDir);
        app = Host.boot();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopShop() {
        if (bare != null) bare.stop(0);
        else shop.stop();
    }

    /** Stops the stand-in and returns a bare shop.example server to add handlers to and start. */
    protected HttpsServer replaceShop() throws IOException {
        shop.stop();
        bare = ShopStub.listen();
        return bare;
    }

    /** Installs another app; with overlay, it asks to draw over other apps. */
    static void install(Application app, String pkg, int uid, boolean overlay) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = overlay ? new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW} : null;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Sets one top-level field (or "security.x") of the stand-in's config. */
    protected void config(String key, Object value) throws Exception {
        File file = new File(shopDir, "config.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        if (key.startsWith("security.")) json.getJSONObject("security").put(key.substring(9), value);
        else json.put(key, value);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Starts MainActivity from the launcher intent, plus extras, and waits for the gate. */
    protected MainActivity launch(Intent extras) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) intent.putExtras(extras);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        View gate = activity.findViewById(R.id.gate);
        View spinner = activity.findViewById(R.id.gateSpinner);
        await(() -> gate.getVisibility() != View.VISIBLE || spinner.getVisibility() != View.VISIBLE);
        return activity;
    }

    /** Launches with the stand-in's message off and waits until the shop WebView has a URL. */
    protected MainActivity launchShop(Intent extras) throws Exception {
        config("message", "");
        MainActivity activity = launch(extras);
        await(() -> loaded(activity) != null);
        return activity;
    }

    /** Registers this device for Lan (user 42) at the stand-in, as the page's session message does. */
    protected String registerDevice() throws Exception {
        JSONObject answer = new AppApi(app).registerDevice("https://shop.example",
                "kt_session=session-lan-42", new JSONObject());
        new DeviceSession(app).save(answer.getString("token"), 42, "Lan", "customer");
        return answer.getString("token");
    }

    /** Posts a message from the page through the script bridge and returns the reply, or null. */
    protected static JSONObject bridge(MainActivity activity, String message) throws Exception {
        WebView web = web(activity);
        String before = shadowOf(web).getLastEvaluatedJavascript();
        ((AppBridge.Legacy) shadowOf(web).getJavascriptInterface("KTAppNative")).postMessage(message);
        ShadowLooper.idleMainLooper();
        String script = shadowOf(web).getLastEvaluatedJavascript();
        return script == null || script.equals(before) ? null : lastReply(activity);
    }

    /** The last answer the bridge gave the page, or null. */
    protected static JSONObject lastReply(MainActivity activity) {
        String script = shadowOf(web(activity)).getLastEvaluatedJavascript();
        if (script == null) return null;
        try {
            return new JSONObject((String) new org.json.JSONTokener(
                    script.substring(script.indexOf("{data:") + 6, script.length() - 2)).nextValue());
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    protected void signIn(String session) {
        CookieManager.getInstance().setCookie("https://shop.example/", "kt_session=" + session);
    }

    /** Runs the main looper until done holds, for at most 15 s. */
    protected static void await(BooleanSupplier done) {
        for (int wait = 0; wait < 750 && !done.getAsBoolean(); wait++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    protected static String loaded(android.app.Activity activity) {
        WebView web = activity.findViewById(R.id.web);
        return shadowOf(web == null ? activity.findViewById(R.id.popupWeb) : web).getLastLoadedUrl();
    }

    /** What the shop WebView's client answers for a main-frame navigation to url. */
    protected static boolean route(MainActivity activity, String url) {
        WebView web = web(activity);
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, true));
        ShadowLooper.idleMainLooper();
        return handled;
    }

    protected static WebView web(MainActivity activity) {
        return activity.findViewById(R.id.web);
    }

    protected static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The showing dialog's message, or null. */
    protected static String dialogMessage() {
        AlertDialog dialog = dialog();
        return dialog == null ? null : text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    protected static AlertDialog dialog() {
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    protected static void press(int which) {
        dialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A navigation as the WebView reports it to its client. */
    protected static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
