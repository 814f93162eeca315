/*
 * Answers device questions with static methods; the Alt+Shift switch is fixed on, and the API
 * level is read from Build.
 */
package com.teldenix.util;

import android.os.Build;

/** Facts about the device the keyboard runs on. */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /** Alt+Shift on a physical keyboard switches to the next layout on every device. */
    public static boolean isAltShiftSwitchEnabled() {
        return true;
    }
}
