/*
 * Finishes each maxLines animation of an ExpandableTextView. After a collapse it turns scrolling
 * off and shows the fading edge, after an expand it turns scrolling on, and at both start and end
 * it refreshes the more-text indicator.
 */
package com.prinevia.zips.ui.util;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.view.View;

/* package */ class ExpandAnimationListener implements Animator.AnimatorListener {
    final ExpandableTextView owner;

    ExpandAnimationListener(ExpandableTextView owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        ExpandableTextView.log("onAnimationStart()");
        this.owner.updateMinimizedIndicator();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onAnimationEnd(Animator animator) {
        ExpandableTextView.log("onAnimationEnd()");
        // Read at animation end, when maxLines has reached its target, so this tells which way the
        // animation went.
        if (this.owner.isMinimized()) {
            this.owner.setVerticalScrollBarEnabled(false);
            this.owner.setVerticalFadingEdgeEnabled(true);
            this.owner.setMovementMethod(null);
            // Clearing the movement method also clears clickability; keep taps working when the view toggles itself.
            this.owner.setClickable(this.owner.hasOnClickListeners());

            // With zero minimized lines the view is hidden entirely; the click listener makes it
            // VISIBLE again before expanding.
            if (this.owner.minLines == 0) {
                this.owner.setVisibility(View.GONE);
            }
        } else {
            this.owner.setVerticalScrollBarEnabled(true);
            this.owner.setVerticalFadingEdgeEnabled(false);
            this.owner.setMovementMethod(new ScrollingMovementMethod());
        }

        this.owner.updateMinimizedIndicator();
    }

    @Override
    public void onAnimationCancel(Animator animator) {}

    @Override
    public void onAnimationRepeat(Animator animator) {}
}
