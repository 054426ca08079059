/*
 * Checks that the three ScrimInsets layouts (frame, linear and relative) behave the same way when
 * given an insetForeground color. Each records system-window insets without turning them into
 * padding, starts drawing once insets arrive, and paints that color over the inset strips at the
 * edges while the child shows in between. Native graphics mode makes draw() produce real pixels
 * for the samples.
 */
package com.pribevia.radioapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutsTest {

    @Test
    public void insetsAreTakenAndTheScrimCoversTheirStrips() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        // Each layout gets the same red foreground attribute and a 100x100 blue child.
        ViewGroup[] layouts = {new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs), new ScrimInsetsRelativeLayout(activity, attrs)};
        for (ViewGroup layout : layouts) {
            View child = new View(activity);
            child.setBackgroundColor(Color.BLUE);
            layout.addView(child, new ViewGroup.LayoutParams(100, 100));
            // No insets yet: nothing of the scrim is drawn.
            assertTrue(layout.willNotDraw());
            // Rect(left 0, top 10, right 5, bottom 20), consumed (true); the samples then fall at
            // y=5 inside the top strip, y=85 inside the bottom band 80–100, x=97 inside the right
            // band 95–100, and the center in no strip.
            assertTrue(fit(layout, new Rect(0, 10, 5, 20)));
            assertFalse(layout.willNotDraw());
            // The insets are recorded, not turned into padding.
            assertEquals(0, layout.getPaddingTop());
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 100);
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            assertEquals(Color.RED, bitmap.getPixel(50, 5));   // top strip
            assertEquals(Color.RED, bitmap.getPixel(50, 85));  // bottom strip
            assertEquals(Color.RED, bitmap.getPixel(97, 50));  // right strip
            assertEquals(Color.BLUE, bitmap.getPixel(50, 50)); // the child between them
        }
    }

    /**
     * View declares fitSystemWindows protected, so the call goes through each concrete type; a
     * layout of any other type fails the final cast.
     */
    private static boolean fit(ViewGroup layout, Rect insets) {
        if (layout instanceof ScrimInsetsFrameLayout) {
            return ((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets);
        }
        if (layout instanceof ScrimInsetsLinearLayout) {
            return ((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets);
        }
        return ((ScrimInsetsRelativeLayout) layout).fitSystemWindows(insets);
    }
}
