package com.obnomex.util.download.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.obnomex.util.TextUtils;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZipDownloadTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(zip);
        zos.putNextEntry(new ZipEntry("4711.pdf"));
        zos.write("%PDF-1.4 test".getBytes("UTF-8"));
        zos.closeEntry();
        zos.putNextEntry(new ZipEntry("wordindex/1.json"));
        zos.write("{\"words\":[]}".getBytes("UTF-8"));
        zos.closeEntry();
        zos.close();
        final byte[] body = zip.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/4711.zip", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/4711.zip";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadUnpacksTheZipAndTheDirBecomesReady() throws Exception {
        ZipDlManager.init(RuntimeEnvironment.getApplication(), tmp.getRoot());
        ZipDir dir = ZipDlManager.getInstance().getDir("4711", url, "v1", 0);
        assertNotNull(dir);
        assertEquals(0, dir.getState());

        final List<Integer> states = new ArrayList<>();
        final int[] lastProgress = {-1, -1};
        ZipDownload download = dir.obtainDownload(true);
        download.setListener(new ZipDownloadListener() {
            @Override
            public void onStateChanged(ZipDownload zipDownload, int newState) {
                states.add(newState);
            }

            @Override
            public void onProgress(ZipDownload zipDownload, int current, int scale) {
                lastProgress[0] = current;
                lastProgress[1] = scale;
            }
        });
        assertTrue(download.tryStart());

        long end = System.currentTimeMillis() + 10000;
        while (!states.contains(3) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals(3, dir.getState());
        assertEquals(Integer.valueOf(1), states.get(0));
        assertEquals(Integer.valueOf(3), states.get(states.size() - 1));
        assertEquals(download.getProgressScale(), lastProgress[0]);
        assertEquals(download.getProgressScale(), download.getProgress());
        assertEquals("%PDF-1.4 test", TextUtils.readTextFile(new File(dir.getDir(), "4711.pdf")));
        assertEquals("{\"words\":[]}", TextUtils.readTextFile(new File(dir.getDir(), "wordindex/1.json")));
        assertFalse(dir.getPackFile().exists());
        assertTrue(ZipDlManager.isIdle());

        // read back from disk, the dir is still ready
        ZipDir stored = null;
        for (ZipDir d : ZipDlManager.getInstance().listDirs()) {
            if (d.getName().equals("4711")) {
                stored = d;
            }
        }
        assertNotNull(stored);
        assertEquals(3, stored.getState());
        // a ready dir does not start again
        assertFalse(stored.obtainDownload(true).tryStart());
    }
}
