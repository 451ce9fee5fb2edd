/*
 * Registers the device for push messages and reports the registration to a backend URL, together
 * with an app name and a random numeric user id. init validates its inputs, clears any shown push
 * notification, loads the cached registration from the default shared preferences, and then starts
 * RegisterGCMUser in the background. A cached id is discarded when it is missing, when the version
 * code has changed, or when its one-week lifetime has passed. A new registration is saved only
 * after the backend answers exactly "1".
 */
package com.lantano.gcmunityplugin;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Patterns;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class GCMLantano {

    private static final String GCM_ID = "gcm_id";
    private static final String GCM_APP_VERSION = "gcm_app_version";
    private static final String GCM_EXPIRATION_TIME = "gcm_expiration_time";
    /**
     * A missing expiration always counts as expired, because any current time is greater than
     * Long.MIN_VALUE.
     */
    private static final long GCM_EXPIRATION_TIME_DEFAULT = Long.MIN_VALUE;
    private static final int GCM_APP_VERSION_DEFAULT = Integer.MIN_VALUE;
    private static final String GCM_USER_ID = "gcm_user_id";
    private static final int GCM_USER_ID_LENGTH = 9;
    private static final String LANTANO_SERVICE_RESPONSE_OK = "1";
    /**
     * Seven days in milliseconds: 1000*60*60*24*7 = 604,800,000. This is computed in int
     * arithmetic and stays below Integer.MAX_VALUE.
     */
    private static final long EXPIRATION_TIME_MS = 1000 * 60 * 60 * 24 * 7;

    private String lantanoServiceURL;
    private String appName;
    private String gcmId;
    private String gcmUserId;
    private int gcmAppVersion;
    private long gcmExpirationTime;
    private GoogleCloudMessaging googleCloudMessaging;
    private SharedPreferences preferences;
    private final Context context;

    public GCMLantano(Context context, String appName, String lantanoServiceURL) {
        this.context = context;
        this.init(appName, lantanoServiceURL);
    }

    /**
     * Leaves every field except context unset, and preferences stays null. init must be called
     * before the instance does any work.
     */
    public GCMLantano(Context context) {
        this.context = context;
    }

    /**
     * Throws RuntimeException for a blank appName, a blank or non-URL service address, a blank
     * notification title or a blank sender id. On any of these, nothing is stored and no task is
     * started.
     */
    public void init(String appName, String lantanoServiceURL) {
        if (appName == null || appName.trim().equals("")) throw new RuntimeException("You must specify an appName");
        if (lantanoServiceURL == null || lantanoServiceURL.trim().equals("")) {
            throw new RuntimeException("You must specify a lantanoServiceURL");
        } else {
            // matches() requires the whole string to fit Patterns.WEB_URL, not just a prefix.
            if (!Patterns.WEB_URL.matcher(lantanoServiceURL).matches()) throw new RuntimeException("The specified lantanoServiceURL is not valid");
        }
        if (Constants.NOTIFICATION_GCM_TITLE.trim().equals("")) throw new RuntimeException("You must specify a notification title into GCMIntentService.class");
        if (Constants.GCM_SENDER_ID == null || Constants.GCM_SENDER_ID.trim().equals("")) {
            throw new RuntimeException("You must specify a GCM_SENDER_ID");
        } else {
            this.appName = appName;
            this.lantanoServiceURL = lantanoServiceURL;
            // preference management
            this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            // clear notification
            NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes any notification GCMIntentService posted earlier, since it uses this same
            // id.
            mNotificationManager.cancel(Constants.NOTIFICATION_GCM_ID);
            // Must run before the task starts, because the task reads the fields loaded here.
            this.getGcmUserData(this.context);
            RegisterGCMUser registerGCMUser = new RegisterGCMUser();
            registerGCMUser.execute();
        }
    }

    /**
     * A stale id is blanked so the background task sees noGcmId and registers again. The stored
     * user id is kept unchanged.
     */
    private void getGcmUserData(Context context) {
        this.gcmId = this.preferences.getString(GCM_ID, "");
        this.gcmAppVersion = this.preferences.getInt(GCM_APP_VERSION, GCM_APP_VERSION_DEFAULT);
        this.gcmExpirationTime = this.preferences.getLong(GCM_EXPIRATION_TIME, GCM_EXPIRATION_TIME_DEFAULT);
        this.gcmUserId = this.preferences.getString(GCM_USER_ID, "");

        boolean noGcmId = this.gcmId.trim().equals("");
        boolean appVersionChanged = this.gcmAppVersion != GCMLantano.getAppVersion(context);
        boolean expired = System.currentTimeMillis() > this.gcmExpirationTime;
        if (noGcmId || appVersionChanged || expired) {
            this.gcmId = "";
        }
    }

    /**
     * A missing package becomes a RuntimeException, which the background task swallows.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("App version cannot be found " + e);
        }
    }

    /**
     * Writes all four values in one synchronous commit. Saved at time t ms, the entry expires at t
     * + 604,800,000.
     */
    private void setRegistrationId(Context context, String gcmUserId, String gcmId) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(GCM_USER_ID, gcmUserId);
        editor.putString(GCM_ID, gcmId);
        editor.putInt(GCM_APP_VERSION, GCMLantano.getAppVersion(context));
        editor.putLong(GCM_EXPIRATION_TIME, System.currentTimeMillis() + EXPIRATION_TIME_MS);
        editor.commit();
    }

    /**
     * Appends size digits, each drawn uniformly from ten characters. Leading zeros are kept, so
     * size 9 can give "004812937".
     */
    private String getRandomNumberString(int size) {
        String usableCharacters = "0123456789";
        Random randomGenerator = new Random();
        StringBuilder stringBuilder = new StringBuilder(size);
        for (int i = 0; i < size; i++){
            stringBuilder.append(usableCharacters.charAt(randomGenerator.nextInt(usableCharacters.length())));
        }
        return stringBuilder.toString();
    }

    /**
     * The blocking register call and the HTTP request run on the AsyncTask background thread. Any
     * exception ends the task without saving.
     */
    private class RegisterGCMUser extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (GCMLantano.this.googleCloudMessaging == null) {
                    GCMLantano.this.googleCloudMessaging = GoogleCloudMessaging.getInstance(GCMLantano.this.context);
                }
                boolean noGcmId = GCMLantano.this.gcmId.trim().equals("");
                boolean appVersionChanged = GCMLantano.getAppVersion(GCMLantano.this.context) != GCMLantano.this.gcmAppVersion;
                boolean expired = System.currentTimeMillis() > GCMLantano.this.gcmExpirationTime;
                boolean noUserId = GCMLantano.this.gcmUserId.trim().equals("");
                // noUserId is checked only here, so a valid cached id with no stored user id still
                // triggers register.
                if (noGcmId || appVersionChanged || expired || noUserId) {
                    String newGcmId = GCMLantano.this.googleCloudMessaging.register(Constants.GCM_SENDER_ID);
                    // If register returns the id that is still cached, the backend call and the
                    // save are both skipped.
                    if (!GCMLantano.this.gcmId.equals(newGcmId)) {
                        // The in-memory user id changes here even if the backend later rejects it.
                        GCMLantano.this.gcmUserId = getRandomNumberString(GCM_USER_ID_LENGTH);
                        // register at Lantano backend
                        URL url = new URL(GCMLantano.this.lantanoServiceURL + "?reg=" + newGcmId + "&app=" + GCMLantano.this.appName + "&user=" + GCMLantano.this.gcmUserId);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        // readLine drops line breaks, so a reply of "1\n" becomes "1" and still
                        // matches.
                        while ((line = rd.readLine()) != null) {
                            sb.append(line);
                        }
                        rd.close();
                        con.disconnect();
                        String reply = sb.toString();
                        // Any reply other than exactly "1" leaves the preferences untouched, so a
                        // later init checks again.
                        if (reply.equals(LANTANO_SERVICE_RESPONSE_OK)) {
                            setRegistrationId(context, GCMLantano.this.gcmUserId, newGcmId);
                        }
                    }
                }
            } catch (Exception e) {}
            return null;
        }

    }

}
