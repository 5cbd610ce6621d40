package mr.rimchat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheSiteWithThePlugins() {
        MainActivity activity = Host.start(null).get();

        assertEquals("http://localhost:8100", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("AudioRoute"));
        assertNotNull(activity.getBridge().getPlugin("CallPermissions"));
        assertNotNull(activity.getBridge().getPlugin("PushNotifications"));
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("calls"));
    }
}
