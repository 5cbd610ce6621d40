/*
 * Turns an avatar URL into a round bitmap: load checks a one-entry cache, and otherwise a shared
 * worker thread downloads the bytes, decodes them subsampled toward the target size, center-crops
 * them into a circle and posts the result to the main thread. The cache is keyed by URL alone, so
 * a later request for the same URL gets the bitmap at the size it was first built. Failures come
 * back as null, not exceptions. initial draws a letter on a colored circle for when there is no
 * image.
 */
package mr.rimchat.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads an avatar and turns it into a circle bitmap. Runs on a background thread (network +
 * bitmap decode), with a size cap so a huge image can't exhaust memory, then delivers a scaled +
 * circle-cropped bitmap back on the main thread. The last result is cached.
 */
final class Avatars {

    /**
     * The callback runs on the main thread after a fetch, but synchronously on the caller's thread
     * for an empty URL or a cache hit.
     */
    interface Callback { void onLoaded(Bitmap bitmap); } // null = nothing to show

    private static final String TAG = "Avatars";
    /**
     * One thread, so queued loads run strictly one after another.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final int TIMEOUT_MS = 5000;
    /**
     * 5 MiB, that is 5,242,880 bytes, counted while streaming.
     */
    private static final int MAX_BYTES = 5 * 1024 * 1024;

    /**
     * Guards cachedUrl and cachedBitmap as a pair so a reader never matches one URL to another
     * URL's bitmap.
     */
    private static final Object LOCK = new Object();
    private static String cachedUrl;
    private static Bitmap cachedBitmap;

    private Avatars() {}

    /** The already-downloaded circle bitmap for `url`, or null. */
    @Nullable
    static Bitmap cached(@Nullable String url) {
        if (url == null || url.isEmpty()) return null;
        synchronized (LOCK) { return url.equals(cachedUrl) ? cachedBitmap : null; }
    }

    static void load(String url, int sizePx, Callback callback) {
        if (url == null || url.isEmpty()) { callback.onLoaded(null); return; }
        Bitmap hit = cached(url);
        if (hit != null) { callback.onLoaded(hit); return; }
        POOL.execute(() -> {
            Bitmap circle = fetchCircle(url, sizePx);
            MAIN.post(() -> callback.onLoaded(circle));
        });
    }

    /** Synchronous fetch+decode+crop (worker thread only); returns the cached bitmap if warm. */
    @Nullable
    static Bitmap fetchCircle(String url, int sizePx) {
        // Checked again because an earlier queued task may have cached this URL after load looked.
        Bitmap hit = cached(url);
        if (hit != null) return hit;
        byte[] data = download(url);
        if (data == null) return null;
        Bitmap decoded = decode(data, sizePx);
        if (decoded == null) return null;
        Bitmap circle = circle(decoded, sizePx);
        // Only a successful fetch replaces the entry; failures keep the previous one.
        synchronized (LOCK) { cachedUrl = url; cachedBitmap = circle; }
        return circle;
    }

    /** GET the url, guarded (https/http only) and capped. Null on any failure. */
    @Nullable
    private static byte[] download(String url) {
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            String scheme = u.getProtocol();
            // Any scheme other than http or https returns null before a connection is opened.
            if (!"https".equals(scheme) && !"http".equals(scheme)) return null;
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Accept", "image/*");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16 * 1024];
                int read, total = 0;
                while ((read = in.read(buf)) != -1) {
                    total += read;
                    // Checked before writing: a body of exactly MAX_BYTES is kept, one byte more
                    // returns null.
                    if (total > MAX_BYTES) return null;
                    out.write(buf, 0, read);
                }
                return out.toByteArray();
            }
        } catch (Exception e) {
            Log.w(TAG, "avatar not fetched: " + e.getMessage());
            return null;
        } finally {
            // Runs on every early return too, so the connection is always released.
            if (conn != null) conn.disconnect();
        }
    }

    /** Decode sampled toward [sizePx] so a big photo doesn't blow memory. Null if undecodable. */
    @Nullable
    private static Bitmap decode(byte[] data, int sizePx) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This pass reads only the dimensions; non-positive ones mean the bytes are not a
            // decodable image.
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            int sample = 1;
            // Doubles the sample while both halved sides stay at least sizePx. For a 4000x3000
            // image and sizePx 200: 2, 4, then 8; at 16 the height gives 187, so the sample is 8
            // and the decode is 500x375.
            while (bounds.outWidth / (sample * 2) >= sizePx && bounds.outHeight / (sample * 2) >= sizePx) {
                sample *= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Center-crop [src] into a [sizePx] circle. */
    static Bitmap circle(Bitmap src, int sizePx) {
        Bitmap out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // The larger ratio makes the shorter side fill sizePx. For 500x375 at 200: scale is
        // max(0.4, 0.533) = 0.533, so the width becomes 266.7, shifted by -33.3 to center it.
        float scale = Math.max(sizePx / (float) src.getWidth(), sizePx / (float) src.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((sizePx - src.getWidth() * scale) / 2f, (sizePx - src.getHeight() * scale) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
        // The circle fills the square; its corners keep the new bitmap's transparent pixels.
        float r = sizePx / 2f;
        canvas.drawCircle(r, r, r, paint);
        return out;
    }

    /** A [sizePx] circle carrying [initial] on [color], as the no-avatar image fallback. */
    static Bitmap initial(String initial, int sizePx, int color, int textColor) {
        Bitmap out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(color);
        float r = sizePx / 2f;
        canvas.drawCircle(r, r, r, bg);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A textColor of 0 falls back to white.
        text.setColor(textColor != 0 ? textColor : Color.WHITE);
        text.setTextSize(sizePx * 0.42f);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        // Ascent is negative and descent positive, so subtracting half their sum from the center
        // puts the glyph's middle on the circle's center.
        canvas.drawText(initial, r, r - (text.descent() + text.ascent()) / 2f, text);
        return out;
    }
}
