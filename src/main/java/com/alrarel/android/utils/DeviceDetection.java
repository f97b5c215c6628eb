/*
 * Classifies the running device from Build.MANUFACTURER and Build.MODEL with stateless static
 * checks: one needs a case-insensitive manufacturer match and one of two model prefixes, the other
 * needs only a substring in the model.
 */
package com.alrarel.android.utils;

import android.os.Build;

/**
 * Tells the devices whose error reports Logger builds differently.
 */
public class DeviceDetection {

    public static boolean isKindleFire() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER)
                && (Build.MODEL.startsWith("KF") || Build.MODEL.startsWith("Kindle Fire"));
    }

    public static boolean isGoogleNexus() {
        return Build.MODEL.contains("Nexus");
    }
}
