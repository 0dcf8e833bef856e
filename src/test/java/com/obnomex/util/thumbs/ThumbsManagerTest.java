package com.obnomex.util.thumbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThumbsManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private final AtomicInteger downloads = new AtomicInteger();
    private String url;

    @Before
    public void startServer() throws Exception {
        BufferedImage image = new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        final byte[] body = png.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cover.jpg", exchange -> {
            downloads.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.jpg";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static class Recorder implements ThumbListener {
        final List<Thumb> loaded = new ArrayList<>();

        @Override
        public boolean onThumbLoaded(Thumb thumb) {
            loaded.add(thumb);
            return true;
        }
    }

    private static void waitFor(Recorder recorder) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (recorder.loaded.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, recorder.loaded.size());
    }

    @Test
    public void aLoadedThumbComesFromTheCacheWithoutASecondDownload() throws Exception {
        ThumbsManager.init(RuntimeEnvironment.getApplication(), tmp.getRoot());

        Recorder first = new Recorder();
        Thumb thumb = ThumbsManager.getInstance().load(url, "1700000000000", first);
        assertNull(thumb.getBitmap2());
        waitFor(first);
        assertSame(thumb, first.loaded.get(0));
        assertNotNull(thumb.getBitmap2());
        assertEquals(1, downloads.get());

        // memory hit: the bitmap is there at once, no callback, no request
        Recorder second = new Recorder();
        Thumb again = ThumbsManager.getInstance().load(url, "1700000000000", second);
        assertNotNull(again.getBitmap2());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.loaded.isEmpty());
        assertEquals(1, downloads.get());

        // disk hit after a restart (new manager, empty memory)
        ThumbsManager.init(RuntimeEnvironment.getApplication(), tmp.getRoot());
        Recorder third = new Recorder();
        Thumb fromDisk = ThumbsManager.getInstance().load(url, "1700000000000", third);
        waitFor(third);
        assertNotNull(fromDisk.getBitmap2());
        assertEquals(1, downloads.get());

        // a new version key loads the cover again
        Recorder fourth = new Recorder();
        ThumbsManager.getInstance().load(url, "1700000099000", fourth);
        waitFor(fourth);
        assertEquals(2, downloads.get());
    }
}
