/*
 * These tests check the plugin end to end against LantanoServer on port 8765. The server is
 * started once for the class. Each test builds a fresh activity, with AsyncTasks queued on a
 * paused executor that answered() drains. The tests cover how registration is stored and when it
 * expires, the error messages for bad arguments, the offer and token messages sent to Unity, the
 * listener's failure callbacks, and OpenOffer's view intent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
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
import com.lantano.gcmunityplugin.GCMLantano;
import com.lantano.sdkincentmobusi.LantanoUnityIncentBridge;
import com.lantano.sdkincentmobusi.SDKIncentLantano;
import com.lantano.sdkincentmobusi.SDKIncentLantanoListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Registration, offers, tokens and OpenOffer against the stand-in server on the manifest's incent port. */
@RunWith(RobolectricTestRunner.class)
public class LantanoServicesTest {
    /**
     * The port must match the one passed to LantanoServer in startServer.
     */
    private static final String REGISTER_URL = "http://127.0.0.1:8765/register";
    /**
     * This is what the bridge sends for market "es" as url#img#title, so it must agree with the
     * server's row for that market.
     */
    private static final String OFFER = "https://example.com/offers/es#https://example.com/offers/es.png#Oferta de bienvenida";
    private final PausedExecutorService background = new PausedExecutorService();
    private Activity activity;
    private SharedPreferences preferences;

    @BeforeClass
    public static void startServer() throws Exception {
        // main returns once the HttpServer is started and serving on its own threads. Its counters
        // and registrations persist across every test in this class.
        LantanoServer.main(new String[] {"8765"});
    }

    @Before
    public void setUp() {
        // This runs before the activity is built, so every request made in a test waits for
        // answered().
        ShadowPausedAsyncTask.overrideExecutor(this.background);
        this.activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
    }

    /** Lets the background requests and their callbacks run; gives the last message Unity got. */
    private String answered() {
        this.background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        // Returns null when nothing has been logged yet, unlike the example's "".
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void registrationIsReportedAndKeptForSevenDays() {
        NotificationManager notifications = (NotificationManager) this.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted beforehand so the later size check shows that creating
        // GCMLantano cleared it.
        notifications.notify(Constants.NOTIFICATION_GCM_ID, new Notification());
        new GCMLantano(this.activity, "exorcism", REGISTER_URL);
        this.answered();
        assertEquals(0, shadowOf(notifications).size());
        String user = this.preferences.getString("gcm_user_id", "");
        long expiry = this.preferences.getLong("gcm_expiration_time", 0);
        assertTrue(user.matches("[0-9]{9}"));
        assertTrue(this.preferences.getString("gcm_id", "").length() > 0);
        assertEquals(1, this.preferences.getInt("gcm_app_version", 0));
        // Checking for more than six days, not exactly seven, leaves room for the time the test
        // itself takes.
        assertTrue(expiry > System.currentTimeMillis() + 6L * 24 * 60 * 60 * 1000);

        // Within the seven days nothing is reported, so no new user ID is made.
        new GCMLantano(this.activity).init("exorcism", REGISTER_URL);
        this.answered();
        assertEquals(user, this.preferences.getString("gcm_user_id", ""));
        // An unchanged expiry shows that no second registration was reported within the window.
        assertEquals(expiry, this.preferences.getLong("gcm_expiration_time", 0));

        // Moving the expiry into the past makes the next construction report again and store a new
        // user ID.
        this.preferences.edit().putLong("gcm_expiration_time", System.currentTimeMillis() - 1).commit();
        new GCMLantano(this.activity, "exorcism", REGISTER_URL);
        this.answered();
        assertNotEquals(user, this.preferences.getString("gcm_user_id", ""));
    }

    @Test
    public void registrationErrorPaths() {
        // A blank " " is rejected like an empty name, so the check is about blank text, not only
        // null or "".
        assertEquals("You must specify an appName",
                assertThrows(RuntimeException.class, () -> new GCMLantano(this.activity, " ", REGISTER_URL)).getMessage());
        assertEquals("You must specify a lantanoServiceURL",
                assertThrows(RuntimeException.class, () -> new GCMLantano(this.activity, "exorcism", " ")).getMessage());
        assertEquals("The specified lantanoServiceURL is not valid",
                assertThrows(RuntimeException.class, () -> new GCMLantano(this.activity, "exorcism", "exorcism")).getMessage());
        // Any answer but "1" keeps nothing.
        new GCMLantano(this.activity, "exorcism", "http://127.0.0.1:8765/incent");
        this.answered();
        assertEquals("", this.preferences.getString("gcm_id", ""));
    }

    @Test
    public void offerReachesUnity() {
        LantanoUnityIncentBridge.GetOfferIncent(this.activity, "player-1", "es");
        assertEquals("SDKIncentLantano OFFER_RECEIVED " + OFFER, this.answered());
    }

    @Test
    public void tokensReachUnity() {
        LantanoUnityIncentBridge.GetOfferIncent(this.activity, "player-1", "es");
        this.answered();
        LantanoUnityIncentBridge.GetTokenIncent(this.activity, "player-1", "es");
        // The count is whatever the server has served this token so far. Earlier tests share the
        // server and add to it, so any positive number is accepted; the GET at 309 makes it at
        // least 1.
        assertTrue(this.answered().matches("SDKIncentLantano TOKEN_RECEIVED [1-9][0-9]*"));
    }

    @Test
    public void unknownMarketUnservedTokenAndNoAnswerFail() {
        final List<String> calls = new ArrayList<>();
        // Market "xx" is not in the offers file, and the token "never-served" is used in no GET,
        // so both requests get KO.
        SDKIncentLantano incent = new SDKIncentLantano(this.activity, "never-served", "xx");
        incent.sdkIncentLantanoListener = new SDKIncentLantanoListener() {
            public void onOfferReceived(String url, String image, String title) { calls.add("offer"); }
            public void onOfferFailed() { calls.add("offer failed"); }
            public void onTokenReceived(String tokenInfo) { calls.add("tokens"); }
            public void onTokenFailed() { calls.add("tokens failed"); }
        };
        // The failed GET does not count an offer, so the POST that follows still finds nothing
        // served for this token.
        incent.getIncentOffer();
        this.answered();
        incent.getIncentToken();
        this.answered();
        // Nothing listens on port 1, so the request throws and comes back null, which also ends in
        // onOfferFailed.
        shadowOf(this.activity.getPackageManager()).getInternalMutablePackageInfo(this.activity.getPackageName())
                .applicationInfo.metaData.putString("lantano_incent_url", "http://127.0.0.1:1/incent");
        incent.getIncentOffer();
        this.answered();
        // Both the order and the number of callbacks are checked: one failure per request, and no
        // success.
        assertEquals(Arrays.asList("offer failed", "tokens failed", "offer failed"), calls);
    }

    @Test
    public void openOfferViewsTheURL() {
        LantanoUnityIncentBridge.OpenOffer(this.activity, "https://example.com/offers/es");
        // Robolectric records the started activity instead of launching a browser, so no network
        // is involved.
        Intent started = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/offers/es", started.getDataString());
    }
}
