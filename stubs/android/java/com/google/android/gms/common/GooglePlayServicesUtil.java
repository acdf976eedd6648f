// Stand-in for Google Play services' GooglePlayServicesUtil: the push service is not rebuilt, so services always count as available.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * The stand-in push service is part of the app, so it is available whenever there is a context.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return context != null ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    /**
     * There is nothing to install or update, so no dialog is shown; false tells the caller so.
     */
    public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode) {
        return false;
    }
}
