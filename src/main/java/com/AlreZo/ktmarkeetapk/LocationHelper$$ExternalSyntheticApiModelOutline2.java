/*
 * Provides a static method m that returns a new ResourcesLoader, and an empty static method m_2.
 */
package com.AlreZo.ktmarkeetapk;

import android.content.res.loader.ResourcesLoader;

public final class LocationHelper$$ExternalSyntheticApiModelOutline2 {
    public static ResourcesLoader m() {
        return new ResourcesLoader();
    }

    public static void m_2() {
    }
}
