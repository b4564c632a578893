/*
 * Turns each incoming GCM message into a status-bar notification. The "message" payload string is
 * split into four fields, which are stored as static state on MyApplication (cmdtype, cmdcode,
 * cmdtitle, cmdmessage). The last two become the notification's title and text, and tapping the
 * notification opens SplashScreen.
 */
package com.melsaza.besttechtracking;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {
    private static final String TAG = "MyGcmListenerService";
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message    = data.getString("message");
        Log.i("MyApplication", "From: " + from);
        Log.i("MyApplication", "Message: " + message);
        sendNotification(message);
    }

    private void sendNotification(String message) {
        Intent intent               = new Intent(this, SplashScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT gives a pending intent that can be fired only once.
        // CLEAR_TOP means that if SplashScreen is already in the task, the activities above it are
        // closed.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);
        
        // Payload fields are separated by the unit separator character
        String[] fields             = message.split("\u001F");
        // The payload needs at least four fields; fewer throws ArrayIndexOutOfBoundsException
        // before any notification is built, and fields beyond the fourth are ignored. Since split
        // drops trailing empty strings, a payload whose fourth field is empty also counts as three
        // fields.
        MyApplication.cmdtype  		= fields[0];
        MyApplication.cmdcode  		= fields[1];
        MyApplication.cmdtitle  	= fields[2];
        MyApplication.cmdmessage  	= fields[3];

        Uri defaultSoundUri         = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(MyApplication.cmdtitle)
                .setContentText(MyApplication.cmdmessage)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is reused for every message, so a new notification replaces the one still showing
        // instead of adding another.
        notificationManager.notify(0, notificationBuilder.getNotification());
    }
}
