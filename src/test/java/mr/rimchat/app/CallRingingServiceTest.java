/*
 * Tests the ring service through a helper that calls `ring` and then runs the recorded start
 * intent on a built service. It checks the foreground notification's channel, texts, flags,
 * picture, full-screen intent and the order of its actions. It also checks that only a stop for
 * the ringing call id stops the service, and that destroying the service clears every
 * notification. A last test checks the calls channel's importance, name and ringtone.
 * `CallActionsTest` reuses the helper.
 */
package mr.rimchat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CallRingingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** Rings [data]'s call as a push does, and runs the service that the system would start. */
    static ServiceController<CallRingingService> ring(Application app, Map<String, String> data) {
        // The result of `fromData` is passed on without a check, so `data` must hold both a callId
        // and a conversationId.
        CallRingingService.ring(app, IncomingCall.fromData(data));
        Intent started = shadowOf(app).getNextStartedService();
        // `startCommand(0, 1)` passes flags 0 and start id 1 to `onStartCommand`.
        return Robolectric.buildService(CallRingingService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void ringHoldsTheCallNotificationUntilThatCallStops() {
        ServiceController<CallRingingService> service = ring(app,
            Map.of("callId", "c1", "conversationId", "v1", "callerName", "amina", "kind", "video"));
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();

        assertEquals("calls", notification.getChannelId());
        assertEquals(R.drawable.ic_stat_call, notification.getSmallIcon().getResId());
        // The title keeps the lower-case name as given, because `displayName` only trims it.
        assertEquals("amina", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Incoming video call", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.CATEGORY_CALL, notification.category);
        assertTrue((notification.flags & Notification.FLAG_INSISTENT) != 0);
        // A large icon is present even though the call has no avatar URL: the drawn initial fills
        // it.
        assertNotNull(notification.getLargeIcon());
        Intent screen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("c1", IncomingCall.fromIntent(screen).callId);
        // Decline comes first and accept second. `CallActionsTest` picks its button by these
        // indices.
        assertEquals("Decline", notification.actions[0].title.toString());
        assertEquals("Accept", notification.actions[1].title.toString());
        // Accept and decline must be different PendingIntents. Otherwise the shared request code
        // and `FLAG_UPDATE_CURRENT` would make both buttons do the same thing.
        assertNotEquals(notification.actions[0].actionIntent, notification.actions[1].actionIntent);
        Intent accept = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals(CallActions.ACCEPT, accept.getStringExtra(CallActionActivity.EXTRA_ACTION));
        assertEquals("c1", IncomingCall.fromIntent(accept).callId);

        CallRingingService.stop(app, "c2", "cancelled");
        // A stop for c2 while c1 rings does not stop the service.
        assertNull(shadowOf(app).getNextStoppedService());
        CallRingingService.stop(app, "c1", "cancelled");
        assertNotNull(shadowOf(app).getNextStoppedService());
        // `destroy` runs `onDestroy`, which removes the foreground notification, so no
        // notification is left.
        service.destroy();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void anUnnamedAudioCallShowsTheUnknownCaller() {
        // With no name and no kind given, the notification falls back to the unknown-caller text
        // and an audio call.
        ServiceController<CallRingingService> service = ring(app, Map.of("callId", "c3", "conversationId", "v1"));
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Stopping before the assertions clears the static `ringing` field even if an assertion
        // fails.
        CallRingingService.stop(app, "c3", "test");

        assertEquals("Unknown caller", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Incoming audio call", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void theCallsChannelRingsWithTheRingtone() {
        CallRingingService.ensureChannel(app);
        NotificationChannel channel = notifications.getNotificationChannel("calls");

        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // "Calls" is the English text of the `call_channel_name` string resource.
        assertEquals("Calls", channel.getName().toString());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), channel.getSound());
    }
}
