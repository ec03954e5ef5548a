/*
 * Obtains one location fix and turns it into a JSON result, adding an address when reverse
 * geocoding succeeds. locate builds a fresh instance per request. start first offers recent cached
 * fixes from each usable provider, then asks each provider for a live fix and posts a 20-second
 * timeout as a backstop. Every fix passes through offer, which keeps the best candidate in best.
 * finish runs once, triggered by either an accurate fix or the timeout; it cancels outstanding
 * requests and hands best to geocode, which delivers one JSON object built by result, or the error
 * object when no fix arrived.
 */
package com.AlreZo.ktmarkeetapk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a one-off location, then reverse-geocodes it into a structured Vietnamese address.
 * Every path ends in a result.
 */
final class LocationHelper {

    /** Longest we will wait for any fix at all (ms). */
    private static final long TIMEOUT_MS = 20_000L;

    /** A fix within this accuracy (m) stops the search immediately. */
    private static final long GOOD_ACCURACY_M = 30L;

    /** Oldest cached fix still worth using (ms). */
    private static final long LAST_KNOWN_MAX_AGE_MS = 2 * 60_000L;

    /**
     * Gets one JSONObject per locate call: either the object from result, with ok true, or the one
     * from error, with ok false.
     */
    interface Callback {
        void done(JSONObject result);
    }

    /**
     * Holding the application context means the pending requests and the timeout do not keep the
     * caller's context alive for up to 20 seconds.
     */
    private final Context context;
    /**
     * Runs the timeout and delivers geocode results on the main thread; finish clears every
     * message still pending on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One entry per live provider request; finish runs each one to cancel the requests still
     * outstanding.
     */
    private final List<Runnable> cleanups = new ArrayList<>();

    /**
     * Best fix seen so far, as chosen by offer; null means no fix yet, which finish reports as a
     * timeout error.
     */
    private Location best;
    /**
     * Makes finish idempotent: the timeout and several provider callbacks can all reach finish,
     * and only the first call proceeds.
     */
    private boolean finished;

    private LocationHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * True if either fine or coarse location is granted, by comparing the result of ContextCompat.checkSelfPermission with
     * PERMISSION_GRANTED for each permission.
     */
    static boolean permitted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false when there is no LocationManager or when the query throws, so callers never
     * see an exception.
     */
    static boolean enabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return false;
        try {
            return LocationManagerCompat.isLocationEnabled(manager);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A new instance per call means best, finished and cleanups are never shared between requests.
     */
    static void locate(Context context, Callback callback) {
        new LocationHelper(context).start(callback);
    }

    private void start(Callback callback) {
        LocationManager manager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            callback.done(error(context.getString(R.string.location_disabled)));
            return;
        }

        List<String> providers = new ArrayList<>();
        // GPS is used only with the fine permission; the network provider is tried with either
        // permission.
        boolean fineGranted = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (fineGranted && safeEnabled(manager, LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (safeEnabled(manager, LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        // With no usable provider the error goes out at once, and no timeout is posted.
        if (providers.isEmpty()) {
            callback.done(error(context.getString(R.string.location_disabled)));
            return;
        }

        // Quick answer from the cache, if it is recent enough to be useful.
        for (String provider : providers) {
            try {
                Location cached = manager.getLastKnownLocation(provider);
                // Example: a cached fix taken 90 s ago gives 90_000 < 120_000 and is offered; one
                // 3 minutes old is skipped.
                if (cached != null && age(cached) < LAST_KNOWN_MAX_AGE_MS) offer(cached);
            } catch (SecurityException | IllegalArgumentException ignored) {
                // Provider disabled between check and call.
            }
        }
        // Ask every provider for an actual fix; the first accurate one ends the search.
        for (String provider : providers) {
            try {
                // From Android R onward, getCurrentLocation is cancelled through its
                // CancellationSignal; older versions use requestSingleUpdate, with the listener
                // removed by the cleanup.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    CancellationSignal signal = new CancellationSignal();
                    cleanups.add(signal::cancel);
                    manager.getCurrentLocation(provider, signal,
                            context.getMainExecutor(), location -> {
                                // A null location means this provider produced no fix; it is
                                // ignored, and the timeout still ends the search.
                                if (location != null) {
                                    offer(location);
                                    // Example: a 25 m fix (≤ 30) ends the search at once; an 80 m
                                    // fix is only kept in best, and waiting continues.
                                    if (location.getAccuracy() <= GOOD_ACCURACY_M) finish(callback);
                                }
                            });
                } else {
                    LocationListener listener = new LocationListener() {
                        @Override public void onLocationChanged(Location location) {
                            offer(location);
                            if (location.getAccuracy() <= GOOD_ACCURACY_M) finish(callback);
                        }
                        @Override public void onStatusChanged(String p, int s, Bundle e) {}
                        @Override public void onProviderEnabled(String p) {}
                        @Override public void onProviderDisabled(String p) {}
                    };
                    cleanups.add(() -> manager.removeUpdates(listener));
                    manager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
                // Provider or permission unavailable: skip it.
            }
        }
        // Never hang the caller.
        main.postDelayed(() -> finish(callback), TIMEOUT_MS);
    }

    /**
     * Treats any runtime failure of isProviderEnabled as disabled, so one bad provider does not
     * abort start.
     */
    private static boolean safeEnabled(LocationManager manager, String provider) {
        try {
            return manager.isProviderEnabled(provider);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The absolute value gives a fix timestamped ahead of the device clock an age equal to its
     * distance from now.
     */
    private static long age(Location location) {
        return Math.abs(System.currentTimeMillis() - location.getTime());
    }

    /**
     * Replaces best when there is none yet, when the candidate's accuracy radius is strictly
     * smaller, or when best is over 2 minutes old. Example: best at 50 m, candidate at 20 m
     * replaces it; a candidate at 50 m does not.
     */
    private void offer(Location candidate) {
        if (candidate == null) return;
        if (best == null
                || candidate.getAccuracy() < best.getAccuracy()
                || age(best) > LAST_KNOWN_MAX_AGE_MS) {
            best = candidate;
        }
    }

    /**
     * Order matters: the flag is set first, then requests are cancelled and the pending timeout
     * removed, and only then is best geocoded.
     */
    private void finish(Callback callback) {
        if (finished) return;
        finished = true;
        for (Runnable cleanup : cleanups) {
            try { cleanup.run(); } catch (RuntimeException ignored) {}
        }
        main.removeCallbacksAndMessages(null);
        if (best == null) {
            callback.done(error(context.getString(R.string.location_timeout)));
            return;
        }
        geocode(best, callback);
    }

    /**
     * Without a Geocoder the fix is still reported with ok true, just with empty address fields.
     */
    private void geocode(Location location, Callback callback) {
        if (!Geocoder.isPresent()) {
            callback.done(result(location, null));
            return;
        }
        // Requests address names in Vietnamese for Vietnam.
        Geocoder geocoder = new Geocoder(context, new Locale("vi", "VN"));
        // From Android 13 the lookup is asynchronous, and both listener outcomes are posted back
        // to the main handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1,
                        new Geocoder.GeocodeListener() {
                            @Override public void onGeocode(List<Address> addresses) {
                                // An empty result list becomes a null address, so the fix is still
                                // reported.
                                main.post(() -> callback.done(result(location,
                                        addresses.isEmpty() ? null : addresses.get(0))));
                            }
                            @Override public void onError(String errorMessage) {
                                main.post(() -> callback.done(result(location, null)));
                            }
                        });
            } catch (RuntimeException ignored) {
                // If the call itself throws, the callback runs directly on the thread that called
                // finish rather than through the handler.
                callback.done(result(location, null));
            }
            return;
        }
        // Older Android blocks, so do it off the main thread.
        new Thread(() -> {
            Address address = null;
            try {
                List<Address> found = geocoder.getFromLocation(
                        location.getLatitude(), location.getLongitude(), 1);
                if (found != null && !found.isEmpty()) address = found.get(0);
            } catch (IOException | RuntimeException ignored) {
                // No address is still a fix.
            }
            // An effectively final copy is needed because address is reassigned above and cannot
            // be captured by the lambda.
            Address resolved = address;
            // Posting back puts the callback on the main thread even though the lookup ran on a
            // worker thread.
            main.post(() -> callback.done(result(location, resolved)));
        }, "kt-geocode").start();
    }

    /**
     * Builds the success object: lat, lng, accuracy, a one-line address, and parts with the five
     * keys street, ward, district, province and country, which are always present and empty when
     * unknown.
     */
    private static JSONObject result(Location location, Address address) {
        JSONObject data = new JSONObject();
        try {
            data.put("ok", true)
                    .put("lat", location.getLatitude())
                    .put("lng", location.getLongitude())
                    .put("accuracy", location.getAccuracy());

            JSONObject parts = new JSONObject();
            String line = "";
            if (address != null) {
                StringBuilder street = new StringBuilder();
                // Example: subThoroughfare "12" with a null thoroughfare gives "12 ", and the trim
                // below turns it into "12".
                if (address.getSubThoroughfare() != null) street.append(address.getSubThoroughfare()).append(' ');
                if (address.getThoroughfare() != null) street.append(address.getThoroughfare());
                parts.put("street", street.toString().trim())
                        .put("ward", nz(address.getSubLocality()))
                        .put("district", nz(address.getSubAdminArea() != null
                                ? address.getSubAdminArea() : address.getLocality()))
                        .put("province", nz(address.getAdminArea()))
                        .put("country", nz(address.getCountryName()));
                if (address.getMaxAddressLineIndex() >= 0 && address.getAddressLine(0) != null) {
                    line = address.getAddressLine(0);
                }
            } else {
                parts.put("street", "").put("ward", "").put("district", "")
                        .put("province", "").put("country", "");
            }
            data.put("address", line).put("parts", parts);
        } catch (JSONException ignored) {
        }
        return data;
    }

    /**
     * Failure shape: ok false plus the message, with no coordinates or parts keys.
     */
    static JSONObject error(String message) {
        JSONObject data = new JSONObject();
        try { data.put("ok", false).put("error", message); } catch (JSONException ignored) {}
        return data;
    }

    /**
     * Turns null address fields into empty strings, so the parts values are never null.
     */
    private static String nz(String value) {
        return value == null ? "" : value;
    }
}
