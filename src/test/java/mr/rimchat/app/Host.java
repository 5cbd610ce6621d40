package mr.rimchat.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

/**
 * What a device gives the app and Robolectric doesn't: a WebView package, and (as a shadow, for
 * {@code @Config(shadows = Host.class)}) a ServiceWorkerController. Also the page's side of the
 * bridge: a plugin call posted to {@code androidBridge}, as the page's JavaScript does.
 */
@Implements(ServiceWorkerController.class)
public class Host {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }

    /** Launches MainActivity with [intent] (null: the launcher's) and brings it on screen. */
    static ActivityController<MainActivity> start(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Calls [plugin].[method]([options]) from the page and returns the data of the reply. */
    static JSONObject call(MainActivity activity, String plugin, String method, JSObject options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        Object handler = shadowOf(webView).getJavascriptInterface("androidBridge");
        String callbackId = "cb" + System.nanoTime();
        JSObject message = new JSObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", plugin)
            .put("methodName", method)
            .put("options", options);
        Method postMessage = handler.getClass().getMethod("postMessage", String.class);
        postMessage.invoke(handler, message.toString());
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains(callbackId)) {
                JSONObject reply = new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
                if (!reply.getBoolean("success")) fail("rejected: " + reply);
                return reply.getJSONObject("data");
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to " + plugin + "." + method);
    }
}
