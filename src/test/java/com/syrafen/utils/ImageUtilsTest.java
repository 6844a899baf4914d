/*
 * Exercises ImageUtils under Robolectric in two ways. One test saves a bitmap and reads it back
 * through the content resolver using the returned provider URI. The other serves a PNG from a
 * local HTTP server and checks which listener gets a URI, which gets a failure, and which gets
 * nothing. Each test clears the FileProvider cache first, keeps every loader strongly held, and
 * pumps the main looper until results arrive.
 */
package com.syrafen.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    /**
     * Both tests expect this single URI, which maps to the images/image.png file in the cache
     * folder that the first test reads directly.
     */
    private static final String FILE_URI =
            "content://com.siembrawlmobile.newliferescue.fileprovider/images/image.png";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ImageUtils imageUtils = ImageUtils.getInstance();
    /**
     * Holds every loader for the test's lifetime so that a pending load is not collected before it
     * reports.
     */
    private final List<ImageUtils.ImageUriLoader> loaders = new ArrayList<>();

    /** FileProvider caches each authority's roots statically, but every test gets a new data folder. */
    @Before
    public void clearFileProviderCache() throws Exception {
        // sCache is a private static field of the support FileProvider, reached by reflection, so
        // a renamed field would make this lookup throw NoSuchFieldException.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void bitmapUriOpensTheCachedImageThroughTheResolver() throws Exception {
        Uri uri = imageUtils.getBitmapUri(context, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        assertEquals(FILE_URI, uri.toString());
        byte[] written = Files.readAllBytes(new File(context.getCacheDir(), "images/image.png").toPath());
        // A non-empty file keeps the byte comparison below from passing trivially on two empty
        // streams.
        assertTrue(written.length > 0);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(written, in.readAllBytes());
        }
    }

    @Test
    public void imageUriReachesTheListenerOnceAndNotAfterStop() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/image.png");
            // A length of -1 tells HttpServer there is no body, so the missing path gets a bare
            // 404 that the loader should report as a failure.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            if (found) exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            List<String> stopped = new ArrayList<>();
            // Stopped immediately after starting, before the main looper has run, so this listener
            // should never receive anything.
            load(stopped, base + "/image.png").stop();
            List<String> loaded = new ArrayList<>();
            load(loaded, base + "/image.png");
            List<String> failed = new ArrayList<>();
            load(failed, base + "/missing.png");

            await(loaded);
            await(failed);
            // An extra second of looper time lets any late or duplicate delivery, including one to
            // the stopped loader, appear before the assertions run.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(List.of(FILE_URI), loaded);
            assertEquals(List.of("fail"), failed);
            assertEquals(List.of(), stopped);
        } finally {
            // Runs even when an assertion fails, shutting the server down with no delay.
            server.stop(0);
        }
    }

    /** Picasso holds targets weakly, so the loaders are kept as an app would keep them. */
    private ImageUtils.ImageUriLoader load(List<String> events, String url) {
        // ImageUriLoader is an inner class, so it is created through the ImageUtils instance.
        ImageUtils.ImageUriLoader loader = imageUtils.new ImageUriLoader(context, new ImageUtils.UriListener() {
            @Override
            public void onUriLoaded(Uri uri) {
                events.add(uri.toString());
            }

            @Override
            public void onUriLoadFail() {
                events.add("fail");
            }
        });
        loaders.add(loader);
        imageUtils.getImageUri(loader, url);
        return loader;
    }

    /** Picasso delivers its results in batches, delayed on Robolectric's clock. */
    private static void await(List<String> events) throws InterruptedException {
        // Each pass advances Robolectric's main-looper clock by 200 ms, then sleeps 20 ms in real
        // time so background download threads can progress. After ten seconds it gives up silently
        // and leaves the failure to the assertions.
        long deadline = System.currentTimeMillis() + 10_000;
        while (events.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }
}
