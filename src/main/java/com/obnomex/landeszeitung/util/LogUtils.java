package com.obnomex.landeszeitung.util;

/**
 * Log tags of the app's classes.
 */
public class LogUtils {

    private static final String PREFIX = "LZ_";
    /** Android log tags longer than this are rejected on older releases. */
    private static final int MAX_TAG_LENGTH = 23;

    /**
     * "LZ_" and the simple class name, cut to 23 characters.
     */
    public static String makeLogTag(Class<?> cls) {
        String tag = PREFIX + cls.getSimpleName();
        // A longer tag is cut to its first 23 characters, e.g. "LZ_" plus a 22-character class
        // name (25) loses its last 2.
        if (tag.length() > MAX_TAG_LENGTH) {
            tag = tag.substring(0, MAX_TAG_LENGTH);
        }
        return tag;
    }
}
