/*
 * Drives `CallActionActivity` the way the notification's buttons do. Each test rings the call
 * through `CallRingingServiceTest.ring`, takes the saved intent of the chosen action's
 * PendingIntent and builds the activity from it. Robolectric's `KeyguardManager` shadow switches
 * the lock on and off. The tests check that accept waits for an unlock while decline does not.
 * They also check that success stops the ring service and opens the call page, and that a
 * cancelled unlock leaves the call ringing.
 */
package mr.rimchat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class CallActionsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The space in "c 1" and the ampersand in "v&1" test URL encoding. They come out as c%201 and
     * v%261.
     */
    private final IncomingCall call = IncomingCall.fromData(Map.of("callId", "c 1", "conversationId", "v&1"));

    /** Rings the call and presses the notification's button for [action]. */
    private CallActionActivity press(String action) {
        Notification ring = shadowOf(CallRingingServiceTest.ring(app, Map.of("callId", "c 1", "conversationId", "v&1"))
            .get()).getLastForegroundNotification();
        // Decline is action 0 and accept is action 1, matching the order of `addAction` in the
        // ring service.
        PendingIntent button = ring.actions[CallActions.ACCEPT.equals(action) ? 1 : 0].actionIntent;
        return Robolectric.buildActivity(CallActionActivity.class, shadowOf(button).getSavedIntent()).setup().get();
    }

    private void lock(boolean locked) {
        // Sets the locked state that the action code reads through `KeyguardManager`.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(locked);
    }

    @Test
    public void acceptStopsTheRingAndMainActivityOpensTheCallPage() {
        CallActionActivity button = press(CallActions.ACCEPT);

        assertEquals(CallRingingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(button.isFinishing());
        Intent open = shadowOf(button).getNextStartedActivity();
        ActivityController<MainActivity> main = Host.start(open);
        main.pause();
        // The test expects the Capacitor site address with /call appended and the query in this
        // order: conversationId, callId, then action.
        assertEquals("http://localhost:8100/call?conversationId=v%261&callId=c%201&action=accept",
            shadowOf(main.get().getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void declineOpensTheDeclinePageWithoutAnUnlock() {
        lock(true);
        CallActionActivity button = press(CallActions.DECLINE);

        assertEquals(CallRingingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(call.declineUrl(app), shadowOf(button).getNextStartedActivity().getStringExtra(MainActivity.EXTRA_URL));
        assertTrue(button.isFinishing());
    }

    @Test
    public void acceptWhenLockedWaitsForTheUnlock() {
        lock(true);
        CallActionActivity button = press(CallActions.ACCEPT);
        // While the phone is locked, accept starts nothing and keeps the activity open, waiting
        // for the unlock request.
        assertNull(shadowOf(button).getNextStartedActivity());
        assertFalse(button.isFinishing());

        // Unlocking lets the pending request succeed, and only then is the ring stopped and
        // MainActivity started.
        lock(false);
        assertEquals(CallRingingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(call.acceptUrl(app), shadowOf(button).getNextStartedActivity().getStringExtra(MainActivity.EXTRA_URL));
        assertTrue(button.isFinishing());
    }

    @Test
    public void aCancelledUnlockLeavesTheCallRinging() {
        lock(true);
        CallActionActivity button = press(CallActions.ACCEPT);
        // Locking again while the request is pending makes the unlock request fail. The activity
        // finishes but leaves the service running.
        lock(true);

        assertNull(shadowOf(app).getNextStoppedService());
        assertNull(shadowOf(button).getNextStartedActivity());
        assertTrue(button.isFinishing());
        // `ringing` is static, so the call still ringing is stopped here to keep it from leaking
        // into later tests.
        CallRingingService.stop(app, "c 1", "test");
    }
}
