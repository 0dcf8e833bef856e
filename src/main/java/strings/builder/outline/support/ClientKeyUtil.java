package strings.builder.outline.support;

/**
 * String helpers for building cache keys, storage keys and URLs from parts.
 */
public final class ClientKeyUtil {

    private ClientKeyUtil() {
    }

    /**
     * Plain concatenation: a null part appears as "null".
     */
    public static String concat(String first, String second) {
        return first + second;
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    /**
     * A builder that already holds the given start text.
     */
    public static StringBuilder builder(String start) {
        return new StringBuilder(start);
    }

    /**
     * Same as builder.
     */
    public static StringBuilder newBuilder(String start) {
        return builder(start);
    }

    /**
     * Key of a named entry: the prefix followed by the name, e.g. "TEXT_" + "impressum.html".
     */
    public static String key(String prefix, String name) {
        return prefix + name;
    }

    /**
     * Key of a user/password pair, e.g. for caching one client per credential set.
     */
    public static String buildKey(String user, String pass) {
        // A ':' inside user makes keys collide: ("a:b", "c") and ("a", "b:c") both give "a:b:c".
        return user + ":" + pass;
    }
}
