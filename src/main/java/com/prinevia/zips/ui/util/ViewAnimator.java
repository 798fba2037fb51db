/*
 * Static helpers that show, hide, enable and disable views through alpha changes. Each fade is
 * skipped when the view already has the target visibility, and the default fade length is 150 ms.
 */
package com.prinevia.zips.ui.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.prinevia.zips.ZipsApp;

public class ViewAnimator {

    public static void disable(View view){
        view.setAlpha(0.5f);
        view.setEnabled(false);
    }

    public static void fadeOutView(View aView, long duration) {
        if (aView.getVisibility() == View.VISIBLE) {
            // A non-positive duration hides the view at once with GONE instead of animating.
            if (duration > 0) {
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(aView, View.ALPHA, 1F, 0F);
                objectAnimator.addListener(new HideViewListener(aView));
                objectAnimator.setDuration(duration);
                objectAnimator.start();
            } else {
                aView.setVisibility(View.GONE);
            }
        }
    }

    public static void crossFade(View showView, View hideView){
        if (showView != null) {
            if (showView.getVisibility() != View.VISIBLE) {
                // Passing null still matters. setListener replaces the listener on the view's
                // shared ViewPropertyAnimator, so a HideOnAnimationEndAdapter left from an earlier
                // hide of this view is cleared.
                Animator.AnimatorListener listener = null;
                if (ZipsApp.getInstance().isAccessibilityEnabled()) {
                    listener = new FocusRestoreListener(showView);
                }

                // Setting alpha to 0 before making the view VISIBLE keeps it from showing at full
                // opacity before the fade starts.
                showView.setAlpha(0f);
                showView.setVisibility(View.VISIBLE);
                showView.animate().alpha(1f).setDuration(150).setListener(listener);
            }
        }

        if (hideView != null) {
            if(hideView.getVisibility() == View.VISIBLE){
                hideView.animate().alpha(0f).setDuration(150).setListener(new HideOnAnimationEndAdapter(hideView));
            }
        }


    }

    public static void enable(View view){
        view.setAlpha(1f);
        view.setEnabled(true);
    }

    public static void fadeInView(View aView, long duration) {
        // The fade starts from alpha 0 whatever the current alpha is. ShowAnimatorListener
        // receives the view while it is still INVISIBLE or GONE.
        if (aView.getVisibility() == View.INVISIBLE || aView.getVisibility() == View.GONE) {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(aView, View.ALPHA, 0F, 1F);
            objectAnimator.addListener(new ShowAnimatorListener(aView));
            if (duration > 0) {
                objectAnimator.setDuration(duration);
            } else {
                // Non-positive durations fall back to 1 ms.
                objectAnimator.setDuration(1);
            }
            objectAnimator.setInterpolator(new LinearInterpolator());
            objectAnimator.start();
        }
    }

    public static void fadeOut(View view){
        fadeOutView(view, 150);
    }

    public static void fadeIn(View view){
        fadeInView(view, 150);
    }
}
