package com.obnomex.util.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.obnomex.p4p.ClientConfig;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Disk cache of downloaded images. A file is named by the MD5 of its URL and the version key the
 * caller passes (e.g. the document's update time), so a new version is downloaded again. The
 * folder is trimmed to its size limit, least recently used files first, which also removes older
 * versions. Loads run on a small executor, results come on the main thread.
 */
public class ImageManager {

    public interface ImageListener {
        /** bitmap is null when the image could not be downloaded or decoded. */
        void onImageLoaded(String url, String versionKey, Bitmap bitmap);
    }

    private final File dir;
    /**
     * At most two downloads or decodes run at once.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created on the first download, under the lock of getClient.
     */
    private OkHttpClient client;

    /**
     * Called by the app at start-up. The app keeps no image cache of its own: its images are the
     * thumbnails, which ThumbsManager caches through its own ImageManager.
     */
    public static void init(Context context, File cacheDir) {
    }

    public ImageManager(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    /**
     * Loads the image from the disk cache, or downloads it first, decoded so that neither side
     * exceeds maxSide pixels (no limit when maxSide <= 0). After a download the folder is trimmed
     * to maxCacheBytes (no limit when <= 0).
     */
    public void load(final String url, final String versionKey, final int maxSide, final long maxCacheBytes,
                     final ImageListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    File file = getFile(url, versionKey);
                    if (file.exists()) {
                        // marks the file as recently used for trimming
                        file.setLastModified(System.currentTimeMillis());
                    } else {
                        download(url, file);
                        // Only a download grows the folder, so only a download trims it.
                        if (maxCacheBytes > 0) {
                            trim(maxCacheBytes);
                        }
                    }
                    bitmap = decode(file, maxSide);
                    if (bitmap == null) {
                        // an undecodable file is not kept
                        file.delete();
                    }
                } catch (Throwable t) {
                    // Any failure, including running out of memory while decoding, reaches the
                    // listener as a null bitmap.
                    bitmap = null;
                }
                final Bitmap result = bitmap;
                // The listener is called exactly once per load, always on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onImageLoaded(url, versionKey, result);
                    }
                });
            }
        });
    }

    File getFile(String url, String versionKey) {
        // A null key becomes "0"; characters other than letters, digits, '.', '_' and '-' become
        // '_', so "v 1:2" gives "v_1_2".
        String version = versionKey == null ? "0" : versionKey.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(dir, Settings.md5Hex(url) + "_" + version);
    }

    private void download(String url, File file) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);
        ClientConfig config = ClientConfig.instance;
        if (config != null) {
            builder.header("User-Agent", config.buildUserAgent());
        }
        Response response = getClient().newCall(builder.build()).execute();
        // Written under a temporary name and then renamed, so a half-written file is never taken
        // as cached by load.
        File tmp = new File(dir, file.getName() + ".tmp");
        try {
            // Only 200 is accepted; for example, a 304 fails the load.
            if (response.code() != 200) {
                throw new IOException("Bad HTTP response-" + response.code() + " " + response.message());
            }
            InputStream in = response.body().byteStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot store " + file);
            }
        } finally {
            response.close();
            // Runs in every case; after a successful rename the temporary file no longer exists.
            tmp.delete();
        }
    }

    private synchronized OkHttpClient getClient() {
        if (client == null) {
            client = HttpHelper.createDefaultClient();
        }
        return client;
    }

    /**
     * Deletes the least recently used files until the folder holds at most maxBytes.
     */
    synchronized void trim(long maxBytes) {
        // listFiles is null when the folder is missing or cannot be read.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            // Also counts the temporary files of downloads in progress.
            total += f.length();
        }
        if (total <= maxBytes) {
            return;
        }
        // Oldest lastModified first; load touches cache hits, so this is least recently used
        // order.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File f : files) {
            if (total <= maxBytes) {
                break;
            }
            long length = f.length();
            if (f.delete()) {
                // Only deleted files reduce the total; a file that cannot be deleted is skipped.
                total -= length;
            }
        }
    }

    static Bitmap decode(File file, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        if (maxSide > 0) {
            // This first pass reads only the size, without allocating pixels. For an unreadable
            // file the size is -1, and the sample stays 1.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int side = Math.max(options.outWidth, options.outHeight);
            // Doubles the sample until the longest side fits. For side 2000 and maxSide 512: 2000,
            // then 1000, then 500, which gives sample 4.
            while (side / sample > maxSide) {
                sample *= 2;
            }
            // Fresh options, so the real decode does not run in bounds-only mode.
            options = new BitmapFactory.Options();
        }
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
