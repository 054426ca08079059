/*
 * Subclasses supply the layout, the toolbar switch, the parent screens and the analytics texts
 * through abstract hooks, and this base turns them into lifecycle behaviour. The toolbar is looked
 * up only when isToolbarEnabled is true, so a screen whose layout lacks R.id.toolbar must return
 * false. getParentClassName serves twice: in onCreate to show the Up arrow, and in
 * onOptionsItemSelected to reopen the parent. The delayed ad load is posted in onStart and
 * withdrawn in onStop, so it fires only if the screen stays started for the full delay.
 */
package com.pribevia.radioapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's layout, makes its toolbar the action bar
 * with Up to the parent screen, reports the toolbar colours through onToolbarSwatchReady and
 * schedules onDelayedAdLoad a short while after each start.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * One second from onStart to onDelayedAdLoad.
     */
    private static final long DELAYED_AD_LOAD_MILLIS = 1000L;

    private final Handler delayedAdHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether the app runs the theme of a given name. */
    public static class ThemeChecker {
        public boolean matches(Context context, String name) {
            // -1 means no theme index is known, and it is checked before THEME_NAMES is indexed,
            // so the array is never read at -1.
            int index = ThemeSettings.getThemeIndex(context);
            return index != -1 && ThemeSettings.THEME_NAMES[index].equals(name);
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** Class names of the screens that Up may lead to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Called once the toolbar's colours are known; -1 for a colour that is not. The app takes no
     * swatch from an image, so the swatch is always -1.
     */
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
    }

    /** Called a short while after the screen starts; the screens load their content ads here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // The Up arrow shows only when some parent other than this screen is reachable.
            getSupportActionBar().setDisplayHomeAsUpEnabled(getParentClassName() != null);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // The accent is known when the theme names a toolbar theme.
            int accentColor = -1;
            // A result of 0 is taken as no toolbar theme, and the accent then stays -1.
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
            // This runs in onPostCreate, after the subclass's onCreate has finished, so an
            // override can use the views that onCreate set up.
            onToolbarSwatchReady(-1, accentColor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // It is posted again on every start, so a screen that comes back to the front reloads its
        // ads one second later.
        delayedAdHandler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    @Override
    protected void onStop() {
        // The pending load is withdrawn before stopping, so a screen stopped within the second
        // never runs onDelayedAdLoad for that start.
        delayedAdHandler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    /** Sets the toolbar's title. */
    protected void setToolbarTitle(int titleResId) {
        // The action bar, when there is one, shows the screen's title.
        setTitle(titleResId);
    }

    /** The screens' menu hook; showMenu tells whether the menu is shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The menu shows only when both the base activity and the screen's showMenu flag allow it.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String parentClassName = getParentClassName();
        // Only the home (Up) item is handled here, and only when a parent exists; every other item
        // goes to the superclass.
        if (item.getItemId() == android.R.id.home && parentClassName != null) {
            Intent intent = new Intent().setClassName(this, parentClassName);
            // CLEAR_TOP reuses the parent if it is already in the task and drops the screens above
            // it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first parent screen other than this one, or null when Up is not offered. */
    private String getParentClassName() {
        if (!isParentReachable()) {
            return null;
        }
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                // A screen listed among its own parents is skipped. For example, the names {this
                // class, A} give A, and a list holding only this class gives null.
                if (!getClass().getName().equals(name)) {
                    return name;
                }
            }
        }
        return null;
    }
}
