/*
 * Sorts and formats the links the web screen meets. isAppLink spots the app's own scheme, isHidden
 * picks the schemes the WebView loads itself, toDialUri normalises tel: links for the dialer, and
 * getDisplayUrl with formatDisplayUrl make text for messages. Scheme tests use exact,
 * case-sensitive equals, so "HTTP" matches none of them.
 */
package com.pribevia.radioapp;

import android.net.Uri;

/** Reads and shows the links that the web screen meets. */
public class UriUtils {

    /** Scheme of the app's own links: andromo://ScreenName names a screen of the app. */
    static final String APP_LINK_SCHEME = "andromo";

    private static final int MAX_DISPLAY_LENGTH = 50;

    public static boolean isAppLink(Uri uri) {
        // Calling equals on the constant keeps a URI with no scheme from throwing.
        return APP_LINK_SCHEME.equals(uri.getScheme());
    }

    /** The tel: URI that the dialer takes for a tel: link, also one written as tel://number. */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        // fromParts makes the number an opaque part, so both spellings come out as tel:555.
        return Uri.fromParts("tel", number, null);
    }

    /** True for a link the WebView loads itself: web pages, files and inline content. */
    public static boolean isHidden(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)
                || "about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme);
    }

    /** The link as a reader sees it, with escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Shortens a long display URL, such as inline content, for a message. */
    public static String formatDisplayUrl(String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        // Example: a 60-character URL keeps its first 50 characters plus one ellipsis character,
        // 51 in all.
        return text.substring(0, MAX_DISPLAY_LENGTH) + "\u2026";
    }
}
