/*
 * These tests send push intents through the manifest's receiver into GCMIntentService and run the
 * service synchronously. They check that a normal message posts a notification whose title and
 * text are set and whose tap opens UnityPlayerActivity. They check that any other message type
 * posts nothing. Every delivery also asserts that the wake lock was released.
 */
package com.lantano.gcmunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Android delivers the push to the manifest's receiver, which must start the service wakefully. */
    private void deliver(Intent push) {
        // The action is set here so that the manifest's receiver filter matches; idling the looper
        // then runs onReceive.
        this.app.sendBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(this.app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
        // The latest wake lock is the one startWakefulService acquired, so it is still held if the
        // service never completes the wakeful intent.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void pushMessageIsShownAndOpensUnity() {
        this.deliver(new Intent().putExtra("message", "The demon is back"));
        Notification shown = shadowOf(this.notifications).getNotification(Constants.NOTIFICATION_GCM_ID);
        assertEquals("The Exorcist", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("The demon is back", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void otherMessageTypesPostNothing() {
        // The "message_type" extra takes precedence over "message". Here getMessageType returns
        // "deleted_messages", not "gcm", so the service posts nothing.
        this.deliver(new Intent().putExtra("message_type", "deleted_messages").putExtra("message", "x"));
        assertEquals(0, shadowOf(this.notifications).size());
    }
}
