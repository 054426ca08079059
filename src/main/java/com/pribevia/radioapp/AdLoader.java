/*
 * A single stateless call that clears a screen's content-ad layout and hides it, whatever ad type
 * is asked for.
 */
package com.pribevia.radioapp;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** Fills a screen's content-ad layout. */
public class AdLoader {

    /**
     * Loads a content ad of the given type into the layout. With no ad network there is no ad to
     * show, so the layout is left empty and hidden.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout, AdSettings.ContentAdType type) {
        // Views from any earlier load are removed before hiding, so nothing stale comes back if
        // the layout is shown again.
        layout.removeAllViews();
        layout.setVisibility(View.GONE);
    }
}
