/*
 * Resets every radar point each time the sweep animation repeats, so the points start each new
 * sweep fresh; the other callbacks do nothing.
 */
package com.prinevia.zips.ui.menu;

import android.animation.Animator;

class AnimationListener implements Animator.AnimatorListener {
    final RadarFragment radar;

    AnimationListener(RadarFragment radar) {
        this.radar = radar;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

        // Reads the radar's live points list, so points added or removed by RadarThreatsRunnable
        // are picked up on the next repeat.
        for (RadarFragment.RadarPoint point : radar.points)
            point.reset();

    }
}
