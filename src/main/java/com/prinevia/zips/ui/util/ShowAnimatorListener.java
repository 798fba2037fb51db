package com.prinevia.zips.ui.util;

import android.animation.Animator;
import android.view.View;

/**
 * Makes the view VISIBLE when the animation starts, so a fade-in is seen. The other callbacks do
 * nothing. The counterpart of HideViewListener.
 */
final class ShowAnimatorListener implements Animator.AnimatorListener {
    final View view;

    ShowAnimatorListener(View view) {
        this.view = view;
    }

    public void onAnimationCancel(Animator animation) {
    }

    public void onAnimationEnd(Animator animation) {
    }

    public void onAnimationRepeat(Animator animation) {
    }

    public void onAnimationStart(Animator animation) {
        this.view.setVisibility(View.VISIBLE);
    }
}
