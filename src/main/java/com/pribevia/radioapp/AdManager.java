/*
 * Gives the screens their ad entry points: content-ad loads go to AdLoader with the NONE type, and
 * resetting has nothing to drop.
 */
package com.pribevia.radioapp;

import android.app.Activity;
import android.widget.LinearLayout;

/** The ads of the app's screens. */
public class AdManager {

    /** Loads the app's content ad type into the layout. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        AdLoader.loadContentAd(activity, layout, AdSettings.ContentAdType.NONE);
    }

    /** Drops the ads loaded so far; with no ad network none is ever loaded, so none is held. */
    public static void resetAds() {
    }
}
