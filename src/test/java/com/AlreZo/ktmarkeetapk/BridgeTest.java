package com.AlreZo.ktmarkeetapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The page's messages through the bridge: hello, session and sign-out, and what is refused. */
public class BridgeTest extends AppTestBase {

    @Test
    public void helloAnswersAndBadMessagesAreDropped() throws Exception {
        MainActivity main = launchShop(null);
        JSONObject hello = bridge(main, "{\"type\":\"hello\"}");
        assertEquals("1.0", hello.getString("version"));
        assertEquals(1, hello.getLong("versionCode"));
        // The script channel knows no sender origin, so catalogApk is not offered.
        assertEquals("[\"location\",\"locationCheck\",\"session\"]", hello.getJSONArray("features").toString());

        // Pads the message past 10,000 characters.
        StringBuilder big = new StringBuilder("{\"type\":\"hello\",\"pad\":\"");
        while (big.length() < 10_001) big.append('x');
        assertNull(bridge(main, big.append("\"}").toString()));
        assertNull(bridge(main, "hello"));
        assertNull(bridge(main, "{\"type\":\"catalogApk\",\"slug\":\"so-tay\",\"action\":\"state\"}"));
        assertNull(bridge(main, "{\"type\":\"location\",\"id\":\"" + "9".repeat(101) + "\"}"));
        // Once the WebView's URL is an outside site, even hello is unanswered.
        web(main).loadUrl("https://tin-tuc.example.org/");
        assertNull(bridge(main, "{\"type\":\"hello\"}"));
    }

    @Test
    public void sessionRegistersTheDeviceAndSignOutForgetsIt() throws Exception {
        MainActivity main = launchShop(null);
        signIn("session-lan-42");
        // A user id that is not numeric is sent first, and the later checks expect only the "u:42"
        // message to bind user 42.
        bridge(main, "{\"type\":\"session\",\"user\":\"u:abc\"}");
        DeviceSession session = new DeviceSession(app);
        bridge(main, "{\"type\":\"session\",\"user\":\"u:42\"}");
        // Registration finishes asynchronously, so the token is awaited.
        await(() -> session.hasToken());
        String token = session.token();
        assertEquals(42, session.userId());
        assertTrue(shop.registered(token));
        await(() -> !polling().isEmpty());
        assertEquals(WorkInfo.State.ENQUEUED, polling().get(0).getState());
        assertEquals(NotifyService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With a token, the next start hands the session to the shop page.
        MainActivity again = launchShop(null);
        Uri handoff = Uri.parse(loaded(again));
        assertEquals("/auth/app/handoff", handoff.getPath());
        assertTrue(handoff.getQueryParameter("code").length() > 8);
        assertEquals("/", handoff.getQueryParameter("returnUrl"));

        // The token is gone as soon as the bridge answers, but unregistering at the shop and
        // cancelling the work are awaited.
        bridge(again, "{\"type\":\"signedOut\"}");
        assertFalse(session.hasToken());
        await(() -> !shop.registered(token));
        await(() -> polling().get(0).getState() == WorkInfo.State.CANCELLED);
    }

    private List<WorkInfo> polling() {
        try {
            // Blocks on WorkManager's future for the unique "kt-notify" work.
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork("kt-notify").get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
