package mr.rimchat.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Reports the things that decide whether a call notification can take over the screen and ring:
 * full-screen intent, notifications, and the 'calls' channel's importance.
 *
 * Requesting opens the matching Settings screen (there is no runtime dialog for these) and
 * reports whether one was opened, together with the status read before.
 */
@CapacitorPlugin(name = "CallPermissions")
public class CallPermissionsPlugin extends Plugin {

    @Override
    public void load() {
        // The channel is created at load so its importance can be read before any call rings.
        CallRingingService.ensureChannel(getContext());
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(status());
    }

    @PluginMethod
    public void request(PluginCall call) {
        // The reply carries the status read before any settings screen opens, not the state after
        // the user returns.
        JSObject before = status();
        Context context = getContext();
        boolean opened = false;
        try {
            // One settings screen per request: full-screen intent first, then notifications.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    && !canUseFullScreenIntent()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                    .setData(Uri.parse("package:" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
                opened = true;
            } else if (!"granted".equals(before.getString("notifications"))
                    || !"granted".equals(before.getString("callsChannel"))) {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
                opened = true;
            }
        } catch (ActivityNotFoundException ignored) {
            // no settings screen to open; report whatever still stands
        }
        // "opened" stays false when nothing was missing or no matching settings screen exists.
        before.put("opened", opened);
        call.resolve(before);
    }

    private JSObject status() {
        Context context = getContext();
        CallRingingService.ensureChannel(context);

        JSObject result = new JSObject();
        result.put("fullScreenIntent", canUseFullScreenIntent() ? "granted" : "denied");
        boolean notificationsOn = NotificationManagerCompat.from(context).areNotificationsEnabled();
        result.put("notifications", notificationsOn ? "granted" : "denied");
        // The channel reads as denied whenever notifications are off, even if its own importance
        // is fine.
        result.put("callsChannel", notificationsOn && callsChannelOn(context) ? "granted" : "denied");
        return result;
    }

    private boolean canUseFullScreenIntent() {
        // Before API 34 there is no separate permission, so the full-screen intent always reads as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        NotificationManager nm = getContext().getSystemService(NotificationManager.class);
        // A missing NotificationManager also reads as granted.
        return nm == null || nm.canUseFullScreenIntent();
    }

    private static boolean callsChannelOn(Context context) {
        // Before API 26 there are no channels, so the check reads as on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return true;
        NotificationChannel channel = nm.getNotificationChannel(CallRingingService.CHANNEL_ID);
        // No channel yet reads as on.
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }
}
