/*
 * Runs an action on the main thread again and again. Each run of runnable calls the action and
 * then reposts itself after intervalMillis while running is true, so clearing running ends the
 * loop once the current run is over.
 */
package com.pribevia.radioapp;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeats an action on the main thread every intervalMillis while running is set. The owner
 * starts it by posting runnable to handler and stops it by removing runnable and clearing running.
 */
public class Blinker {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public boolean running;
    public long intervalMillis = 500L;

    public Blinker(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    // intervalMillis is read at every repost, so a new value applies from the next
                    // delay onward.
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
