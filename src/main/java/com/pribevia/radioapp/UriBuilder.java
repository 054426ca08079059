/*
 * Gives the web screen the URIs it opens. withOptions passes a link through unchanged, and
 * getFallbackUri reads the browser_fallback_url extra from an intent: URI, so a link no app
 * handles can still open as a web page.
 */
package com.pribevia.radioapp;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Builds the URIs that the web screen opens for links. */
public class UriBuilder {

    /** The URI to open for a link; the options number adds nothing to it. */
    public static Uri withOptions(Uri uri, int options) {
        return uri;
    }

    /**
     * The web address that a custom-scheme link falls back to when no app takes it: the
     * browser_fallback_url of an intent: link. Null when the link names none.
     */
    public static Uri getFallbackUri(Uri uri) {
        // A URI with no scheme fails this test as well, since equals on null is false, so it
        // returns null without throwing.
        if (!"intent".equals(uri.getScheme())) {
            return null;
        }
        try {
            // URI_INTENT_SCHEME parses the intent: form, whose string extras include
            // browser_fallback_url.
            String fallbackUrl = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                    .getStringExtra("browser_fallback_url");
            return (fallbackUrl == null) ? null : Uri.parse(fallbackUrl);
        } catch (URISyntaxException e) {
            // A malformed intent: URI gives the same null as one that has no fallback.
            return null;
        }
    }
}
