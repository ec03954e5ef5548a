/*
 * Checks how the shop activity and the popup activity route URLs. Each test launches an activity
 * under Robolectric and feeds it a URL through the WebView client, the chrome client, the download
 * listener or a new intent. It then reads what the shadows recorded: the next started activity,
 * the page the WebView loaded, a toast, or the popup's result. Shop pages stay in the WebView, and
 * the sign-in page, store links and mail or phone links leave it through a started activity. OAuth
 * and outside links open PopupActivity for a result that the main activity then loads. Started
 * intents are taken from the shadow in order, so each check reads its intent before the next route
 * call queues another.
 */
package com.AlreZo.ktmarkeetapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Links in the shop WebView, the popup window, deep links and downloads. */
public class RoutingTest extends AppTestBase {

    @Test
    public void shopWebViewRoutesEachKindOfLink() throws Exception {
        MainActivity main = launchShop(null);
        // An https shop page is not overridden: the WebView loads it itself and nothing is
        // started.
        assertFalse(route(main, "https://shop.example/san-pham/9"));
        // An http shop link is overridden, and the main WebView loads the https form of the same
        // URL instead.
        assertTrue(route(main, "http://shop.example/gio-hang"));
        assertEquals("https://shop.example/gio-hang", loaded(main));

        // The sign-in path is never loaded in the WebView. A tab is started at that URL with app=1
        // and a fresh PKCE challenge appended, which SignInTest follows through.
        assertTrue(route(main, "https://shop.example/dang-nhap"));
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString()
                .startsWith("https://shop.example/dang-nhap?app=1&challenge="));

        // The provider's auth URL goes unchanged to the popup in oauth mode. It is started for a
        // result so the popup can hand back where the provider returned.
        assertTrue(route(main, "https://accounts.google.com/o/oauth2/auth?client_id=1"));
        assertPopup(main, "oauth", "https://accounts.google.com/o/oauth2/auth?client_id=1");

        // A store details link is rewritten to the market scheme and pinned to the store app's
        // package, so no other handler can take it.
        assertTrue(route(main, "https://play.google.com/store/apps/details?id=vn.ktmarkeet.sotay"));
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=vn.ktmarkeet.sotay", play.getDataString());
        assertEquals("com.android.vending", play.getPackage());

        // An https page on an unknown host is not opened directly. It goes to the shop's warning
        // page, with the whole target percent-encoded into the url parameter, for example ":"
        // becomes %3A and "/" becomes %2F.
        assertTrue(route(main, "https://tin-tuc.example.org/bai-viet"));
        assertPopup(main, "warning",
                "https://shop.example/lien-ket-ngoai?url=https%3A%2F%2Ftin-tuc.example.org%2Fbai-viet");

        // mailto becomes an ACTION_SENDTO intent, while tel passes its data through unchanged.
        assertTrue(route(main, "mailto:hotro@shop.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(route(main, "tel:19001234"));
        assertEquals("tel:19001234", shadowOf(main).getNextStartedActivity().getDataString());

        assertTrue(route(main, "intent://scan#Intent;scheme=zxing;end"));
        assertEquals(app.getString(R.string.link_blocked), ShadowToast.getTextOfLatestToast());

        // Subframes load https only.
        WebView web = web(main);
        // request(..., false) marks a subframe load. The plain http frame is overridden and so
        // kept out of the page, while the https embed on a foreign host loads normally.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                request("http://quang-cao.example/", false)));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                request("https://www.youtube.com/embed/x", false)));
    }

    @Test
    public void newWindowsAreRoutedNotKept() throws Exception {
        MainActivity main = launchShop(null);
        WebView web = web(main);
        // The message carries the transport that onCreateWindow fills with the new window's
        // WebView.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = web.new WebViewTransport();
        message.obj = transport;
        // onCreateWindow returns true, so the new window exists, but its WebView only catches the
        // first navigation.
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message));
        WebView window = transport.getWebView();
        // That first navigation is overridden in the window and forwarded to the main WebView.
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window,
                request("https://shop.example/khuyen-mai", true)));
        // The load in the main WebView is queued on the main looper, so it only shows after
        // idling. The window is then destroyed rather than kept.
        ShadowLooper.idleMainLooper();
        assertEquals("https://shop.example/khuyen-mai", loaded(main));
        assertTrue(shadowOf(window).wasDestroyCalled());
    }

    @Test
    public void warningPopupReturnsShopLinkOnlyAfterTheUserWentOn() throws Exception {
        // warningUrl builds the shop's warning page for the target, the same URL that the routing
        // test expects for outside links.
        String warning = LinkRouter.warningUrl("https://shop.example", "https://tin-tuc.example.org/a");
        PopupActivity popup = popup(warning, PopupActivity.MODE_WARNING);
        assertEquals(warning, loaded(popup));
        // The host label shows the shop host of the loaded warning page, not the outside target.
        assertEquals("shop.example", text(popup, R.id.popupHost));
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(popup).setMessage("?").show();
        // Back to the shop before going on: closed without a result.
        assertTrue(popupRoute(popup, "https://shop.example/"));
        assertTrue(popup.isFinishing());
        // Going back to the shop before leaving the warning page gives RESULT_CANCELED, so the
        // main activity loads nothing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(popup).getResultCode());

        popup = popup(warning, PopupActivity.MODE_WARNING);
        // In a fresh popup, the outside target itself is allowed to load there, so false is
        // returned.
        assertFalse(popupRoute(popup, "https://tin-tuc.example.org/a"));
        ((WebView) popup.findViewById(R.id.popupWeb)).loadUrl("https://tin-tuc.example.org/a");
        // Once the popup WebView is on the outside page, further outside pages keep loading in the
        // popup.
        assertFalse(popupRoute(popup, "https://tin-tuc.example.org/b"));
        // After the user went on, a shop link, even over http, ends the popup with RESULT_OK. Its
        // https form goes back in RESULT_URL.
        assertTrue(popupRoute(popup, "http://shop.example/san-pham/3"));
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
        assertEquals("https://shop.example/san-pham/3",
                shadowOf(popup).getResultIntent().getStringExtra(PopupActivity.RESULT_URL));
    }

    @Test
    public void oauthPopupHandsTheShopReturnToTheMainWebView() throws Exception {
        PopupActivity popup = popup("https://accounts.google.com/o/oauth2/auth", PopupActivity.MODE_OAUTH);
        // Provider pages stay in the popup; only the return to a shop page finishes it.
        assertFalse(popupRoute(popup, "https://accounts.google.com/signin/challenge"));
        assertTrue(popupRoute(popup, "https://shop.example/tai-khoan?oauth=ok"));
        String result = shadowOf(popup).getResultIntent().getStringExtra(PopupActivity.RESULT_URL);

        MainActivity main = launchShop(null);
        // The main activity then opens the popup itself, and the test feeds it the result captured
        // above.
        route(main, "https://accounts.google.com/o/oauth2/auth");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(PopupActivity.RESULT_URL, result));
        // A RESULT_URL on the shop is loaded as is in the main WebView.
        assertEquals("https://shop.example/tai-khoan?oauth=ok", loaded(main));
        // A returned login page goes on to the sign-in tab.
        route(main, "https://accounts.google.com/o/oauth2/auth");
        started = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(PopupActivity.RESULT_URL, "https://shop.example/dang-nhap"));
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().contains("challenge="));
    }

    @Test
    public void deepLinksOpenSafePathsFromIntentsAndNotificationTaps() throws Exception {
        // EXTRA_PATH is resolved against the https shop origin and loaded, keeping its query.
        MainActivity main = launchShop(new Intent().putExtra(MainActivity.EXTRA_PATH, "/don-hang/15?tab=2"));
        assertEquals("https://shop.example/don-hang/15?tab=2", loaded(main));

        // The saved intent inside the notification's PendingIntent is delivered the way a tap
        // would deliver it.
        Intent tap = shadowOf(Notifier.openIntent(app, "/tin-nhan/3", 10_001)).getSavedIntent();
        main.onNewIntent(tap);
        assertEquals("https://shop.example/tin-nhan/3", loaded(main));
        // A path starting with "//" would point at another host, so it is ignored and the page
        // stays on the last load.
        main.onNewIntent(new Intent().putExtra(MainActivity.EXTRA_PATH, "//ke-gian.example/x"));
        assertEquals("https://shop.example/tin-nhan/3", loaded(main));
    }

    @Test
    public void downloadsFromShopPagesGoToDownloadManagerOthersToTheWarning() throws Exception {
        MainActivity main = launchShop(null);
        // The session set here is what the download request carries as the kt_session cookie.
        signIn("session-lan-42");
        // A download from a shop URL is queued in DownloadManager with the session cookie. The
        // toast names the file taken from Content-Disposition.
        shadowOf(web(main)).getDownloadListener().onDownloadStart("https://shop.example/hoa-don/7.pdf",
                "KTMarkeetApp", "attachment; filename=hoa-don-7.pdf", "application/pdf", 100);
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getRequestHeaders()
                .contains(android.util.Pair.create("Cookie", "kt_session=session-lan-42")));
        assertEquals(app.getString(R.string.download_started, "hoa-don-7.pdf"),
                ShadowToast.getTextOfLatestToast());

        // A download from another host is treated as an outside link and goes to the warning
        // popup.
        shadowOf(web(main)).getDownloadListener().onDownloadStart("https://tep.example.net/a.zip",
                "KTMarkeetApp", null, "application/zip", 100);
        assertPopup(main, "warning", "https://shop.example/lien-ket-ngoai?url=https%3A%2F%2Ftep.example.net%2Fa.zip");
        // A non-http scheme fails with a toast and queues nothing, so the request count stays at
        // 1.
        shadowOf(web(main)).getDownloadListener().onDownloadStart("ftp://tep.example.net/a.zip",
                "KTMarkeetApp", null, null, 100);
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    /**
     * Takes the next for-result intent, so each call consumes one popup launch. It checks that the
     * intent targets PopupActivity with the given mode and URL extras.
     */
    private static void assertPopup(MainActivity main, String mode, String url) {
        Intent popup = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(mode, popup.getStringExtra(PopupActivity.EXTRA_MODE));
        assertEquals(url, popup.getStringExtra(PopupActivity.EXTRA_URL));
    }

    /**
     * Builds and fully sets up a PopupActivity from only its URL and mode extras, with no main
     * activity behind it.
     */
    private PopupActivity popup(String url, String mode) {
        return Robolectric.buildActivity(PopupActivity.class, new Intent(app, PopupActivity.class)
                .putExtra(PopupActivity.EXTRA_URL, url).putExtra(PopupActivity.EXTRA_MODE, mode))
                .setup().get();
    }

    /**
     * Sends the URL as a main-frame request to the popup's WebView client. True means the popup
     * took the navigation over, false means its WebView loads the page.
     */
    private static boolean popupRoute(PopupActivity popup, String url) {
        WebView web = popup.findViewById(R.id.popupWeb);
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, true));
    }
}
