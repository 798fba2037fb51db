/*
 * Counts touch-down events on a view and opens DebugLogActivity on the fifth one, then starts
 * counting from zero again.
 */
package com.prinevia.zips.ui.activation;

import android.view.MotionEvent;
import android.view.View;

import com.prinevia.zips.ui.DebugLogActivity;

class DebugTapListener implements View.OnTouchListener {
    final ActivationFragment fragment;
    /**
     * The count has no time limit, so five taps spread over any length of time still open the log.
     */
    int tapCount;

    DebugTapListener(ActivationFragment fragment) {
        this.fragment = fragment;
        this.tapCount = 0;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            tapCount++;
            if (tapCount >= 5) {
                tapCount = 0;
                DebugLogActivity.start(view.getContext());
            }
        }
        // Returning false leaves the touch unconsumed, so the view still handles it normally.
        return false;
    }
}
