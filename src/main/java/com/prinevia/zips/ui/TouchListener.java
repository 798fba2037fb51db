package com.prinevia.zips.ui;

import android.view.MotionEvent;
import android.view.View;

import com.prinevia.zips.ui.util.FeatureFlags;

import java.util.concurrent.TimeUnit;

/**
 * Posts a delayed login cancel on press; five taps open the debug log in debug builds.
 */
class TouchListener implements View.OnTouchListener {

    final SplashFragment owner;

    /**
     * Number of times user hit spinner
     */
    int tapCount;

    private final long holdDurationMillis;
    final Runnable cancelRunnable;

    TouchListener(final SplashFragment owner) {
        this.owner = owner;
        this.tapCount = 0;
        // The press must last this long before the posted cancel runs.
        this.holdDurationMillis = TimeUnit.SECONDS.toMillis(3);
        this.cancelRunnable = new CancelLoginRunnable(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Each press posts the cancel three seconds ahead. Releasing sooner removes it, so only a
        // hold of at least 3 s cancels the login.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            SplashFragment.log("\tPosting delayed cancel...");
            tapCount++;

            // The fifth press resets the count and drops the pending cancel. Nothing else in this
            // class resets the count, so presses need not be close together.
            if (tapCount >= 5) {
                tapCount = 0;

                //cancel the pending login cancel
                v.removeCallbacks(cancelRunnable);

                //only do this if we're running a debug build
                if (FeatureFlags.isDebugBuild()) {
                    DebugLogActivity.start(v.getContext());
                }
            } else {
                v.postDelayed(cancelRunnable, holdDurationMillis);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // For example, a press down at 1000 ms and up at 2500 ms lasts 1500 ms, which is under
            // 3000, so the cancel is removed.
            final long duration = event.getEventTime() - event.getDownTime();
            SplashFragment.log("\tduration=" + duration);
            if (duration < holdDurationMillis) {
                //remove any pending requests
                SplashFragment.log("\tRemoving the cancel request.");
                v.removeCallbacks(cancelRunnable);
            }
        }

        //Note: returning false allows onClick() from the button to also be triggered
        return false;
    }
}
