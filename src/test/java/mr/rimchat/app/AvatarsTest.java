/*
 * Tests avatar loading under Robolectric's native graphics. A local JDK HttpServer serves a red
 * and blue PNG, a body over the size cap, a 404 and plain text. One test checks that `load`
 * delivers a circle-cropped, cached bitmap through the main looper. Another checks that
 * `fetchCircle` returns null for each bad source. A third checks the drawn initial.
 */
package mr.rimchat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarsTest {

    /**
     * Counts every request that reaches the server. The tests use it to prove a cache hit and that
     * an ftp URL is never fetched.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // The left half is red and the right half is blue, so the 90-pixel result shows red left
        // of centre and blue right of it.
        BufferedImage photo = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 1600; x++) for (int y = 0; y < 1200; y++) photo.setRGB(x, y, x < 800 ? 0xFF0000 : 0x0000FF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(photo, "png", png);
        // Port 0 lets the system pick a free port, and `base` is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/photo.png") ? png.toByteArray()
                : path.equals("/huge.png") ? new byte[5 * 1024 * 1024 + 1] : "not an image".getBytes();
            // Only /missing.png answers 404, and every other path answers 200.
            exchange.sendResponseHeaders(path.equals("/missing.png") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void loadDeliversACircleCropOnTheMainThreadAndCachesIt() throws Exception {
        AtomicReference<Bitmap> loaded = new AtomicReference<>();
        Avatars.load(base + "/photo.png", 90, loaded::set);
        // Polls up to 500 times with a 10 ms sleep, about 5 s in all, idling the main looper each
        // time because the callback is posted there.
        for (int i = 0; i < 500 && loaded.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap circle = loaded.get();

        // Point (1,1) lies outside the circle, so it must be fully transparent. Points (20,45) and
        // (70,45) lie on the horizontal midline either side of the centre.
        assertEquals(90, circle.getWidth());
        assertEquals(0, Color.alpha(circle.getPixel(1, 1)));
        assertEquals(Color.RED, circle.getPixel(20, 45));
        assertEquals(Color.BLUE, circle.getPixel(70, 45));
        assertSame(circle, Avatars.cached(base + "/photo.png"));
        // The second load must be served from the cache, which the request count of 1 below
        // confirms.
        Avatars.load(base + "/photo.png", 90, bitmap -> assertSame(circle, bitmap));
        assertEquals(1, requests.get());
    }

    @Test
    public void onlyWholeHttpImagesUnderTheCapAreTaken() {
        // Four calls are made but only three requests are counted, because the ftp URL is refused
        // before any connection.
        assertNull(Avatars.fetchCircle(base + "/huge.png", 90));
        assertNull(Avatars.fetchCircle(base + "/missing.png", 90));
        assertNull(Avatars.fetchCircle(base + "/text.png", 90));
        assertNull(Avatars.fetchCircle("ftp://127.0.0.1/photo.png", 90));
        assertEquals(3, requests.get());
    }

    @Test
    public void theInitialIsDrawnOnTheColour() {
        // The assertions expect a transparent corner, the grey fill at (45,5) near the top edge,
        // and more than 50 white pixels forming the letter.
        Bitmap initial = Avatars.initial("A", 90, Color.GRAY, 0);

        assertEquals(0, Color.alpha(initial.getPixel(1, 1)));
        assertEquals(Color.GRAY, initial.getPixel(45, 5));
        int white = 0;
        for (int x = 0; x < 90; x++) for (int y = 0; y < 90; y++) if (initial.getPixel(x, y) == Color.WHITE) white++;
        assertTrue(white > 50);
    }
}
