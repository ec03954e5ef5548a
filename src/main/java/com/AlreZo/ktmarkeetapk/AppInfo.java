/*
 * Reads the app's own package data for its version name, version code and debuggable flag, falling
 * back to "1.0" and 1 when the package lookup fails.
 */
package com.AlreZo.ktmarkeetapk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

final class AppInfo {

    private AppInfo() {
    }

    static String versionName(Context context) {
        PackageInfo info = info(context);
        return info != null && info.versionName != null ? info.versionName : "1.0";
    }

    static long versionCode(Context context) {
        PackageInfo info = info(context);
        return info != null ? PackageInfoCompat.getLongVersionCode(info) : 1;
    }

    static boolean debuggable(Context context) {
        // Reads the flag from ApplicationInfo directly, so no package lookup is involved.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Looks up the app's own package with no extra flags; a missing package gives null, which the
     * callers turn into their defaults.
     */
    private static PackageInfo info(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }
}
