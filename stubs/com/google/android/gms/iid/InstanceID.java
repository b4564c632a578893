/*
 * Stand-in for Google Play services / GCM (a push service, not served here): only what the app
 * calls, answering as the device it runs on allows.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

/** One id per app run; a token names the sender and scope it was asked for. */
public class InstanceID {
    private static InstanceID instance;
    private final Context context;
    private final String id = UUID.randomUUID().toString();

    private InstanceID(Context context) {
        this.context = context;
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) instance = new InstanceID(context.getApplicationContext());
        return instance;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return id + ":" + scope + ":" + authorizedEntity;
    }
}
