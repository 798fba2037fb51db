/*
 * Opens DebugLogActivity on a long press, starting it from the pressed view's context.
 */
package com.prinevia.zips.ui.menu;

import android.view.View;

import com.prinevia.zips.ui.DebugLogActivity;

class DebugLogLongClickListener implements View.OnLongClickListener {
    final AdvancedDetailsActivity activity;

    DebugLogLongClickListener(AdvancedDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View view) {

        DebugLogActivity.start(view.getContext());

        // Returning false reports the long press as not consumed, so the view may still go on to
        // handle it as a normal click.
        return false;
    }
}
