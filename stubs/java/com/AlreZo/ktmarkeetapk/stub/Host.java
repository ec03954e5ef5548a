/*
 * Stand-in for the part of Android that hosts the app, on top of Robolectric: what the system
 * does before an app's first activity runs and that Robolectric leaves out. It grants the
 * install-time permissions that the manifest asks for, puts the device on a network that reaches
 * the Internet (this machine's, where the stand-in shop listens) and creates the manifest's
 * start-up provider, which initialises WorkManager. The start (AppStart) and the tests boot through it.
 */
package com.AlreZo.ktmarkeetapk.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

public final class Host {
    /** The manifest's permissions of the normal level, which Android grants at install. */
    private static final String[] INSTALL_TIME = {
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.FOREGROUND_SERVICE",
            "android.permission.FOREGROUND_SERVICE_REMOTE_MESSAGING",
            "android.permission.HIDE_OVERLAY_WINDOWS",
            "android.permission.REQUEST_DELETE_PACKAGES",
            "android.permission.QUERY_ALL_PACKAGES",
    };

    private Host() {
    }

    /** Call once per test or start, before the first activity, service or worker. */
    public static Application boot() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(INSTALL_TIME);
        online(app);
        Robolectric.setupContentProvider(InitializationProvider.class,
                app.getPackageName() + ".androidx-startup");
        return app;
    }

    /** Puts the device on a default network that reaches the Internet. */
    public static void online(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setDefaultNetworkActive(true);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
    }
}
