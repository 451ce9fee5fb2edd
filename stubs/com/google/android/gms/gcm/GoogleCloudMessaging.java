// Stand-in for Google's GCM client (not served): registration IDs are worked out locally, and
// message types are read from the received intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * The same app package and sender IDs always give the same registration ID.
     */
    public String register(String... senderIds) {
        String seed = this.context.getPackageName() + ":" + String.join(",", senderIds);
        return UUID.nameUUIDFromBytes(seed.getBytes()).toString();
    }

    /**
     * The intent's "message_type" extra, or MESSAGE_TYPE_MESSAGE when there is none.
     */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
    }
}
