package mr.rimchat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.DownloadListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class MainActivityTest {

    /**
     * The only accepted shape of page: same scheme, host and port as the site root, with a path.
     */
    private static final String PAGE = "http://localhost:8100/chat/v1";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test and read by leaveTheScreen, so every test must assign it before it can
     * fail.
     */
    private ActivityController<MainActivity> main;

    @After
    public void leaveTheScreen() {
        // MainActivity.isVisible() is static and would stay true into the next test; the guard
        // skips a second pause when a test already paused the screen.
        if (MainActivity.isVisible()) main.pause();
    }

    private String loaded() {
        return shadowOf(main.get().getBridge().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void startLoadsTheSiteWithThePlugins() {
        main = Host.start(null);

        assertEquals("http://localhost:8100", loaded());
        assertNotNull(main.get().getBridge().getPlugin("AudioRoute"));
        assertNotNull(main.get().getBridge().getPlugin("CallPermissions"));
        assertNotNull(main.get().getBridge().getPlugin("PushNotifications"));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("calls"));
    }

    @Test
    public void aSitePageInTheStartIntentOpensOnceNotAfterRecreation() {
        // openIntent wraps PAGE as the URL to open; the start loads it instead of the root.
        main = Host.start(MainActivity.openIntent(app, PAGE));
        assertEquals(PAGE, loaded());

        // After recreation the root is loaded again, so the start intent's page is used once and
        // not replayed.
        main.recreate();
        assertEquals("http://localhost:8100", loaded());
    }

    @Test
    public void aNewIntentOpensOnlyPagesOfTheSite() {
        main = Host.start(null);
        // Each of these differs from the site in one part: scheme https, port 8101, host
        // example.org. None loads, so the root stays last.
        main.newIntent(MainActivity.openIntent(app, "https://localhost:8100/chat/v1"));
        main.newIntent(MainActivity.openIntent(app, "http://localhost:8101/chat/v1"));
        main.newIntent(MainActivity.openIntent(app, "http://example.org:8100/chat/v1"));
        assertEquals("http://localhost:8100", loaded());

        main.newIntent(MainActivity.openIntent(app, PAGE));
        assertEquals(PAGE, loaded());
    }

    @Test
    public void downloadsGoToActionViewOrAreDroppedQuietly() {
        main = Host.start(null);
        DownloadListener downloads = shadowOf(main.get().getBridge().getWebView()).getDownloadListener();

        downloads.onDownloadStart("https://files.example/a.pdf", "ua", "attachment", "application/pdf", 10);
        Intent view = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://files.example/a.pdf"), view.getData());

        // From here, starting an activity that nothing resolves throws ActivityNotFoundException;
        // the second download must swallow it and start nothing.
        shadowOf(app).checkActivities(true);
        downloads.onDownloadStart("https://files.example/b.pdf", "ua", "attachment", "application/pdf", 10);
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void deliverToPageRunsTheScriptOnlyWhileOnScreen() {
        main = Host.start(null);
        // The true result means the page was on screen; the script itself runs only after the main
        // looper idles.
        assertTrue(MainActivity.deliverToPage("window.ping()"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.ping()", shadowOf(main.get().getBridge().getWebView()).getLastEvaluatedJavascript());

        main.pause();
        // Once paused, the call reports false rather than queueing the script.
        assertFalse(MainActivity.deliverToPage("window.ping()"));
    }
}
