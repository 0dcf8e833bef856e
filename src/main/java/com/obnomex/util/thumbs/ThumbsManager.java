package com.obnomex.util.thumbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.obnomex.util.images.ImageManager;

import java.io.File;
import java.util.HashMap;

/**
 * Loads cover thumbnails by URL and version key (e.g. the document's update time) through a disk
 * cache (cacheDir/thumbs, at most maxCacheKb) and keeps loaded thumbs in a memory cache, so a
 * thumb shown before comes back at once without another download. Thumbs are decoded to at most
 * thumbLimit pixels per side. Listeners are told on the main thread, never during load itself.
 */
public class ThumbsManager {

    /** Longest side, in pixels, a thumbnail is decoded to. */
    public static int thumbLimit = 512;

    /** Size limit of the thumbnail disk cache in KB. */
    public static int maxCacheKb = 20000;

    /**
     * Null until init has run.
     */
    private static ThumbsManager instance;

    private final ImageManager images;
    private final LruCache<String, Thumb> memoryCache;
    private final HashMap<String, Thumb> loading = new HashMap<>();

    /**
     * Sets up the manager with its disk cache in cacheDir/thumbs (the app's cache dir when
     * cacheDir is null).
     */
    public static void init(Context context, File cacheDir) {
        File base = cacheDir != null ? cacheDir : context.getCacheDir();
        instance = new ThumbsManager(new File(base, "thumbs"));
    }

    public static ThumbsManager getInstance() {
        return instance;
    }

    ThumbsManager(File dir) {
        images = new ImageManager(dir);
        // an eighth of the heap for loaded thumbs
        int maxKb = (int) Math.max(1024, Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Thumb>(maxKb) {
            @Override
            protected int sizeOf(String key, Thumb thumb) {
                // Same unit as maxKb.
                return thumb.getSizeKb();
            }
        };
    }

    /**
     * Returns the thumb for url and versionKey: with its bitmap when it is in memory, otherwise
     * empty, and listener is told once it has loaded. Requests for a thumb still loading share
     * that load.
     */
    public Thumb load(String url, String versionKey, ThumbListener listener) {
        final String key = Thumb.key(url, versionKey);
        final Thumb thumb;
        synchronized (this) {
            // A hit also marks the thumb as recently used. It is returned with its bitmap and
            // without calling the listener.
            Thumb cached = memoryCache.get(key);
            if (cached != null) {
                return cached;
            }
            Thumb pending = loading.get(key);
            if (pending != null) {
                pending.addListener(listener);
                return pending;
            }
            thumb = new Thumb();
            thumb.addListener(listener);
            // A null URL gives an empty thumb that is never loaded and never reported.
            if (url == null) {
                return thumb;
            }
            // Registered before the lock is released, so a concurrent request for the same key
            // joins this load.
            loading.put(key, thumb);
        }
        // Converted in long: 20000 KB gives 20480000 bytes.
        images.load(url, versionKey, thumbLimit, maxCacheKb * 1024L, new ImageManager.ImageListener() {
            @Override
            public void onImageLoaded(String url, String versionKey, Bitmap bitmap) {
                synchronized (ThumbsManager.this) {
                    // Removed on success and on failure alike, so a failed thumb is requested
                    // afresh next time.
                    loading.remove(key);
                    if (bitmap != null) {
                        thumb.setBitmap(bitmap);
                        memoryCache.put(key, thumb);
                    }
                }
                if (bitmap != null) {
                    // Called outside the manager lock; on failure nobody is told.
                    thumb.notifyListeners();
                } else {
                    thumb.dropListeners();
                }
            }
        });
        return thumb;
    }
}
