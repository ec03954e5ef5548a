package com.AlreZo.ktmarkeetapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

/** Sign-in through the browser tab with PKCE. */
public class SignInTest extends AppTestBase {

    @Test
    public void tabReturnLoadsTheHandoffForItsVerifier() throws Exception {
        MainActivity main = launchShop(null);
        web(main).loadUrl("https://shop.example/tai-khoan/don-hang");
        // The sign-in path keeps its own query and gains app=1 and the challenge.
        assertTrue(route(main, "https://shop.example/dang-nhap?ref=menu"));
        Uri tab = shadowOf(main).getNextStartedActivity().getData();
        assertEquals("/dang-nhap", tab.getPath());
        assertEquals("menu", tab.getQueryParameter("ref"));
        assertEquals("1", tab.getQueryParameter("app"));
        String challenge = tab.getQueryParameter("challenge");

        // The return carries only the code; the verifier comes from the pending attempt.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ktmarkeet://auth?code=Ab12_cd-34")));
        Uri handoff = Uri.parse(loaded(main));
        assertEquals("/auth/app/handoff", handoff.getPath());
        assertEquals("Ab12_cd-34", handoff.getQueryParameter("code"));
        // The handoff's verifier hashes to the challenge that the tab was sent.
        assertEquals(challenge, Pkce.challengeOf(handoff.getQueryParameter("verifier")));
        assertFalse(new DeviceSession(app).hasPendingSignIn());
        // The return was consumed: coming back to the app loads nothing more.
        controller.pause().resume();
        // After the pause and resume, the WebView still shows the handoff page.
        assertEquals(handoff.toString(), loaded(main));
    }

    @Test
    public void tabClosedWithoutReturnFinishesSignInInTheWebView() throws Exception {
        MainActivity main = launchShop(null);
        // The page before sign-in is recorded so that the fallback can return to it.
        web(main).loadUrl("https://shop.example/gio-hang?buoc=2");
        route(main, "https://shop.example/dang-nhap");
        String challenge = shadowOf(main).getNextStartedActivity().getData().getQueryParameter("challenge");
        // Resuming with no return intent counts as a closed tab, and sign-in is finished in the
        // WebView.
        controller.pause().resume();
        Uri fallback = Uri.parse(loaded(main));
        assertEquals("/auth/app/handoff", fallback.getPath());
        // returnUrl is the earlier page's path and query, without origin.
        assertEquals("/gio-hang?buoc=2", fallback.getQueryParameter("returnUrl"));
        assertEquals(challenge, Pkce.challengeOf(fallback.getQueryParameter("verifier")));

        // A return whose code fails the check ends the attempt without a handoff.
        route(main, "https://shop.example/dang-nhap");
        // The code "bad" fails the check: nothing is loaded, and the pending attempt is still
        // cleared.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ktmarkeet://auth?code=bad")));
        assertEquals(fallback.toString(), loaded(main));
        assertFalse(new DeviceSession(app).hasPendingSignIn());
    }
}
