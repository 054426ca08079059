/*
 * Robolectric tests of how the screens set up: the radio screen's title, its missing Up arrow and
 * its accent tinting, the Up action of the screen tested second starting the radio screen, and the
 * content-ad container staying hidden after its delayed load on both screens. The radio screen
 * needs AudioService bound through AndroidHost before it is built.
 */
package com.pribevia.radioapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
    @After
    public void tearDown() {
        // Destroys the bound AudioService and clears the shared broadcast manager, so no test sees
        // the last one's services.
        AndroidHost.shutdown();
    }

    private static Radio265249 radio() {
        // Binding first lets the activity's bindService reach a live AudioService while setup
        // runs.
        AndroidHost.bind(AudioService.class);
        return Robolectric.buildActivity(Radio265249.class).setup().get();
    }

    private static void assertScreen(AndromoActivity a, int title, boolean up) {
        assertEquals(a.getString(title), ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
        // The Up arrow shows exactly when the DISPLAY_HOME_AS_UP bit is set in the action bar's
        // options.
        assertEquals(up, (a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void radioOpensTitledWithToolbarAccentAndNoUp() {
        Radio265249 a = radio();
        assertScreen(a, R.string.Radio265249_activity_title, false);
        int accent = ContextCompat.getColor(a, R.color.toolbar_accent);
        // SRC_IN paints the accent wherever the icon has pixels and keeps their alpha, so the play
        // icon takes the accent colour.
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN),
                ((ImageView) a.findViewById(R.id.play)).getColorFilter());
        assertEquals(accent, ((TextView) a.findViewById(R.id.time_current)).getCurrentTextColor());
    }

    @Test
    public void webScreenUpStartsRadio() {
        Facebook70102 a = Robolectric.buildActivity(Facebook70102.class).setup().get();
        assertScreen(a, R.string.Facebook70102_activity_title, true);
        // android.R.id.home is the menu id the action bar gives its Up button.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals(Radio265249.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void contentAdsStayHiddenAfterDelayedLoad() {
        // Pass 0 builds the radio screen and pass 1 the other screen; both must pass the same
        // checks.
        for (int i = 0; i < 2; i++) {
            AndromoActivity a = (i == 0) ? radio() : Robolectric.buildActivity(Facebook70102.class).setup().get();
            LinearLayout ad = a.findViewById(R.id.contentAdLayout);
            assertEquals(View.GONE, ad.getVisibility());
            // Shown with a child: the delayed load must empty and hide it again.
            ad.addView(new View(a));
            ad.setVisibility(View.VISIBLE);
            // Two seconds of main-looper time let the delayed ad load run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(View.GONE, ad.getVisibility());
            assertEquals(0, ad.getChildCount());
        }
    }
}
