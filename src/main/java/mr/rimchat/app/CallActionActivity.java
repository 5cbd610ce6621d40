package mr.rimchat.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Handles a button on the incoming-call notification, shown over the lock screen. Reads the
 * call and the chosen action from the intent, then hands the decision to {@link CallActions}.
 */
public class CallActionActivity extends Activity {

    static final String EXTRA_ACTION = "callAction";

    /** Builds the intent for one button/tap on the ringing notification. */
    static Intent intentFor(Context context, IncomingCall call, String action) {
        // Setting the action makes intents for different buttons unequal under
        // Intent.filterEquals, even though they target the same activity.
        Intent intent = new Intent(context, CallActionActivity.class)
            .setAction(action)
            .putExtra(EXTRA_ACTION, action)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        call.putInto(intent);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before the checks below, so the window can show over the lock screen even on
        // the paths that just finish.
        CallActions.showOverLockScreen(this);

        IncomingCall call = IncomingCall.fromIntent(getIntent());
        String action = getIntent().getStringExtra(EXTRA_ACTION);
        // A config change (rotation) re-creates this transient activity with the same intent; the
        // action already ran, so don't run it a second time.
        if (call == null || action == null || savedInstanceState != null) {
            finish();
            return;
        }
        // finish serves as both the done and the cancelled callback, so the activity closes either
        // way.
        CallActions.perform(this, call, action, this::finish, this::finish);
    }
}
