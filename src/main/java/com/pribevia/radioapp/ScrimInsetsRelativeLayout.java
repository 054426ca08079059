/*
 * A RelativeLayout that covers the system-window inset areas with one scrim drawable, so children
 * can draw under the status and navigation bars while those edges stay tinted. fitSystemWindows
 * saves the insets in place of applying padding and turns drawing on only when a drawable is
 * present. draw lays four strips over the rendered children.
 */
package com.pribevia.radioapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    /**
     * Callback that can be registered with
     * {@link ScrimInsetsRelativeLayout#setOnInsetsCallback(com.pribevia.radioapp.ScrimInsetsRelativeLayout.OnInsetsCallback) setOnInsetsCallback}.
     */
    public interface OnInsetsCallback {
    }

    /**
     * Comes from the insetForeground attribute; null means no scrim is ever drawn.
     */
    private Drawable scrimDrawable;
    /**
     * Scratch Rect reused for each strip, so drawing allocates nothing.
     */
    private Rect scrimBounds = new Rect();
    /**
     * Stored copy of the latest insets. It is null until fitSystemWindows is called, and no scrim
     * is drawn while null.
     */
    private Rect insets;
    private ScrimInsetsRelativeLayout.OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Reads the ScrimInsetsFrameLayout styleable, the same attribute set the frame and linear
        // variants use.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array == null) {
            return;
        }
        scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        array.recycle();
        // Drawing starts disabled; fitSystemWindows re-enables it once a drawable and insets are
        // both known.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stored as a copy, independent of the caller's Rect.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, and since super is not called the layout receives no
        // padding, so children draw beneath the bars.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are painted first, with the scrim strips drawn above them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();
            // The canvas is shifted by the scroll offset so the strips stay at the visible edges,
            // then restored to its saved state.
            canvas.translate(getScrollX(), getScrollY());

            // Draw top scrim
            scrimBounds.set(0, 0, width, insets.top);
            // Example: width 1080, height 1920, insets top 63, bottom 126, left 0, right 0 give a
            // top strip (0,0,1080,63) and a bottom strip (0,1794,1080,1920); the side strips are
            // empty.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Draw bottom scrim
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Draw left scrim
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // Side strips stop at the top and bottom bands, so no area is painted twice.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Draw right scrim
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The drawable gets this view as callback while attached so it can trigger redraws;
            // the link is removed on detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Stores the callback; this layout does not invoke it.
     */
    public void setOnInsetsCallback(ScrimInsetsRelativeLayout.OnInsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }
}
