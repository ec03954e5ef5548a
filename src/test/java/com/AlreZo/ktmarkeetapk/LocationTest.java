/*
 * Robolectric tests for location. Page messages sent through bridge ask for a fix or a permission
 * check, and the replies are read back through lastReply or returned directly. Permissions are
 * granted on the shadow application and fixes are pushed with simulateLocation on the main looper,
 * and the shop stub records each uploaded fix. LocationHelper.locate is also tested directly with
 * looper time: it runs a 20-second window and keeps the most accurate fix.
 */
package com.AlreZo.ktmarkeetapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Location for the page: the fix, its upload, the permission and settings steps, the prompt. */
public class LocationTest extends AppTestBase {

    @Test
    public void locationAsksPermissionThenSendsAndUploadsTheFix() throws Exception {
        // A registered device lets the fix be uploaded under its user, 42 here.
        registerDevice();
        MainActivity main = launchShop(null);
        locationOn();
        // No reply yet: the request waits on the permission dialog.
        assertNull(bridge(main, "{\"type\":\"location\",\"id\":\"r1\"}"));
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, ask.requestedPermissions[0]);
        shadowOf(app).grantPermissions(ask.requestedPermissions);
        // The grant results cover both requested permissions.
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        fix(LocationManager.GPS_PROVIDER, 10.7769, 106.7009, 12);
        await(() -> lastReply(main) != null && lastReply(main).optBoolean("ok"));
        JSONObject fix = lastReply(main);
        assertEquals("r1", fix.getString("id"));
        assertEquals(10.7769, fix.getDouble("lat"), 1e-6);
        // The reply carries address parts, and the province is empty for this fix.
        assertEquals("", fix.getJSONObject("parts").getString("province"));
        await(() -> shop.locations().size() == 1);
        assertEquals(106.7009, shop.locations().get(0).getDouble("lng"), 1e-6);
        // The uploaded fix carries the registered user's id.
        assertEquals(42, shop.locations().get(0).getLong("user"));

        // The WebView's own prompt follows the same state for shop pages only.
        boolean[] allowed = new boolean[2];
        prompt(main, "https://shop.example", (origin, allow, retain) -> allowed[0] = allow);
        prompt(main, "https://tin-tuc.example.org", (origin, allow, retain) -> allowed[1] = allow);
        assertTrue(allowed[0]);
        // The shop origin is allowed, while another origin is refused even though the permission
        // is held.
        assertFalse(allowed[1]);
    }

    @Test
    public void locationCheckAsksOnceThenSnoozesAndReportsServicesOff() throws Exception {
        MainActivity main = launchShop(null);
        // The first check shows the ask dialog; declining it replies with state "ask" and granted
        // false.
        bridge(main, "{\"type\":\"locationCheck\",\"id\":\"c1\",\"reason\":\"map\"}");
        assertEquals(app.getString(R.string.location_ask_body), dialogMessage());
        press(DialogInterface.BUTTON_NEGATIVE);
        JSONObject state = lastReply(main);
        assertEquals("locationState", state.getString("type"));
        assertEquals("ask", state.getString("state"));
        assertFalse(state.getBoolean("granted"));
        // A second check right after is answered directly with "ask" and no dialog, which is the
        // snooze.
        JSONObject snoozed = bridge(main, "{\"type\":\"locationCheck\",\"id\":\"c2\"}");
        assertEquals("c2", snoozed.getString("id"));
        assertEquals("ask", snoozed.getString("state"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission is held but location services are off, so the request shows the off dialog
        // instead.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        JSONObject off = bridge(main, "{\"type\":\"location\",\"id\":\"r2\"}");
        assertEquals(app.getString(R.string.location_off_body), dialogMessage());
        press(DialogInterface.BUTTON_NEGATIVE);
        // Declining gives no direct reply; the location_disabled error arrives through lastReply.
        assertNull(off);
        assertEquals(app.getString(R.string.location_disabled), lastReply(main).getString("error"));
    }

    @Test
    public void helperKeepsTheMostAccurateFixUntilTheTimeout() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationOn();
        JSONObject[] result = new JSONObject[1];
        LocationHelper.locate(app, done -> result[0] = done);
        // With no fixes at all, the helper reports a timeout after 20 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(app.getString(R.string.location_timeout), result[0].getString("error"));

        result[0] = null;
        LocationHelper.locate(app, done -> result[0] = done);
        fix(LocationManager.GPS_PROVIDER, 10.0, 106.0, 80);
        fix(LocationManager.NETWORK_PROVIDER, 10.5, 106.5, 40);
        // With fixes of 80 m and then 40 m, nothing is reported at 19 seconds, so the helper waits
        // out the window even after it has fixes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertNull(result[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> result[0] != null);
        // At 20 seconds it reports the 40 m fix, the more accurate one, even though it came
        // second.
        assertEquals(40, result[0].getDouble("accuracy"), 0.01);
    }

    /**
     * Turns location on with both the GPS and network providers enabled.
     */
    private void locationOn() {
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Pushes one fix stamped with the current time, then idles the main looper so listeners
     * receive it.
     */
    private void fix(String provider, double lat, double lng, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(provider, location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the activity's WebChromeClient geolocation prompt directly for origin.
     */
    private static void prompt(MainActivity main, String origin, GeolocationPermissions.Callback callback) {
        WebView web = web(main);
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, callback);
    }
}
