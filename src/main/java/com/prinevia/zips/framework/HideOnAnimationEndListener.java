package com.prinevia.zips.framework;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Hides the bar only after its fade has finished.
 */
class HideOnAnimationEndListener extends AnimatorListenerAdapter
{
        final ZFrameworkFragmentActivity host;
        final View view;

        HideOnAnimationEndListener(ZFrameworkFragmentActivity host, View view) {
                this.host = host;
                this.view = view;
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
                // The view stays in layout until here. Its alpha stays 0 until crossFade resets
                // it on the next show.
                view.setVisibility(View.GONE);
        }
}
