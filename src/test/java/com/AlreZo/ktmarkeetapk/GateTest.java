/*
 * Robolectric tests for MainActivity's start-up gate. Values set through config() decide whether a
 * launch ends on the gate screen, on a dialog, or on the shop page, and the tests read gate texts,
 * press dialog buttons, and check started intents and loaded URLs. Other tests cover overlay apps
 * found at start or after an obscured touch, the offline countdown driven by ConnectivityManager
 * callbacks and the main looper's clock, and back navigation with the error view's retry. The
 * helper lose fires onLost on every registered callback and advances three seconds; sslError and
 * error build the WebView failures fed to the client.
 */
package com.AlreZo.ktmarkeetapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;

import com.AlreZo.ktmarkeetapk.stub.Host;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Start-up gate, overlay protection, offline guard and back navigation. */
public class GateTest extends AppTestBase {

    @Test
    public void startFetchesConfigScansThenOpensShop() throws Exception {
        config("message", "Khuyến mãi hôm nay");
        config("revision", 7);
        MainActivity main = launch(null);
        // The gate is hidden once the scan passes, and the config message is shown as a dialog.
        assertEquals(View.GONE, main.findViewById(R.id.gate).getVisibility());
        assertEquals("Khuyến mãi hôm nay", dialogMessage());
        // The revision from the fetched config is stored.
        assertEquals(7, AppConfig.get(app).revision);
        // No page loads until the dialog is accepted.
        assertNull(loaded(main));
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> loaded(main) != null);
        assertEquals("https://shop.example/", loaded(main));
    }

    @Test
    public void outdatedVersionHoldsTheUserOnTheGate() throws Exception {
        // With minVersionCode 2 the running build counts as outdated, and the user stays on the
        // update gate.
        config("minVersionCode", 2);
        MainActivity main = launch(null);
        assertEquals(app.getString(R.string.update_title), text(main, R.id.gateTitle));
        assertEquals(View.VISIBLE, main.findViewById(R.id.gateTertiary).getVisibility());
        main.findViewById(R.id.gatePrimary).performClick();
        Intent update = shadowOf(main).getNextStartedActivity();
        // The primary button opens the download page on the shop instead of loading the shop.
        assertEquals("https://shop.example/tai-ung-dung", update.getDataString());
        assertNull(loaded(main));
    }

    @Test
    public void developerModeBlocksOrWarnsByPolicy() throws Exception {
        // Turning developer settings on makes the devMode policy apply.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        config("security.devMode", "block");
        MainActivity blocked = launch(null);
        assertEquals(app.getString(R.string.devmode_title), text(blocked, R.id.gateTitle));
        blocked.findViewById(R.id.gatePrimary).performClick();
        // Under "block", the primary button leads to the developer settings.
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
                shadowOf(blocked).getNextStartedActivity().getAction());

        config("security.devMode", "warn");
        // With the message cleared, the only dialog is the developer-mode warning.
        config("message", "");
        MainActivity warned = launch(null);
        assertEquals(app.getString(R.string.devmode_warn), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> loaded(warned) != null);
    }

    @Test
    public void rootTracesBlockOnlyWhenThePolicySaysBlock() throws Exception {
        // This host has su on its PATH, which the scanner reports as a root trace.
        config("security.root", "block");
        MainActivity main = launch(null);
        assertEquals(app.getString(R.string.root_title), text(main, R.id.gateTitle));
        assertTrue(text(main, R.id.gateBody).contains("• su "));
        // With no secondary button, the user cannot continue past a root block.
        assertEquals(View.GONE, main.findViewById(R.id.gateSecondary).getVisibility());
    }

    @Test
    public void hooksInTheProcessBlockOrWarnByPolicy() throws Exception {
        // Launching from inside an org.lsposed frame puts that package on the stack the scan
        // reads; with no hooks policy set, it blocks.
        MainActivity blocked = org.lsposed.InjectedFrame.call(() -> launch(null));
        assertEquals(app.getString(R.string.hooks_title), text(blocked, R.id.gateTitle));
        assertTrue(text(blocked, R.id.gateBody).contains("• stack org.lsposed"));

        config("security.hooks", "warn");
        config("message", "");
        MainActivity warned = org.lsposed.InjectedFrame.call(() -> launch(null));
        // Under "warn", the same finding goes into a dialog, and accepting it opens the shop.
        assertEquals(app.getString(R.string.hooks_body, "• stack org.lsposed"), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> loaded(warned) != null);
    }

    @Test
    public void overlayAppsWarnOrCloseTheApp() throws Exception {
        install(app, "com.example.bubbles.pro", 10023, true);
        config("message", "");
        MainActivity warned = launch(null);
        // An overlay app that is not otherwise known gets a warning naming its package, and the
        // shop can still open.
        assertTrue(dialogMessage().contains("(com.example.bubbles.pro)"));
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> loaded(warned) != null);

        install(app, "com.example.screenrecorder", 10026, true);
        MainActivity closed = launch(null);
        // A screen recorder is named with a label, and the activity finishes after five seconds of
        // looper time without loading a page.
        assertTrue(dialogMessage().contains("Ghi màn hình (com.example.screenrecorder)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(closed.isFinishing());
        assertNull(loaded(closed));
    }

    @Test
    public void obscuredTouchToastsAndRescans() throws Exception {
        MainActivity main = launchShop(null);
        // The overlay app is installed after launch, so only the rescan triggered by the touch can
        // find it.
        install(app, "com.example.bubbles.pro", 10023, true);
        // A down event with FLAG_WINDOW_IS_OBSCURED stands for a touch that arrived under another
        // window.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1,
                new MotionEvent.PointerProperties[]{new MotionEvent.PointerProperties()},
                new MotionEvent.PointerCoords[]{new MotionEvent.PointerCoords()},
                0, 0, 1, 1, 0, 0, 0, MotionEvent.FLAG_WINDOW_IS_OBSCURED);
        main.dispatchTouchEvent(touch);
        assertEquals(app.getString(R.string.overlay_obscured), ShadowToast.getTextOfLatestToast());
        // The toast comes right away; the rescan's dialog is awaited.
        await(() -> dialogMessage() != null && dialogMessage().contains("com.example.bubbles.pro"));
    }

    @Test
    public void offlineCountsDownOffersSettingsAndRetriesWhenBack() throws Exception {
        MainActivity main = launchShop(null);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Both the default network and the active network info are cleared before the loss, so the
        // activity reads the device as offline.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        lose(connectivity);
        // After lose's three-second wait the dialog shows 15 seconds left, and one second later it
        // shows 14.
        assertEquals(app.getString(R.string.offline_body, 15), dialogMessage());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.offline_body, 14), dialogMessage());
        // The neutral button opens the internet connectivity panel.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY,
                shadowOf(main).getNextStartedActivity().getAction());

        // A failed page, then the network comes back: the page is retried.
        shadowOf(web(main)).getWebViewClient().onReceivedError(web(main),
                request("https://shop.example/gio-hang", true), error("net::ERR_INTERNET_DISCONNECTED"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.errorView).getVisibility());
        // Bringing the host online and then calling onAvailable on every callback mimics the
        // network returning.
        Host.online(app);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The failed page is loaded again and the error view is hidden.
        assertEquals("https://shop.example/gio-hang", loaded(main));
        assertEquals(View.GONE, main.findViewById(R.id.errorView).getVisibility());

        // Offline for the whole countdown closes the app.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        lose(connectivity);
        // Fifteen seconds past lose's wait is enough for the countdown to run out, so the activity
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(main.isFinishing());
    }

    @Test
    public void backWalksHistoryThenAsksBeforeExitAndErrorViewRetries() throws Exception {
        MainActivity main = launchShop(null);
        shadowOf(web(main)).getWebViewClient().onReceivedError(web(main),
                request("https://shop.example/don-hang", true), error("net::ERR_TIMED_OUT"));
        // A main-frame error shows its description in the error view, and retry reloads the same
        // URL.
        assertTrue(text(main, R.id.errorBody).contains("net::ERR_TIMED_OUT"));
        main.findViewById(R.id.errorRetry).performClick();
        assertEquals("https://shop.example/don-hang", loaded(main));
        // A subresource's certificate error leaves the page; one on a page the user opened shows
        // the error view, and retry loads that page.
        sslError(main, "https://cdn.shop.example/anh.png");
        assertEquals(View.GONE, main.findViewById(R.id.errorView).getVisibility());
        route(main, "https://shop.example/gio-hang");
        sslError(main, "https://shop.example/gio-hang");
        assertEquals(View.VISIBLE, main.findViewById(R.id.errorView).getVisibility());
        main.findViewById(R.id.errorRetry).performClick();
        assertEquals("https://shop.example/gio-hang", loaded(main));

        // While WebView history exists, back goes back a page; with no history left, back asks
        // before exiting.
        shadowOf(web(main)).setCanGoBack(true);
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web(main)).getGoBackInvocations());
        shadowOf(web(main)).setCanGoBack(false);
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(app.getString(R.string.exit_confirm), dialogMessage());
        press(DialogInterface.BUTTON_NEGATIVE);
        // Declining keeps the app; a second back followed by accepting finishes it.
        assertFalse(main.isFinishing());
        main.getOnBackPressedDispatcher().onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    /**
     * Fires onLost on every registered network callback, then advances the main looper three
     * seconds so delayed reactions run.
     */
    private static void lose(ConnectivityManager connectivity) {
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(null);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * Sends an SSL_UNTRUSTED error for url with a placeholder certificate and an empty handler.
     */
    private static void sslError(MainActivity main, String url) {
        shadowOf(web(main)).getWebViewClient().onReceivedSslError(web(main), new SslErrorHandler() { },
                new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("x", "x", "", ""), url));
    }

    /**
     * Builds a resource error that carries only a code and the given description.
     */
    private static WebResourceError error(String description) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return description; }
        };
    }
}
