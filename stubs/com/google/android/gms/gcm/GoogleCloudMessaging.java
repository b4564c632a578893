/*
 * Stand-in for Google Play services / GCM (a push service, not served here): only what the app
 * calls, answering as the device it runs on allows.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
