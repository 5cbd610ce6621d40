package mr.rimchat.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

/**
 * How an action on an incoming-call surface is carried out.
 *
 * Two cases:
 *  - decline: stop the ring and open the decline page right away, without asking for an unlock;
 *  - accept: if the keyguard is locked, ask it to dismiss first, then stop the ring and open the
 *    accept page.
 */
final class CallActions {

    static final String ACCEPT = "accept";
    static final String DECLINE = "decline";

    private CallActions() {}

    /**
     * Runs [action] on [call] from [activity].
     *
     * [onDone] runs once the action was carried out. [cancelled] runs when the unlock prompt
     * was cancelled, so nothing happened.
     */
    static void perform(Activity activity, IncomingCall call, String action,
                        Runnable onDone, Runnable cancelled) {
        if (DECLINE.equals(action)) {
            // Decline never checks the keyguard, so it stops the ring and opens the page while the
            // device is still locked.
            CallRingingService.stop(activity, call.callId, "declined");
            open(activity, call.declineUrl(activity));
            onDone.run();
            return;
        }

        // Accepting stops the ring and opens the call; after an unlock error it goes ahead too.
        Runnable go = () -> {
            CallRingingService.stop(activity, call.callId, "accepted");
            open(activity, call.acceptUrl(activity));
            onDone.run();
        };

        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // requestDismissKeyguard exists only from API 26. Below that, or with no keyguard service
        // or no lock, accept goes ahead at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || keyguard == null
            || !keyguard.isKeyguardLocked()) {
            go.run();
            return;
        }
        keyguard.requestDismissKeyguard(activity, new KeyguardManager.KeyguardDismissCallback() {
            @Override
            public void onDismissSucceeded() {
                go.run();
            }

            @Override
            public void onDismissError() {
                // An unlock error is treated like success, and the call is still accepted.
                go.run();
            }

            @Override
            public void onDismissCancelled() {
                // On cancel the ring is not stopped and no page opens, so the call keeps ringing.
                cancelled.run();
            }
        });
    }

    private static void open(Context context, String url) {
        context.startActivity(MainActivity.openIntent(context, url));
    }

    /** Lets this transient activity stand over the lock screen; the keyguard still owns the unlock. */
    static void showOverLockScreen(Activity activity) {
        // setShowWhenLocked and setTurnScreenOn exist from API 27. Older versions use the window
        // flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
        } else {
            //legacy-equivalent of setShowWhenLocked + setTurnScreenOn
            activity.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
            );
        }
    }
}
