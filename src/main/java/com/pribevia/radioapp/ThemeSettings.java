/*
 * Maps the theme a context runs to an index into the app's theme table, and reads the app's
 * launcher label. getThemeIndex gets an activity's theme from ThemeUtils, takes the application
 * theme for any other context, then searches THEME_STYLES in order. THEME_NAMES and THEME_STYLES
 * must keep the same length and order, since one index addresses both.
 */
package com.pribevia.radioapp;

import android.app.Activity;
import android.content.Context;

/** The app's themes: the current one's index, and the app's name. */
public class ThemeSettings {

    /** Names of the themes, by index; THEME_STYLES holds their styles. */
    static final String[] THEME_NAMES = { "material" };
    private static final int[] THEME_STYLES = { R.style.AppTheme };

    /** Index of the theme the context runs, -1 when it runs none of the app's themes. */
    public static int getThemeIndex(Context context) {
        // Only an activity can declare its own theme, so only it goes through the component
        // lookup; a service or application context has just the application theme.
        int themeResId = (context instanceof Activity) ?
                ThemeUtils.getThemeResId((Activity) context) :
                context.getApplicationInfo().theme;
        // With the single style the table holds, the result is always 0 or -1.
        for (int index = 0; index < THEME_STYLES.length; index++) {
            if (THEME_STYLES[index] == themeResId) {
                return index;
            }
        }
        return -1;
    }

    /** The app's name as its launcher shows it; every theme keeps the same name. */
    public static String getAppName(Context context, int index) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
