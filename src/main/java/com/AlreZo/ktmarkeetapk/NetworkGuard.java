/*
 * Tracks connectivity for an activity between resume and pause. A default-network callback funnels
 * every event into check through the debounced post. check reads current reachability: online, it
 * tears down the countdown dialog and calls the host after a recorded outage; offline, it shows a
 * non-cancelable dialog and starts a once-per-second tick that decrements left and closes the task
 * at zero. resume registers the callback and re-checks, pause unregisters it and stops both
 * runnables, and destroy also dismisses the dialog. All handler work runs on the main looper.
 */
package com.AlreZo.ktmarkeetapk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Watches reachability while the activity is resumed.
 *
 * <ul>
 *   <li>Calls {@link Host#onBackOnline} when the connection returns after an outage.</li>
 *   <li>While offline, shows a countdown dialog. At zero
 *       {@link Activity#finishAndRemoveTask()} closes the app and clears it from recents.</li>
 *   <li>Lets the user open the system connectivity settings from the dialog.</li>
 * </ul>
 *
 * A lost network is only re-checked after {@link #LOSS_GRACE_MS}, so a transient drop is
 * forgiven.
 */
public final class NetworkGuard {

    /** Countdown before the app closes itself while offline. */
    static final int COUNTDOWN_SECONDS = 15;

    /** Time a network must stay gone before we treat it as a real drop. */
    private static final long LOSS_GRACE_MS = 3_000L;

    /**
     * The guarded screen: supplies system services, the dialog's context, strings and the task to
     * finish.
     */
    private final AppCompatActivity activity;
    private final Host host;
    /**
     * Both the check and tick runnables are posted here, and pause removes each one by identity.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Non-null only while registered; resume registers only when it is null, which prevents double
     * registration.
     */
    private ConnectivityManager.NetworkCallback callback;
    /**
     * Non-null while the countdown dialog is showing; set back to null when it is dismissed or
     * when the user leaves for settings.
     */
    private AlertDialog dialog;
    /**
     * Seconds remaining, shown through message and decremented by tick.
     */
    private int left;
    private boolean resumed;
    /**
     * Set by every offline check and cleared only by a later online check, so the host hears once
     * per outage.
     */
    private boolean offline;
    /**
     * Guards against a second pending tick, which would make the countdown run twice as fast.
     */
    private boolean ticking;

    public interface Host {

        /** Runs on the main thread after a confirmed loss followed by a restored network. */
        void onBackOnline();
    }

    public NetworkGuard(AppCompatActivity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    /** Point-in-time reachability check, for callers outside the lifecycle. */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivity =
                context.getSystemService(ConnectivityManager.class);
        // A missing service counts as online, like the catch below, so an unreadable state never
        // brings up the dialog.
        if (connectivity == null) return true;
        try {
            Network network = connectivity.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            // A network without the INTERNET capability counts as offline.
            return capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (RuntimeException e) {
            // Cannot tell, so do not invent an outage.
            return true;
        }
    }

    /** Call from the lifecycle's resume. */
    public void resume() {
        // resumed is set first because check, called at the end, does nothing while it is false.
        resumed = true;
        ConnectivityManager connectivity =
                activity.getSystemService(ConnectivityManager.class);
        if (connectivity != null && callback == null) {
            callback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    // Example: onLost at t=0 schedules a check for t=3 s; onAvailable at t=1 s
                    // calls post(0), which removes that pending check, so the short drop never
                    // shows the dialog.
                    post(0);
                }

                @Override public void onLost(Network network) {
                    post(LOSS_GRACE_MS);
                }

                @Override public void onCapabilitiesChanged(Network network,
                        NetworkCapabilities capabilities) {
                    post(0);
                }
            };
            try {
                connectivity.registerDefaultNetworkCallback(callback);
            } catch (RuntimeException e) {
                // A failed registration leaves callback null, so pause skips unregistering and the
                // next resume tries again.
                callback = null;
            }
        }
        // The dialog survives a pause; on return, its count resets to 15 and its text is
        // refreshed.
        if (dialog != null) {
            // Coming back to the screen restarts the countdown.
            left = COUNTDOWN_SECONDS;
            dialog.setMessage(message());
        }
        check();
    }

    /** Call from the lifecycle's pause. */
    public void pause() {
        resumed = false;
        // Both runnables stop while paused, but the dialog stays up, so resume can restart the
        // countdown.
        handler.removeCallbacks(check);
        handler.removeCallbacks(tick);
        ticking = false;
        ConnectivityManager connectivity =
                activity.getSystemService(ConnectivityManager.class);
        if (connectivity != null && callback != null) {
            try {
                connectivity.unregisterNetworkCallback(callback);
            } catch (RuntimeException ignored) {
            }
        }
        // Cleared even if unregistering threw, so the next resume registers a fresh callback.
        callback = null;
    }

    /** Call from the lifecycle's destroy. */
    public void destroy() {
        // pause stops callbacks and timers first, so nothing can rebuild the dialog after it is
        // dismissed here.
        pause();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /** Debounced because the framework fires callbacks in bursts. */
    private void post(long delayMillis) {
        // Removing the earlier check first means only the most recent event's delay counts.
        handler.removeCallbacks(check);
        handler.postDelayed(check, delayMillis);
    }

    /** Tick once per second. */
    private void startTicking() {
        // Only one tick is ever pending; a repeat call while ticking does nothing.
        if (ticking) return;
        ticking = true;
        handler.postDelayed(tick, 1_000L);
    }

    private void check() {
        // Checks are ignored while paused or while the activity is finishing or destroyed, so no
        // dialog is built on a dead window.
        if (!resumed || activity.isFinishing() || activity.isDestroyed()) return;
        if (isOnline(activity)) {
            handler.removeCallbacks(tick);
            ticking = false;
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            // The host is notified only when a previous check saw the device offline, not on every
            // online check.
            if (offline) {
                offline = false;
                host.onBackOnline();
            }
        } else {
            offline = true;
            // The dialog is already up, so only make sure ticking continues.
            if (dialog != null) {
                // Still offline with the dialog up: keep counting without resetting.
                startTicking();
                return;
            }
            // A fresh dialog always starts from the full 15 seconds.
            left = COUNTDOWN_SECONDS;
            dialog = new MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.offline_title)
                    .setMessage(message())
                    .setCancelable(false)
                    .setPositiveButton(R.string.offline_exit, (d, w) -> close())
                    .setNeutralButton(R.string.offline_settings, (d, w) -> {
                        // Leaving for settings: stop the countdown while the user is away.
                        dialog = null;
                        // With dialog null, the first offline check after the user returns builds
                        // a new dialog with a full countdown.
                        handler.removeCallbacks(tick);
                        ticking = false;
                        openSettings();
                    })
                    .show();
            // The first decrement happens one second after the dialog appears.
            startTicking();
        }
    }

    private final Runnable check = this::check;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Cleared first so that startTicking below can schedule the next tick.
            ticking = false;
            // Stops counting if the dialog is gone or the screen is paused; resume restarts the
            // count.
            if (dialog == null || !resumed) return;
            // Example: left starts at 15, and after 14 ticks the dialog shows 1; the 15th tick
            // brings it to 0 and closes the app about 15 s after the dialog appeared.
            if (--left <= 0) {
                close();
            } else {
                dialog.setMessage(message());
                startTicking();
            }
        }
    };

    /**
     * Shared by the exit button and the end of the countdown; the timer and dialog are cleared
     * before the task is finished.
     */
    private void close() {
        handler.removeCallbacks(tick);
        ticking = false;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        activity.finishAndRemoveTask();
    }

    private String message() {
        // offline_body is formatted with the current number of seconds left.
        return activity.getString(R.string.offline_body, left);
    }

    /**
     * Opens the system connectivity panel where available, falling back through more
     * generic settings screens when a handset does not ship it.
     */
    private void openSettings() {
        final Intent[] targets;
        // Android Q and later try the connectivity panel first, then wireless settings; older
        // versions try wireless settings, then general settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            targets = new Intent[] {
                    new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY),
                    new Intent(Settings.ACTION_WIRELESS_SETTINGS)
            };
        } else {
            targets = new Intent[] {
                    new Intent(Settings.ACTION_WIRELESS_SETTINGS),
                    new Intent(Settings.ACTION_SETTINGS)
            };
        }
        for (Intent target : targets) {
            try {
                // The first screen that starts ends the search; a missing activity falls through
                // to the next one.
                activity.startActivity(target);
                return;
            } catch (ActivityNotFoundException ignored) {
                // Try the next, more generic, screen.
            }
        }
        // No settings screen found: check again so the dialog comes back.
        post(0);
    }
}
