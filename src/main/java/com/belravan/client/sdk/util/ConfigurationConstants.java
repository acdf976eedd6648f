package com.belravan.client.sdk.util;

/**
 * Build-time switches.
 */
public final class ConfigurationConstants {

    /** Marks a development build (reported with crash logs). */
    public static final boolean DEVELOPMENT_ENVIRONMENT_ON = false;

    /** Opens the camera directly from the share-media entries instead of the live video mode. */
    public static final boolean FAST_CAMERA_ACCESS_ON = false;

    private ConfigurationConstants() {
    }
}
