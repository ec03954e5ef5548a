/*
 * Forwards ambient and spot shadow colors to a BottomAppBar; the RequiresApi marks make lint
 * require callers to check the SDK version first.
 */
package com.AlreZo.ktmarkeetapk;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.google.android.material.bottomappbar.BottomAppBar;

/** Per-shadow outline colors are only available from API 28. */
public final class OutlineShadowColors {
    @RequiresApi(Build.VERSION_CODES.P)
    public static void setAmbientShadowColor(BottomAppBar bar, int color) {
        bar.setOutlineAmbientShadowColor(color);
    }

    @RequiresApi(Build.VERSION_CODES.P)
    public static void setSpotShadowColor(BottomAppBar bar, int color) {
        bar.setOutlineSpotShadowColor(color);
    }
}
