package com.obnomex.util.thumbs;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * A cover thumbnail handed out by ThumbsManager. Its bitmap is null until it has been loaded;
 * the listeners that asked for it are told once it is there.
 */
public class Thumb {

    /**
     * Written from the load callback and read from any thread.
     */
    private volatile Bitmap bitmap;
    private final ArrayList<ThumbListener> listeners = new ArrayList<>();

    Thumb() {
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    synchronized void addListener(ThumbListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void setBitmap(Bitmap loaded) {
        bitmap = loaded;
    }

    /**
     * Tells every waiting listener once that the bitmap is there.
     */
    void notifyListeners() {
        ArrayList<ThumbListener> waiting;
        synchronized (this) {
            // Copied and cleared under the lock so each listener is told only once. The calls
            // themselves run outside the lock.
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (ThumbListener listener : waiting) {
            listener.onThumbLoaded(this);
        }
    }

    /**
     * Forgets the listeners after a failed load, so a later request starts afresh.
     */
    synchronized void dropListeners() {
        listeners.clear();
    }

    static String key(String url, String versionKey) {
        // The newline separates the parts, so ("a", "bc") and ("ab", "c") get different keys. A
        // null versionKey gives the text "null".
        return url + "\n" + versionKey;
    }

    int getSizeKb() {
        Bitmap b = bitmap;
        // At least 1 KB, so even a tiny bitmap counts toward the memory cache limit.
        return b == null ? 0 : Math.max(1, b.getByteCount() / 1024);
    }
}
