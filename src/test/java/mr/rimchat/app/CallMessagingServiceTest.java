/*
 * Feeds data pushes to the Firebase messaging service that the manifest registers for
 * MESSAGING_EVENT. It checks four things: a ring push starts the ring service and a matching
 * cancel stops it; with the app on screen, a ring becomes a JavaScript event instead; pushes that
 * are incomplete or have an unknown action are dropped; and pushes that are not call pushes reach
 * the push notifications plugin.
 */
package mr.rimchat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class CallMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The app's Firebase messaging service, as the manifest declares it, handed a push. */
    private void receive(String... data) {
        // The service is found through the package manager, so a manifest that maps the event to
        // another service fails the assertion.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        assertEquals(CallMessagingService.class.getName(), name);
        RemoteMessage.Builder push = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // Arguments are read as key and value pairs. An odd count would throw
        // `ArrayIndexOutOfBoundsException` on the last key.
        for (int i = 0; i < data.length; i += 2) push.addData(data[i], data[i + 1]);
        Robolectric.setupService(CallMessagingService.class).onMessageReceived(push.build());
    }

    @Test
    public void ringPushRingsAndItsCancelStopsIt() {
        receive("type", "call", "action", "ring", "callId", "c1", "conversationId", "v1", "callerName", "Amina");
        ServiceController<CallRingingService> ring =
            Robolectric.buildService(CallRingingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Notification notification = shadowOf(ring.get()).getLastForegroundNotification();
        assertEquals("Amina", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // A cancel for c2 must leave c1 ringing, so no stop is recorded.
        receive("type", "call", "action", "cancel", "callId", "c2", "conversationId", "v1");
        assertNull(shadowOf(app).getNextStoppedService());
        receive("type", "call", "action", "cancel", "callId", "c1", "conversationId", "v1");
        assertEquals(CallRingingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void ringWhileTheAppIsOnScreenGoesToThePage() {
        ActivityController<MainActivity> main = Host.start(null);
        // The apostrophe in the call id checks escaping: the id appears inside double quotes in
        // the dispatched script.
        receive("type", "call", "action", "ring", "callId", "c'1", "conversationId", "v1");
        // Idling runs the work that was posted to the main thread before the script is read.
        shadowOf(Looper.getMainLooper()).idle();
        main.pause();

        assertEquals("window.dispatchEvent(new CustomEvent('rim:incoming-call',{detail:{callId:\"c'1\"}}))",
            shadowOf(main.get().getBridge().getWebView()).getLastEvaluatedJavascript());
        // With the page on screen, the ring service is never started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void incompleteOrUnknownCallPushesAreDropped() {
        // The four pushes lack, in turn, the call id, the conversation id, the action, and a known
        // action.
        receive("type", "call", "action", "ring", "conversationId", "v1");
        receive("type", "call", "action", "ring", "callId", "c1");
        receive("type", "call", "callId", "c1", "conversationId", "v1");
        receive("type", "call", "action", "hold", "callId", "c1", "conversationId", "v1");

        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void otherPushesGoToThePushNotificationsPlugin() {
        PushNotificationsPlugin.staticBridge = null;
        // A push typed "message" goes to the plugin even though it carries call fields and a ring
        // action.
        receive("type", "message", "callId", "c1", "conversationId", "v1", "action", "ring");
        assertEquals("message", PushNotificationsPlugin.lastMessage.getData().get("type"));
        // A push with no type at all is also passed to the plugin.
        receive("text", "hello");
        assertEquals("hello", PushNotificationsPlugin.lastMessage.getData().get("text"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
