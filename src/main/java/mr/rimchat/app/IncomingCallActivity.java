/*
 * Shows the full-screen incoming-call screen that the ring notification opens, reading the call
 * from the intent's extras. It shows the name, the kind of call and an initial. A loaded picture
 * replaces the initial if one arrives while the screen is still open. Both buttons hand off to
 * `CallActions.perform` and close the screen on success. A receiver registered after the call has
 * been read closes the screen when that call's ring stops, and `onDestroy` unregisters it under
 * the same condition.
 */
package mr.rimchat.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * The full-screen screen of a ringing call, over the lock screen: the caller, the kind of call and
 * Accept and Decline buttons. It closes when the call's ring stops.
 */
public class IncomingCallActivity extends Activity {

    /**
     * This stays null until `onCreate` reads the call, and the receiver reads it.
     */
    private IncomingCall call;

    private final BroadcastReceiver ringStopped = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other call ids are ignored, so a new call ringing does not close this
            // screen.
            if (call.callId.equals(intent.getStringExtra(CallRingingService.EXTRA_CALL_ID))) {
                finish();
            }
        }
    };

    /** The ring's full-screen intent. */
    static Intent intentFor(Context context, IncomingCall call) {
        Intent intent = new Intent(context, IncomingCallActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        call.putInto(intent);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before the call is checked, even on the path that finishes at once.
        CallActions.showOverLockScreen(this);
        call = IncomingCall.fromIntent(getIntent());
        if (call == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_incoming_call);
        ((TextView) findViewById(R.id.call_name)).setText(call.displayName(this));
        ((TextView) findViewById(R.id.call_kind)).setText(
            call.isVideo() ? R.string.call_incoming_video : R.string.call_incoming_audio);
        TextView initial = findViewById(R.id.call_initial);
        initial.setText(call.initial(this));
        ImageView avatar = findViewById(R.id.call_avatar);
        Avatars.load(call.callerAvatar, getResources().getDimensionPixelSize(R.dimen.call_avatar), bitmap -> {
            // The picture can arrive after the screen has closed, so a destroyed activity's views
            // are left alone.
            if (bitmap != null && !isDestroyed()) {
                avatar.setImageBitmap(bitmap);
                initial.setVisibility(View.GONE);
            }
        });

        // As the notification's buttons; a cancelled unlock leaves the call ringing and this screen up.
        findViewById(R.id.call_accept).setOnClickListener(
            v -> CallActions.perform(this, call, CallActions.ACCEPT, this::finish, () -> {}));
        findViewById(R.id.call_decline).setOnClickListener(
            v -> CallActions.perform(this, call, CallActions.DECLINE, this::finish, () -> {}));

        // The receiver is not exported, so it takes only broadcasts sent from inside the app,
        // matching the package-limited sender in `stop`.
        ContextCompat.registerReceiver(this, ringStopped,
            new IntentFilter(CallRingingService.ACTION_RING_STOPPED), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        // The receiver was registered only when a call was read. Unregistering a receiver that was
        // never registered throws `IllegalArgumentException`.
        if (call != null) {
            unregisterReceiver(ringStopped);
        }
        super.onDestroy();
    }
}
