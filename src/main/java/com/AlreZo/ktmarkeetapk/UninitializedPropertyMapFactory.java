/*
 * Creates a new InspectionCompanion.UninitializedPropertyMapException through a static method of a
 * class that cannot be instantiated.
 */
package com.AlreZo.ktmarkeetapk;

import android.view.inspector.InspectionCompanion;

final class UninitializedPropertyMapFactory {
    private UninitializedPropertyMapFactory() {
    }

    static InspectionCompanion.UninitializedPropertyMapException create() {
        return new InspectionCompanion.UninitializedPropertyMapException();
    }
}
