/*
 * Opens DebugLogActivity on a click, using the clicked view's context; the activity reference is
 * held but not used.
 */
package com.prinevia.zips.ui.menu;

import android.view.View;

import com.prinevia.zips.ui.DebugLogActivity;

class DebugLogClickListener implements View.OnClickListener {
    final AdvancedDetailsActivity activity;

    DebugLogClickListener(AdvancedDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        DebugLogActivity.start(view.getContext());

    }
}
