package com.lantano.gcmunityplugin;

public class Constants {

    //TODO: Put here your GCM Sender ID
    public final static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    //TODO: Put here the notification title
    public final static String NOTIFICATION_GCM_TITLE = "The Exorcist";

    /**
     * init cancels this ID on startup and GCMIntentService posts under it, so both must keep using
     * the same value.
     */
    public final static int NOTIFICATION_GCM_ID = 220119820;

}
