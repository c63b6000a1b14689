/*
 * A static holder whose DeviceId field ServerUtilities.register reads for the "deviceId" form
 * field.
 */
package com.taltevel.activity;

/**
 * Values the push registration shares.
 */
public final class CommonUtilities {
    /** The device's id (Settings.Secure.ANDROID_ID), which MainActivity sets at start. */
    public static String DeviceId;

    private CommonUtilities() {
    }
}
