/*
 * Click handler that fades out the view passed to its constructor, not the clicked one, through
 * ViewAnimator with a duration argument of 100.
 */
package com.prinevia.zips.ui;

import android.view.View;

import com.prinevia.zips.ui.util.ViewAnimator;

class ViewAnimationClickListener implements View.OnClickListener {

    final PermissionJustificationActivity activity;
    final View view;

    ViewAnimationClickListener(final PermissionJustificationActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        ViewAnimator.fadeOutView(view, 100L);
    }
}
