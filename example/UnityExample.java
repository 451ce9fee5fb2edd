// Start example: plays Unity's part, and no more, against the stand-in server in stubs/, with
// Robolectric playing Android. It is not part of the test run; the README says how to start it.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lantano.gcmunityplugin.Constants;
import com.lantano.gcmunityplugin.GCMIntentService;
import com.lantano.gcmunityplugin.GCMLantano;
import com.lantano.sdkincentmobusi.LantanoUnityIncentBridge;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs one scripted session of the plugin and prints what the Unity side would see, for a person
 * to read. It builds the activity, points the incent URL at the local port, registers with
 * GCMLantano, fetches an offer and the token count through the bridge, and opens the offer if one
 * arrived. Finally it delivers one push message and prints the notification that results.
 * Background requests are held on a paused executor, and answered() must run after each step
 * before that step's result can be read.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * Requests queue here instead of running at once, so each step's HTTP work happens only when
     * answered() drains it.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Index of the first Unity log entry not yet printed. It is kept across calls so that each
     * message is printed once.
     */
    private int messagesShown = 0;

    @Test
    public void play() {
        // Each value can be overridden with -D system properties. The port must be the one the
        // server listens on, because it builds both the register and the incent URLs.
        String port = System.getProperty("port", "8080");
        String appName = System.getProperty("app", "theexorcism");
        String token = System.getProperty("token", "player-1");
        String mkt = System.getProperty("mkt", "es");
        String push = System.getProperty("push", "The demon is back");
        // This has to happen before any request is started; otherwise the tasks would not land on
        // the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(this.background);
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The app's manifest names the incent service; here it is the stand-in on the given port.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("lantano_incent_url", "http://127.0.0.1:" + port + "/incent");

        // The constructor only starts registration; the stored preferences are filled in after
        // answered() runs the request and its callback.
        new GCMLantano(activity, appName, "http://127.0.0.1:" + port + "/register");
        this.answered();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        System.out.println("registration kept by the server: reg=" + preferences.getString("gcm_id", "(none)")
                + " app=" + appName + " user=" + preferences.getString("gcm_user_id", "(none)"));

        LantanoUnityIncentBridge.GetOfferIncent(activity, token, mkt);
        // The last Unity message, for example "SDKIncentLantano OFFER_RECEIVED url#img#title", or
        // "" when nothing was logged.
        String offer = this.answered();
        LantanoUnityIncentBridge.GetTokenIncent(activity, token, mkt);
        this.answered();
        if (offer.contains(" OFFER_RECEIVED ")) {
            LantanoUnityIncentBridge.OpenOffer(activity, offer.split(" ", 3)[2].split("#")[0]);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            System.out.println("OpenOffer started " + opened.getAction() + " " + opened.getDataString());
        }

        // Android delivers one push message to the manifest's receiver, which starts the service.
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", push));
        // The broadcast is dispatched on the main looper, so idling it lets the receiver run and
        // record the service start.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records started services, so the service is built from the recorded
        // intent and its intent handling is run here synchronously.
        Robolectric.buildIntentService(GCMIntentService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().handleIntent();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(Constants.NOTIFICATION_GCM_ID);
        System.out.println("notification shown: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                + ": " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Lets the background requests and their callbacks run, prints what Unity got and gives the last. */
    private String answered() {
        // The background tasks run first so their responses post callbacks to the main looper.
        // Idling the looper then runs those callbacks, which send the messages to Unity.
        this.background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // ShadowLog keeps every entry for the tag, including ones already printed; messagesShown
        // skips those.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (; this.messagesShown < logs.size(); this.messagesShown++) {
            System.out.println("Unity got: " + logs.get(this.messagesShown).msg);
        }
        // This gives an empty string rather than null, so the caller's contains check works even
        // when nothing arrived.
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }
}
