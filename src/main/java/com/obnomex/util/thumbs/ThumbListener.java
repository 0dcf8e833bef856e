package com.obnomex.util.thumbs;

/**
 * Told on the main thread when a requested thumbnail has been loaded.
 */
public interface ThumbListener {

    /**
     * Returns whether the listener used the thumb (false when it now shows another one).
     */
    boolean onThumbLoaded(Thumb thumb);

}
