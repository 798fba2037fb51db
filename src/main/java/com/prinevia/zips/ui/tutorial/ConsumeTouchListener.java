/*
 * Swallows every touch on the view it is set on by returning true, so the tutorial ViewPager
 * cannot be swiped and pages change only from code.
 */
package com.prinevia.zips.ui.tutorial;

import android.view.MotionEvent;
import android.view.View;

class ConsumeTouchListener implements View.OnTouchListener {
    final ZipsTutorialActivity activity;

    ConsumeTouchListener(final ZipsTutorialActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Consume all touch events to disable swipe
        return true;
    }
}
