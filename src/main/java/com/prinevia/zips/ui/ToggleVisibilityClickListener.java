/*
 * Toggles a stored target view with a fade, fading it in with duration 300 when it is not visible
 * and out with 150 when it is.
 */
package com.prinevia.zips.ui;

import android.view.View;

import com.prinevia.zips.ui.util.ViewAnimator;

class ToggleVisibilityClickListener implements View.OnClickListener {

    final ThreatListFragment host;
    final View view;

    ToggleVisibilityClickListener(ThreatListFragment host, View view) {
        this.host = host;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        // INVISIBLE and GONE both count as hidden; the clicked view v is ignored in favour of the
        // stored target.
        if(view.getVisibility() != View.VISIBLE) {
            ViewAnimator.fadeInView(view, 300);
        } else {
            ViewAnimator.fadeOutView(view, 150);
        }
    }
}
