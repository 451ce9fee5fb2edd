/*
 * Receives push intents on the IntentService worker thread and turns each data message into a
 * system notification whose tap opens the Unity player activity. The notification uses one fixed
 * id, which GCMLantano also cancels on init, so a newer message replaces the one already shown.
 */
package com.lantano.gcmunityplugin;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayerActivity;

public class GCMIntentService extends IntentService {

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        Bundle extras = intent.getExtras();
        // Only intents that carry extras and have the plain message type produce a notification;
        // other message types are dropped silently.
        if (!extras.isEmpty()) {
            if (messageType != null &&
                    messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {
                this.showNotification(extras.getString("message"));
            }
        }
        // Reached on every path, whether or not a notification was posted.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void showNotification(String message) {
        NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle(Constants.NOTIFICATION_GCM_TITLE)
                        .setContentText(message)
                        .setDefaults(Notification.DEFAULT_ALL);
        Intent contentIntent = new Intent(this, UnityPlayerActivity.class);
        // Request code 0 with no flags and no extras means every notification opens the same plain
        // activity intent.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 0, contentIntent, 0);
        mBuilder.setContentIntent(contentPendingIntent);
        mNotificationManager.notify(Constants.NOTIFICATION_GCM_ID, mBuilder.build());
    }

}
