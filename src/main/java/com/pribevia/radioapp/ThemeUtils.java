/*
 * Theme lookups for the screens: which style an activity or a theme attribute points to, wrapping
 * a context in a style, and reading colours from whatever theme the given context carries.
 * getContrastingColor compares the theme's primary text colour and its inverse against one colour,
 * using the WCAG contrast ratio that contrast computes from the support library's relative
 * luminance. Callers pick the context, so the same call can give different colours under different
 * themes.
 */
package com.pribevia.radioapp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Looks up themes and their colours. */
public class ThemeUtils {

    /** The theme of the screen: its own, else the app's. */
    public static int getThemeResId(Activity activity) {
        try {
            return activity.getPackageManager()
                    .getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            // A component the package manager doesn't know falls back to the application theme.
            return activity.getApplicationInfo().theme;
        }
    }

    /** The style that a theme attribute of the context names, 0 when the attribute is unset. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId is the final style; false
        // means the theme lacks the attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The returned context layers themeResId over the base context, so inflation and attribute
     * lookups through it use that style.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colorAccent of the context's theme. */
    public static int getAccentColor(Context context) {
        TypedValue value = new TypedValue();
        // If colorAccent does not resolve, data keeps the new TypedValue's initial 0.
        context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorAccent, value, true);
        return value.data;
    }

    /**
     * Of the theme's primary text colour and its inverse, the one with the higher contrast
     * against the given colour.
     */
    public static int getContrastingColor(Context context, int color) {
        TypedArray colors = context.obtainStyledAttributes(new int[] {
                android.R.attr.textColorPrimary, android.R.attr.textColorPrimaryInverse });
        // These opaque black and white defaults apply only when the theme defines neither
        // attribute.
        int textColor = colors.getColor(0, 0xFF000000);
        int inverseColor = colors.getColor(1, 0xFFFFFFFF);
        // Recycling comes after both reads, because the array can't be read once recycled.
        colors.recycle();
        // A tie goes to the primary text colour. Example: against white (luminance 1), black gives
        // 1.05 / 0.05 = 21 and white gives 1, so black wins.
        return contrast(textColor, color) >= contrast(inverseColor, color) ? textColor : inverseColor;
    }

    private static double contrast(int foreground, int background) {
        double a = ColorUtils.calculateLuminance(foreground) + 0.05;
        double b = ColorUtils.calculateLuminance(background) + 0.05;
        // Dividing the larger by the smaller keeps the ratio at 1 or more whichever colour is
        // lighter, so the two candidates compare on one scale.
        return Math.max(a, b) / Math.min(a, b);
    }
}
