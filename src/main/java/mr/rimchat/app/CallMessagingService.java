package mr.rimchat.app;

import android.util.Log;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

/**
 * Routes the data-only call pushes.
 *
 * Every other FCM message goes to Capacitor's MessagingService unchanged. A call message is
 * handled here instead: while the app is visible it is handed to the open page, otherwise it
 * rings through the incoming-call notification.
 */
public class CallMessagingService extends MessagingService {

    private static final String TAG = "CallMessaging";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Every message whose type is not "call" goes to the parent unchanged, including messages
        // with no type.
        if (!"call".equals(data.get("type"))) {
            super.onMessageReceived(remoteMessage);
            return;
        }

        IncomingCall call = IncomingCall.fromData(data);
        String action = data.get("action");
        // A call message that fromData rejects, or that has no action, is dropped without ringing
        // or stopping anything.
        if (call == null || action == null) {
            Log.w(TAG, "call message without callId/conversationId/action ignored");
            return;
        }

        switch (action) {
            case "ring":
                if (MainActivity.isVisible()) {
                    // Foreground: the page shows the call itself, so no notification rings.
                    if (MainActivity.deliverToPage(incomingCallEvent(call))) {
                        Log.i(TAG, "ring " + call.callId + " handed to the page");
                        return;
                    }
                }
                // Background or unconfirmed delivery: the notification rings.
                CallRingingService.ring(this, call);
                break;

            case "cancel":
                // Cancel stops the ring by callId whether or not the app is visible.
                CallRingingService.stop(this, call.callId, "cancelled");
                break;

            default:
                // Log only, don't throw (no crash over a push).
                Log.w(TAG, "unknown call action " + action);
                break;
        }
    }

    /** Script that dispatches the incoming-call event to the page. */
    private static String incomingCallEvent(IncomingCall call) {
        // JSONObject.quote escapes the callId into a quoted string literal, so quotes or
        // backslashes in it stay inside the string.
        return "window.dispatchEvent(new CustomEvent('rim:incoming-call',{detail:{callId:"
            + JSONObject.quote(call.callId) + "}}))";
    }
}
