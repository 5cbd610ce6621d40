/*
 * Tests the incoming-call screen by ringing a call through CallRingingServiceTest.ring, taking the
 * full-screen intent from the service's last foreground notification, and starting
 * IncomingCallActivity with that intent. The screen therefore gets exactly the extras that the
 * ringing service put into its notification. The tests check that the caller is shown over the
 * lock screen and that Decline stops the ringing service and opens the decline page in
 * MainActivity. They also check that the screen closes only when its own call id stops ringing,
 * and that it finishes at once when started without a call.
 */
package mr.rimchat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the screen that the ring of [callId] shows full-screen. */
    private IncomingCallActivity ringAndShow(String callId) {
        // The PendingIntent's saved intent is the one the system would deliver. With callerName
        // "amina" and kind "video", the screen should show "amina", "Incoming video call" and the
        // initial "A".
        Intent screen = shadowOf(shadowOf(CallRingingServiceTest.ring(app,
            Map.of("callId", callId, "conversationId", "v1", "callerName", "amina", "kind", "video"))
            .get()).getLastForegroundNotification().fullScreenIntent).getSavedIntent();
        // setup() drives the activity through create, start and resume, so views are populated
        // before any assertion.
        return Robolectric.buildActivity(IncomingCallActivity.class, screen).setup().get();
    }

    private String text(IncomingCallActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCallerOverTheLockScreenAndDeclines() {
        IncomingCallActivity screen = ringAndShow("c1");

        assertTrue(shadowOf(screen).getShowWhenLocked());
        assertEquals("amina", text(screen, R.id.call_name));
        assertEquals("Incoming video call", text(screen, R.id.call_kind));
        // The initial is the caller name's first letter upper-cased: "amina" gives "A".
        assertEquals("A", text(screen, R.id.call_initial));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_initial).getVisibility());
        assertEquals("Decline", text(screen, R.id.call_decline));
        assertEquals("Accept", text(screen, R.id.call_accept));

        screen.findViewById(R.id.call_decline).performClick();
        // getNextStoppedService consumes the record, so it must be the ringing service and not
        // some other stopped service.
        assertEquals(CallRingingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent page = shadowOf(screen).getNextStartedActivity();
        // The expected URL is derived from the screen's own intent, so this holds for whatever
        // decline URL IncomingCall builds for the call.
        assertEquals(IncomingCall.fromIntent(screen.getIntent()).declineUrl(app), page.getStringExtra(MainActivity.EXTRA_URL));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closesWhenItsCallStopsRinging() {
        IncomingCallActivity screen = ringAndShow("c2");

        // Stopping a different call id ("c9") must leave this screen open; idling the main looper
        // runs whatever the stop posted before the check.
        CallRingingService.stop(app, "c9", "cancelled");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        CallRingingService.stop(app, "c2", "cancelled");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutACallItCloses() {
        // With no intent extras there is no call to show, so the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(IncomingCallActivity.class).setup().get().isFinishing());
    }
}
