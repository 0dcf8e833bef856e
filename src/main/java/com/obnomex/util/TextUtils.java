package com.obnomex.util;

import android.content.Context;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers of the library: reading text files, formatting sizes and download progress for the
 * (German) UI, decoding HTML entities, and loading font assets.
 */
public class TextUtils {

    private static final HashMap<String, Typeface> typefaces = new HashMap<>();
    private static HashMap<String, String> entities;
    private static DecimalFormat sizeFormat;

    /**
     * Decimal, hex and named entities; without the closing semicolon there is no match and the
     * text stays as it is.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);");
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    /**
     * Builds the entity table and the number format once; later calls do nothing.
     */
    public static synchronized void init() {
        if (entities != null) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        String[] pairs = {
                "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\u00a0",
                "auml", "\u00e4", "ouml", "\u00f6", "uuml", "\u00fc",
                "Auml", "\u00c4", "Ouml", "\u00d6", "Uuml", "\u00dc", "szlig", "\u00df",
                "eacute", "\u00e9", "egrave", "\u00e8", "aacute", "\u00e1", "agrave", "\u00e0",
                "euro", "\u20ac", "copy", "\u00a9", "reg", "\u00ae", "trade", "\u2122",
                "ndash", "\u2013", "mdash", "\u2014", "hellip", "\u2026", "bull", "\u2022",
                "lsquo", "\u2018", "rsquo", "\u2019", "sbquo", "\u201a",
                "ldquo", "\u201c", "rdquo", "\u201d", "bdquo", "\u201e",
                "laquo", "\u00ab", "raquo", "\u00bb", "middot", "\u00b7", "deg", "\u00b0",
                "sect", "\u00a7", "shy", "\u00ad", "times", "\u00d7"
        };
        // Entries alternate name and character, so the array length must stay even.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        // German symbols give a decimal comma. Rounding uses DecimalFormat's default HALF_EVEN:
        // 3481 bytes is 3.399 KB, shown as "3,4".
        sizeFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.GERMANY));
        // Set last because a non-null entities marks init as done.
        entities = map;
    }

    /**
     * The UTF-8 content of a file, or null when it is missing or cannot be read.
     */
    public static String readTextFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(16, file.length()));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Like readTextFile, but gives an empty text for a missing or unreadable file.
     */
    public static String readText(File file) {
        String text = readTextFile(file);
        return text != null ? text : "";
    }

    /**
     * A title for display or tracking: tags removed, entities decoded, whitespace collapsed.
     */
    public static String cleanText(String text) {
        if (text == null) {
            return null;
        }
        // Tags become a space rather than nothing, so "a<br>b" gives "a b", not "ab".
        String result = TAG.matcher(text).replaceAll(" ");
        result = decodeHtml(result);
        // Done after decoding so that &nbsp; and &shy; are covered too. \s does not match U+00A0,
        // so it is turned into a space before whitespace is collapsed.
        result = result.replace('\u00a0', ' ').replace("\u00ad", "");
        return WHITESPACE.matcher(result).replaceAll(" ").trim();
    }

    /**
     * Replaces named and numeric HTML entities by their characters; unknown entities stay as they
     * are. Null gives null.
     */
    public static String decodeHtml(String html) {
        if (html == null) {
            return null;
        }
        // Without '&' there is nothing to decode, and init is skipped.
        if (html.indexOf('&') < 0) {
            return html;
        }
        init();
        Matcher m = ENTITY.matcher(html);
        StringBuffer sb = new StringBuffer(html.length());
        while (m.find()) {
            String name = m.group(1);
            String replacement = null;
            try {
                if (name.startsWith("#x") || name.startsWith("#X")) {
                    // An out-of-range code point, or a number too large for int
                    // (NumberFormatException is an IllegalArgumentException), leaves the entity
                    // text unchanged.
                    replacement = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
                } else if (name.startsWith("#")) {
                    replacement = new String(Character.toChars(Integer.parseInt(name.substring(1))));
                } else {
                    replacement = entities.get(name);
                }
            } catch (IllegalArgumentException ignored) {
            }
            // Quoted because a decoded "$" or "\" would otherwise be read as a group reference or
            // escape.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement != null ? replacement : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * A byte count for display: "512 B", "3,4 KB", "12,3 MB", "1,2 GB" (German decimal comma).
     */
    public static String formatByteSize(long bytes) {
        init();
        if (bytes < 1024) {
            return bytes + " B";
        }
        double value = bytes / 1024.0;
        String unit = "KB";
        // 5,000,000 bytes is 4882.8 KB, which becomes 4.77 MB, shown as "4,8 MB". Values past 1024
        // GB stay in GB.
        if (value >= 1024) {
            value /= 1024.0;
            unit = "MB";
        }
        if (value >= 1024) {
            value /= 1024.0;
            unit = "GB";
        }
        // DecimalFormat is not thread-safe, so the shared instance is used under the class lock,
        // the same lock init holds.
        synchronized (TextUtils.class) {
            return sizeFormat.format(value) + " " + unit;
        }
    }

    /**
     * The size of an issue file (bytes) for display.
     */
    public static String formatFileSize(int bytes) {
        return formatByteSize(bytes);
    }

    public static String formatSize(int bytes) {
        return formatByteSize(bytes);
    }

    /**
     * Download progress as a whole percentage, e.g. 250 of 1000 gives "25 %"; a scale of 0 or
     * less gives "0 %", and the value never exceeds 100.
     */
    public static String formatProgress(int progress, int scale) {
        int percent = 0;
        if (scale > 0) {
            // Widened to long so that, for example, 30,000,000 * 100 does not overflow int.
            // Negative progress counts as 0.
            percent = (int) ((long) Math.max(0, progress) * 100 / scale);
        }
        return Math.min(100, percent) + " %";
    }

    /**
     * The typeface of a font asset (e.g. "fonts/Serif.ttf"), loaded once per path; null when the
     * asset cannot be loaded.
     */
    public static Typeface getTypeface(Context context, String source) {
        if (source == null) {
            return null;
        }
        synchronized (typefaces) {
            // Failed loads are cached as null too, so they are never retried.
            if (typefaces.containsKey(source)) {
                return typefaces.get(source);
            }
            Typeface typeface;
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), source);
            } catch (Throwable t) {
                typeface = null;
            }
            typefaces.put(source, typeface);
            return typeface;
        }
    }
}
