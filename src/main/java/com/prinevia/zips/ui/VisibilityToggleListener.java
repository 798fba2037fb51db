/*
 * Fades a given view in or out when clicked. A view that is not VISIBLE, whether INVISIBLE or
 * GONE, fades in over 300; a visible one fades out over 150.
 */
package com.prinevia.zips.ui;

import android.view.View;

import com.prinevia.zips.ui.util.ViewAnimator;

//An onClickListener implementation that fades the given view in or out
class VisibilityToggleListener implements View.OnClickListener {
    final ActiveThreatListFragment.ThreatListAdapter owner;
    final View view;

    VisibilityToggleListener(ActiveThreatListFragment.ThreatListAdapter owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (this.view.getVisibility() != View.VISIBLE) {
            ViewAnimator.fadeInView(this.view, 300);
        }
        else {
            ViewAnimator.fadeOutView(this.view, 150);
        }
    }
}
