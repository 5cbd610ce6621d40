package mr.rimchat.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /** Активность на экране (onResume…onPause). */
    private static volatile MainActivity visible;

    static boolean isVisible() {
        return visible != null;
    }

    /**
     * Передаёт JS код в запущенное веб-приложение (если активность на экране).
     * Возвращает false, если страница сейчас не доступна.
     */
    static boolean deliverToPage(final String script) {
        // The volatile field is read once into a local, so a concurrent onPause clearing it cannot
        // null it between the check and the use.
        final MainActivity activity = visible;
        if (activity == null || activity.getBridge() == null) {
            return false;
        }
        activity.runOnUiThread(() -> {
            if (activity.getBridge() == null) {
                return;
            }
            final WebView webview = activity.getBridge().getWebView();
            if (webview != null) {
                webview.evaluateJavascript(script, null);
            }
        });
        // True means only that the script was queued on the UI thread. The bridge is checked again
        // there because it may be gone by then.
        return true;
    }

    /** Намерение на открытие конкретной страницы сайта. */
    static final String EXTRA_URL = "mr.rimchat.app.extra.URL";

    static Intent openIntent(Context context, String url) {
        return new Intent(context, MainActivity.class)
            .putExtra(EXTRA_URL, url)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge from the
        // registered plugins.
        registerPlugin(AudioRoutePlugin.class);
        registerPlugin(CallPermissionsPlugin.class);
        super.onCreate(savedInstanceState);
        CallRingingService.ensureChannel(this);

        // Загрузки из WebView отдаём системе: открываем ссылку через ACTION_VIEW.
        getBridge().getWebView().setDownloadListener((url, ua, disposition, mime, len) -> {
            try {
                // If no app handles ACTION_VIEW, the exception is swallowed and the download is
                // dropped.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {
            }
        });

        // Страницу из намерения открываем только при первом создании активности,
        // а не после её пересоздания из сохранённого состояния.
        if (savedInstanceState == null) {
            openUrlFrom(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent must return the newest intent, which has its extra removed after use.
        setIntent(intent);
        // Активность уже запущена — открываем страницу из нового намерения.
        openUrlFrom(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = this;
    }

    @Override
    public void onPause() {
        // The field is cleared only if it still points to this instance, so a newer visible
        // instance stays registered.
        if (visible == this) {
            visible = null;
        }
        super.onPause();
    }

    /** Открывает в WebView страницу сайта, пришедшую в намерении (если есть). */
    private void openUrlFrom(final Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra(EXTRA_URL);
        if (url == null) {
            return;
        }
        intent.removeExtra(EXTRA_URL); // чтобы не открывать повторно

        // Открываем только страницы нашего сайта (та же схема, хост и порт).
        if (!isSitePage(url) || getBridge() == null) {
            Log.w(TAG, "not a page of the site, ignored: " + url);
            return;
        }
        WebView webView = getBridge().getWebView();
        if (webView != null) {
            Log.i(TAG, "opening " + url);
            webView.loadUrl(url);
        }
    }

    /** true, если ссылка ведёт на страницу нашего сайта. */
    private boolean isSitePage(String url) {
        Uri link = Uri.parse(url);
        Uri site = Uri.parse(IncomingCall.site(this));
        if (link.getScheme() == null || !link.getScheme().equalsIgnoreCase(site.getScheme())) {
            return false;
        }
        if (link.getHost() == null || !link.getHost().equalsIgnoreCase(site.getHost())) {
            return false;
        }
        return link.getPort() == site.getPort();
    }

    private static final String TAG = "RimChat";
}
