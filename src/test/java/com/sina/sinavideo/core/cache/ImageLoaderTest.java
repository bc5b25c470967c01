/*
 * Checks that ImageLoader fetches an image over HTTP and shows it, and that DiskLruCache drops a
 * cached file it cannot decode. The first test starts a local HttpServer and names it in
 * http.proxyHost and http.proxyPort, so a request for any host reaches it. The server records the
 * Host header and path it was asked for, then serves a 40 by 30 PNG. tearDown stops the server and
 * clears both properties, so later tests in the same JVM do not route through a closed port.
 */
package com.sina.sinavideo.core.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sina.sinavideo.core.http.HttpHandlerImpl;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageLoaderTest {

    private HttpServer proxy;

    @After
    public void tearDown() {
        // JUnit makes a new instance for each test, and only the first test starts a server, so
        // proxy is still null after the second.
        if (proxy != null) {
            proxy.stop(0);
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void displayDownloadsThroughTheProxyIntoDiskCacheAndView() throws Exception {
        // The handler runs on the server's thread while the test reads this value, hence the
        // AtomicReference.
        final AtomicReference<String> seen = new AtomicReference<String>();
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 lets the system pick a free port, which getAddress reads back for the proxy
        // property.
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            seen.set(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        proxy.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        Application app = RuntimeEnvironment.getApplication();
        ImageLoader loader = ImageLoader.create(app, new HttpHandlerImpl(app) {
        });
        ImageView view = new ImageView(app);
        // Gives the view the same 40 by 30 size as the served image.
        view.setLayoutParams(new ViewGroup.LayoutParams(40, 30));

        loader.display(view, "http://ww1.sinaimg.cn/thumbnail/a1.png", 0, null);
        // Polls at most 500 times with 20 ms sleeps, about 10 seconds. Each round idles the main
        // looper, so work posted to the main thread runs, and the loop stops once a drawable is
        // set.
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertNotNull(view.getDrawable());
        assertEquals("ww1.sinaimg.cn/thumbnail/a1.png", seen.get());
        // The disk cache must hold at least as many bytes as the served PNG.
        assertTrue(DiskLruCache.getCacheSize(app, false) >= png.size());
    }

    /**
     * Native graphics mode makes BitmapFactory decode the real bytes, so the truncated file below
     * actually fails to decode.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCachedFileThatFailsToDecodeIsForgottenSoTheImageCanBeSavedAgain() throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Application app = RuntimeEnvironment.getApplication();
        DiskLruCache cache = DiskLruCache.open(app, false);
        String url = "http://ww1.sinaimg.cn/thumbnail/cut.png";
        String path = cache.getFile(url).getAbsolutePath();
        // Keeps only the first 8 bytes, the PNG signature, so the file exists but holds no image.
        cache.saveBytes(url, Arrays.copyOf(png.toByteArray(), 8), path);

        // A null here, then a bitmap after the full bytes are saved to the same path, shows that
        // the bad entry did not block the later save.
        assertNull(cache.getBitmap(url, path));
        cache.saveBytes(url, png.toByteArray(), path);
        assertNotNull(cache.getBitmap(url, path));
    }
}
