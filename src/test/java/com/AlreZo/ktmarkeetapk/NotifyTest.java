/*
 * Robolectric tests for turning shop events into notifications through NotifyService (its loop and
 * pollOnce), NotifyWorker, Notifier.show and NotificationSounds. The shop stub queues events per
 * user with addEvent, and DeviceSession holds the device token and the poll cursor that each poll
 * moves. Notifications are found by title through the shadow NotificationManager. A revoked token
 * clears the session and the posted notifications, and sound files are checked against the config
 * before a channel uses them.
 */
package com.AlreZo.ktmarkeetapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import java.io.File;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Notification polling by the service and the worker, and notification sounds. */
public class NotifyTest extends AppTestBase {
    /**
     * Sound id from the stub config; it names the sound file, and its first 12 characters form
     * part of the orders channel id.
     */
    private static final String SOUND = "b59e1ae385f47d3048915a742370a8538ba644271cda6a4ea37eb429b0d9a280";

    @Test
    public void servicePollsAndPostsEachChannelWithItsSummary() throws Exception {
        registerDevice();
        DeviceSession session = new DeviceSession(app);
        // This event exists before the service starts, so the first poll passes over it and it is
        // never shown.
        shop.addEvent(42, new JSONObject().put("title", "Cũ").put("body", "trước khi cài"));
        ServiceController<NotifyService> service = Robolectric.buildService(NotifyService.class).create().startCommand(0, 1);
        try {
            // The service runs in the foreground on the Notifier.SERVICE channel.
            assertEquals(Notifier.SERVICE, shadowOf(service.get()).getLastForegroundNotification().getChannelId());
            // The first poll only sets the cursor.
            await(() -> "1".equals(session.cursor()));
            shop.addEvent(42, new JSONObject().put("channel", "order").put("title", "Đơn #15 đã giao")
                    .put("body", "Cảm ơn bạn").put("path", "/don-hang/15"));
            // An event for user 7 must not reach this device, which is registered for user 42.
            shop.addEvent(7, new JSONObject().put("title", "Cho Minh"));
            shop.addEvent(42, new JSONObject().put("channel", "chat").put("title", "Tin mới")
                    .put("body", "Xin chào").put("path", "//ke-gian.example"));
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            // Two items, their two summaries, and the service's own notification.
            await(() -> shadowOf(manager).getAllNotifications().size() == 5);
        } finally {
            service.destroy();
        }
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification order = find(manager, "Đơn #15 đã giao");
        assertEquals("orders", order.getChannelId());
        assertEquals("kt.orders", order.getGroup());
        // The order's path travels in the content intent's "path" extra.
        assertEquals("/don-hang/15", shadowOf(order.contentIntent).getSavedIntent().getStringExtra("path"));
        Notification chat = find(manager, "Tin mới");
        assertEquals("/", shadowOf(chat.contentIntent).getSavedIntent().getStringExtra("path"));
        // ID 1001 is the group summary for kt.orders, and ID 1000 must also be posted.
        Notification summary = shadowOf(manager).getNotification(1001);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals("kt.orders", summary.getGroup());
        assertNotNull(shadowOf(manager).getNotification(1000));
        assertNull(findOrNull(manager, "Cho Minh"));
        assertNull(findOrNull(manager, "Cũ"));
    }

    @Test
    public void onScreenOnlyStaffTransactionsAreShown() throws Exception {
        // A PopupActivity showing the shop is on screen while items arrive.
        Robolectric.buildActivity(PopupActivity.class, new android.content.Intent(app, PopupActivity.class)
                .putExtra(PopupActivity.EXTRA_URL, "https://shop.example/")).setup();
        // With the popup open, an ordinary item is not posted, but a staff transaction is.
        Notifier.show(app, new AppApi.PollItem(new JSONObject().put("id", "a").put("title", "Khuyến mãi")));
        Notifier.show(app, new AppApi.PollItem(new JSONObject().put("id", "b").put("title", "Hoàn tiền")
                .put("staffTransaction", true)));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNull(findOrNull(manager, "Khuyến mãi"));
        assertNotNull(findOrNull(manager, "Hoàn tiền"));
    }

    @Test
    public void revokedTokenEndsTheSessionTheWorkAndTheNotifications() throws Exception {
        String token = registerDevice();
        DeviceSession session = new DeviceSession(app);
        AppApi api = new AppApi(app);
        // The first pollOnce sets the cursor; the second posts the new item plus its summary, two
        // notifications in all.
        NotifyService.pollOnce(app, session, api);
        shop.addEvent(42, new JSONObject().put("title", "Khuyến mãi"));
        NotifyService.pollOnce(app, session, api);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(2, shadowOf(manager).getAllNotifications().size());

        // Deleting the device revokes the token, so the next poll fails with 401.
        api.deleteDevice(token);
        try {
            NotifyService.pollOnce(app, session, api);
            throw new AssertionError("no auth error");
        } catch (AppApi.ApiException expected) {
            assertEquals(401, expected.status);
        }
        // The failure clears the token and every posted notification, and later polls return
        // false.
        assertFalse(session.hasToken());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertFalse(NotifyService.pollOnce(app, session, api));
    }

    @Test
    public void workerSyncsSoundsPollsAndStartsTheService() throws Exception {
        AppConfig.refresh(app);
        // Before registration the worker still succeeds, but no sound is downloaded.
        assertEquals(ListenableWorker.Result.success(), worker().doWork());
        assertFalse(new File(app.getFilesDir(), "sounds/" + SOUND + ".wav").exists());

        registerDevice();
        assertEquals(ListenableWorker.Result.success(), worker().doWork());
        // After registration the worker downloads the 1644-byte sound, sets the cursor to "0" and
        // starts the service.
        assertEquals(1644, new File(app.getFilesDir(), "sounds/" + SOUND + ".wav").length());
        assertEquals("0", new DeviceSession(app).cursor());
        assertEquals(NotifyService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // While the service loop runs, the worker leaves polling to it.
        NotifyService.running = true;
        shop.addEvent(42, new JSONObject().put("title", "Mới"));
        worker().doWork();
        assertEquals("0", new DeviceSession(app).cursor());
    }

    @Test
    public void soundsAreVerifiedAndEachGetsItsOwnChannel() throws Exception {
        File dir = new File(app.getFilesDir(), "sounds");
        dir.mkdirs();
        File stale = new File(dir, "cu.mp3");
        assertTrue(stale.createNewFile());
        // Sync deletes files in the sounds folder that the config does not name.
        NotificationSounds.sync(app, AppConfig.refresh(app));
        assertFalse(stale.exists());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        String channel = "orders_s" + SOUND.substring(0, 12);
        // The channel plays the sound through the app's file provider URI.
        assertEquals("content://com.AlreZo.ktmarkeetapk.files/sounds/" + SOUND + ".wav",
                manager.getNotificationChannel(channel).getSound().toString());
        assertNotNull(manager.getNotificationChannel("chat"));
        assertEquals(channel, Notifier.channelId(app, "orders"));

        // A download that doesn't match the config is not kept, and the channel goes back to plain.
        new File(dir, SOUND + ".wav").delete();
        // The config now claims 1000 bytes, which does not match the 1644 bytes actually served.
        config("sounds", new JSONObject().put("orders", new JSONObject().put("id", SOUND).put("type", "wav")
                .put("url", "/api/app/sounds/" + SOUND + ".wav").put("bytes", 1000)));
        AppConfig config = AppConfig.refresh(app);
        assertEquals(1000, config.sounds.get("orders").bytes);
        NotificationSounds.sync(app, config);
        // The mismatched download is discarded, the sound channel is deleted, and orders falls
        // back to the plain channel with the default sound.
        assertFalse(new File(dir, SOUND + ".wav").exists());
        assertNull(manager.getNotificationChannel(channel));
        assertEquals(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI,
                manager.getNotificationChannel("orders").getSound());
    }

    /**
     * Builds a new worker each call, on its own single-thread executor.
     */
    private NotifyWorker worker() {
        return TestWorkerBuilder.from(app, NotifyWorker.class, Executors.newSingleThreadExecutor()).build();
    }

    private static Notification find(NotificationManager manager, String title) {
        Notification found = findOrNull(manager, title);
        assertNotNull(title, found);
        return found;
    }

    /**
     * Returns the first posted notification whose EXTRA_TITLE equals title, or null.
     */
    private static Notification findOrNull(NotificationManager manager, String title) {
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) return notification;
        }
        return null;
    }
}
