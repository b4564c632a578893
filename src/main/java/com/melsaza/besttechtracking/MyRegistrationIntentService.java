package com.melsaza.besttechtracking;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Gets the push token for MyApplication.SENDER_ID and keeps it in MyApplication.gcm_regid. The
 * preference PREF_ABLE_TO_GET_TOKEN tells whether that worked; the registrationComplete broadcast
 * is sent either way, and MainActivity then registers the device with the server.
 */
public class MyRegistrationIntentService extends IntentService {

    public MyRegistrationIntentService() {
        super("MyRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean gotToken = false;
        try {
            MyApplication.gcm_regid = InstanceID.getInstance(this).getToken(MyApplication.SENDER_ID,
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            gotToken = true;
        } catch (Exception ex) {
            Log.e(MyApplication.TAG_ERROR, "MyRegistrationIntentService => " + ex.toString());
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(MyApplication.PREF_ABLE_TO_GET_TOKEN, gotToken).commit();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MyApplication.GCM_REGISTRATION_COMPLETE));
    }
}
