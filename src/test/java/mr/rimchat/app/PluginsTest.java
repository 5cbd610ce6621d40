/*
 * Calls the AudioRoute and CallPermissions plugins by name through Host.call, as the page's
 * JavaScript would, and checks their JSON replies and side effects. The side effects are the
 * AudioManager mode and speaker state and the settings screens that the plugins start.
 * FullScreenIntents stands in for the device's full-screen-intent permission through a static
 * flag, and ShadowNotificationManager.setNotificationsEnabled switches app notifications off. The
 * tests show an order in request: a denied full-screen intent opens only its own settings screen.
 * Otherwise a denied notification or calls channel opens the app's notification settings, and with
 * everything granted nothing opens and "opened" is false.
 */
package mr.rimchat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/** The page's plugins, called by name through the bridge as the page's JavaScript calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.class, PluginsTest.FullScreenIntents.class})
public class PluginsTest {

    /** The device's answer to whether the app may use full-screen intents, which Robolectric lacks. */
    @Implements(NotificationManager.class)
    public static class FullScreenIntents extends ShadowNotificationManager {
        /**
         * Static so a test can set it before Host.start creates the activity and the plugins read
         * it; defaults to false.
         */
        static boolean allowed;

        @Implementation
        protected boolean canUseFullScreenIntent() {
            return allowed;
        }
    }

    // The same NotificationManager the plugins query, so changes made here are what their status
    // calls read back.
    private final NotificationManager notifications =
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    private ActivityController<MainActivity> main;

    @After
    public void leaveTheScreen() {
        // Every test assigns main, so it is paused unconditionally to leave MainActivity off
        // screen for the next test.
        main.pause();
    }

    @Test
    public void speakerIsSwitchedAndTheRouteReadBack() throws Exception {
        main = Host.start(null);
        AudioManager audio = main.get().getSystemService(AudioManager.class);

        // Setting on to true should report route "Speaker" and switch the audio mode to
        // MODE_IN_COMMUNICATION.
        JSONObject on = Host.call(main.get(), "AudioRoute", "setSpeaker", new JSObject().put("on", true));
        assertTrue(on.getBoolean("speaker"));
        assertEquals("Speaker", on.getString("route"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // An empty argument object is read as on false, which turns the speakerphone off and
        // reports route "Receiver".
        JSONObject off = Host.call(main.get(), "AudioRoute", "setSpeaker", new JSObject());
        assertFalse(off.getBoolean("speaker"));
        assertFalse(audio.isSpeakerphoneOn());
        JSONObject route = Host.call(main.get(), "AudioRoute", "getRoute", new JSObject());
        assertEquals("Receiver", route.getString("route"));
    }

    @Test
    public void permissionsReportAndOpenTheNotificationSettings() throws Exception {
        // With full-screen intents allowed and notifications enabled by default, every status
        // reads "granted" and request opens nothing.
        FullScreenIntents.allowed = true;
        main = Host.start(null);
        JSONObject status = Host.call(main.get(), "CallPermissions", "status", new JSObject());
        assertEquals("granted", status.getString("fullScreenIntent"));
        assertEquals("granted", status.getString("notifications"));
        assertEquals("granted", status.getString("callsChannel"));
        assertFalse(Host.call(main.get(), "CallPermissions", "request", new JSObject()).getBoolean("opened"));

        // Turning app notifications off makes the calls channel read "denied" too, even though the
        // channel itself is unchanged.
        shadowOf(notifications).setNotificationsEnabled(false);
        JSONObject request = Host.call(main.get(), "CallPermissions", "request", new JSObject());
        assertEquals("denied", request.getString("notifications"));
        assertEquals("denied", request.getString("callsChannel"));
        assertTrue(request.getBoolean("opened"));
        Intent settings = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("mr.rimchat.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void theFullScreenIntentSettingsComeFirst() throws Exception {
        // Both permissions are denied here, yet only one settings screen may open.
        FullScreenIntents.allowed = false;
        shadowOf(notifications).setNotificationsEnabled(false);
        main = Host.start(null);

        JSONObject request = Host.call(main.get(), "CallPermissions", "request", new JSObject());
        assertEquals("denied", request.getString("fullScreenIntent"));
        assertTrue(request.getBoolean("opened"));
        Intent settings = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.getAction());
        // The full-screen settings screen is addressed by a package: URI rather than an extra.
        assertEquals("package:mr.rimchat.app", settings.getDataString());
        // No notification-settings screen follows, so request stops after opening the first one.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void aSilencedCallsChannelReadsDenied() throws Exception {
        main = Host.start(null);
        NotificationChannel calls = notifications.getNotificationChannel("calls");
        // Re-creating the channel with importance NONE stands for the user silencing it. Status
        // then reads the channel as denied while app notifications stay granted.
        calls.setImportance(NotificationManager.IMPORTANCE_NONE);
        notifications.createNotificationChannel(calls);

        JSONObject status = Host.call(main.get(), "CallPermissions", "status", new JSObject());
        assertEquals("granted", status.getString("notifications"));
        assertEquals("denied", status.getString("callsChannel"));
    }
}
