/*
 * Static pass-through methods: each forwards its arguments unchanged to one platform or Material
 * Components method and returns its result, if there is one.
 */
package com.AlreZo.ktmarkeetapk;

import android.app.NotificationChannel;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.textfield.TextInputLayout;

/** Обёртки над вызовами новых API Android. */
public final class NotifierApiHelper {

    /**
     * NotificationChannel exists only on API 26+.
     */
    public static NotificationChannel newChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static AutofillId autofillIdOf(TextInputLayout layout) {
        return layout.getAutofillId();
    }

    /**
     * Does nothing.
     */
    public static void noop() {
    }

    public static void setKeyboardNavigationCluster(AppBarLayout layout, boolean cluster) {
        layout.setKeyboardNavigationCluster(cluster);
    }

    public static void setDefaultFocusHighlightEnabled(NavigationBarItemView item, boolean enabled) {
        item.setDefaultFocusHighlightEnabled(enabled);
    }

    /**
     * Both autofill forwarders call the layout's own handler with the structure and flags exactly
     * as received.
     */
    public static void provideAutofillStructure(TextInputLayout layout, ViewStructure structure, int flags) {
        layout.onProvideAutofillStructure(structure, flags);
    }

    public static void provideAutofillVirtualStructure(TextInputLayout layout, ViewStructure structure, int flags) {
        layout.onProvideAutofillVirtualStructure(structure, flags);
    }
}
