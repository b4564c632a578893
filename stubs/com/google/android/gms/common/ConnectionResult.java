/*
 * Stand-in for Google Play services / GCM (a push service, not served here): only what the app
 * calls, answering as the device it runs on allows.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
