/*
 * Rings one incoming call as a foreground service. `ring` starts the service with the call in the
 * intent's extras. `onStartCommand` reads the call back, records it in the static `ringing` field
 * and shows the notification at once with a cached or initial-letter picture. A later network
 * picture may replace that picture. `stop` compares the id it gets with `ringing`, clears the
 * field, stops the service and sends `ACTION_RING_STOPPED` to the app's own receivers. `onDestroy`
 * removes the notification. The `ringing` field is shared by `stop`, the picture callback and any
 * new ring.
 */
package mr.rimchat.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Rings an incoming call: while it rings, the service holds in the foreground one notification on
 * the 'calls' channel, with the caller, Accept and Decline buttons and the full-screen incoming-call
 * screen. The sound repeats until the ring is stopped for that call.
 */
public class CallRingingService extends Service {

    /**
     * `ensureChannel` returns early when a channel with this id already exists, so changes to the
     * settings below never reach a channel that was created earlier.
     */
    static final String CHANNEL_ID = "calls";
    /** Broadcast inside the app when a call's ring stops; the extra {@link #EXTRA_CALL_ID} names it. */
    static final String ACTION_RING_STOPPED = "mr.rimchat.app.action.RING_STOPPED";
    /**
     * The value "callId" is also the extra key that `IncomingCall` uses for the call id.
     */
    static final String EXTRA_CALL_ID = "callId";

    private static final String TAG = "CallRinging";
    /**
     * `startForeground` and the late picture's `notify` both use this id, so the picture replaces
     * the shown notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1001;

    /** The call that rings now, or null. */
    private static volatile IncomingCall ringing;

    /** Creates the 'calls' channel: high importance, with the phone's ringtone. */
    static void ensureChannel(Context context) {
        // Notification channels exist only from Android 8.0 (API 26), so on older versions nothing
        // is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
            context.getString(R.string.call_channel_name), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(context.getString(R.string.call_channel_description));
        // The ringtone usage lets the sound follow the phone's ringer settings rather than the
        // notification sound settings.
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        nm.createNotificationChannel(channel);
    }

    /**
     * `call` must not be null, because `putInto` is called on it. The system expects a service
     * started this way to call `startForeground` soon, and `onStartCommand` does so for any intent
     * that holds a call.
     */
    static void ring(Context context, IncomingCall call) {
        Intent intent = new Intent(context, CallRingingService.class);
        call.putInto(intent);
        ContextCompat.startForegroundService(context, intent);
    }

    /** Ends the ring of [callId] if that call rings; [reason] goes to the log. */
    static void stop(Context context, String callId, String reason) {
        // The volatile field is read once, so the null check and the id comparison see the same
        // call.
        IncomingCall current = ringing;
        // A stop for another call, or when nothing rings, only logs. For example, while call c1
        // rings, a stop for c2 leaves c1 ringing.
        if (current == null || !current.callId.equals(callId)) {
            Log.i(TAG, "stop " + callId + " (" + reason + "): not ringing");
            return;
        }
        Log.i(TAG, "stop " + callId + " (" + reason + ")");
        // Clearing the field first makes the pending picture callback fail its `ringing == call`
        // check, so it cannot post the notification again after the stop.
        ringing = null;
        // Stopping the service leads to `onDestroy`, which takes the notification down.
        context.stopService(new Intent(context, CallRingingService.class));
        // Limiting the broadcast to this package lets only the app's own receivers hear it.
        // `IncomingCallActivity` closes when the id matches its call.
        context.sendBroadcast(new Intent(ACTION_RING_STOPPED)
            .setPackage(context.getPackageName())
            .putExtra(EXTRA_CALL_ID, callId));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the intent is null or lacks either id, the service stops without showing anything.
        IncomingCall call = IncomingCall.fromIntent(intent);
        if (call == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A new ring replaces the current one. The field then points to the newest call, and the
        // shared notification id makes the new notification replace the old one.
        ringing = call;
        ensureChannel(this);
        // One pixel size serves both the drawn initial and the loaded picture.
        int size = getResources().getDimensionPixelSize(R.dimen.call_notification_avatar);
        Bitmap avatar = Avatars.cached(call.callerAvatar);
        if (avatar == null) {
            avatar = Avatars.initial(call.initial(this), size,
                ContextCompat.getColor(this, R.color.call_avatar_bg), 0);
            Avatars.load(call.callerAvatar, size, bitmap -> {
                // The picture comes later: it replaces the initial while this call still rings.
                NotificationManager nm = getSystemService(NotificationManager.class);
                // The check compares by identity, and `fromIntent` builds a new object on every
                // start. So a later ring, even one with the same call id, makes this callback do
                // nothing.
                if (bitmap != null && ringing == call && nm != null) {
                    nm.notify(NOTIFICATION_ID, notification(call, bitmap));
                }
            });
        }
        startForeground(NOTIFICATION_ID, notification(call, avatar));
        return START_NOT_STICKY;
    }

    private Notification notification(IncomingCall call, Bitmap avatar) {
        // All three PendingIntents use request code 0, so they are told apart only by how their
        // intents compare, and extras do not count in that comparison. `FLAG_UPDATE_CURRENT` then
        // rewrites the extras of a matching PendingIntent, so the current call's data replaces the
        // previous ring's.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent screen = PendingIntent.getActivity(this, 0,
            IncomingCallActivity.intentFor(this, call), flags);
        PendingIntent decline = PendingIntent.getActivity(this, 0,
            CallActionActivity.intentFor(this, call, CallActions.DECLINE), flags);
        PendingIntent accept = PendingIntent.getActivity(this, 0,
            CallActionActivity.intentFor(this, call, CallActions.ACCEPT), flags);
        // With `setOnlyAlertOnce`, the second `notify` that brings the picture does not start the
        // ring sound again. With `setOngoing`, the user cannot swipe the notification away.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_call)
            .setContentTitle(call.displayName(this))
            .setContentText(getString(call.isVideo() ? R.string.call_incoming_video : R.string.call_incoming_audio))
            .setLargeIcon(avatar)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(screen)
            .setFullScreenIntent(screen, true)
            .addAction(R.drawable.ic_call_decline, getString(R.string.call_decline), decline)
            .addAction(R.drawable.ic_call_accept, getString(R.string.call_accept), accept)
            .build();
        // The ringtone repeats until the notification goes.
        notification.flags |= Notification.FLAG_INSISTENT;
        return notification;
    }

    @Override
    public void onDestroy() {
        // `STOP_FOREGROUND_REMOVE` takes the notification away together with the foreground state,
        // which ends the insistent sound.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it runs only through start and stop.
        return null;
    }
}
