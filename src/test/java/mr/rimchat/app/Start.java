package mr.rimchat.app;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;

/**
 * Starts the app in Robolectric, which stands in for the device, and prints what its screen holds:
 * the URL that the WebView loaded and the plugins that the bridge holds. Run by the README's start
 * command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class Start {

    @Test
    public void app() throws Exception {
        MainActivity activity = Host.start(null).get();
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("WebView loaded: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        System.out.println("Bridge plugins: " + new TreeSet<>(((Map<?, ?>) plugins.get(activity.getBridge())).keySet()));
    }
}
