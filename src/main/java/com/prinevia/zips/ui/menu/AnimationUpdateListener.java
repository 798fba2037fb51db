/*
 * Passes the sweep's current animated fraction to every radar point on each animation frame.
 */
package com.prinevia.zips.ui.menu;

import android.animation.ValueAnimator;

class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final RadarFragment radar;

    AnimationUpdateListener(RadarFragment radar) {
        this.radar = radar;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {

        // This is the interpolated fraction of the current cycle; AnimationListener resets the
        // points when a new cycle begins.
        float ratio = valueAnimator.getAnimatedFraction();

        for (RadarFragment.RadarPoint point : radar.points)
            point.onSweep(ratio);
    }
}
