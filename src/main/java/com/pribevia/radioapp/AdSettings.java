/*
 * Holds the ad configuration types; NONE is the only content-ad type.
 */
package com.pribevia.radioapp;

/** The app's ad settings. */
public class AdSettings {

    /** Kind of content ad a screen shows; the app has no ad network, so NONE. */
    public enum ContentAdType {
        NONE
    }
}
