/*
 * Vibrates the device for the given milliseconds through the system vibrator service, logging any
 * failure rather than throwing it.
 */
package com.torteren.utils;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

public class DeviceUtils {	
	public static void vibrate(Context context, int time){
		try {
			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(time);
		} catch(Exception ex) {
			Log.e("Unexpected", "vibrate => " + ex.toString());
		}
	}
}
