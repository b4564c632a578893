/*
 * Checks whether Google Play services can be used on the device. On a problem the user can
 * resolve, it shows the library's error dialog; otherwise it logs that the device is unsupported.
 * It returns true only when the check reports SUCCESS.
 */
package com.torteren.utils;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GoogleServices {
	
	// Constants
    // ------------------------------------------------------------------------
    // Check for Google Play Services
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
    public static boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            	GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            	Log.e("Unexpected", "PLAY_SERVICES_RESOLUTION_ERROR");
            } else {
                Log.e("Unexpected", "This device is not supported.");
            }
            // Returns false even after showing the dialog, so callers must check again once the
            // user acts on it.
            return false;
        }
        
        return true;
    }
}
