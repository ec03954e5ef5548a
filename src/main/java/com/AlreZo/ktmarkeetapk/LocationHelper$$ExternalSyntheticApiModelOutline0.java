/*
 * Declares an empty final class with no fields or methods.
 */
package com.AlreZo.ktmarkeetapk;

public final class LocationHelper$$ExternalSyntheticApiModelOutline0 {
}
