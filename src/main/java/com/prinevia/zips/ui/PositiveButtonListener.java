/*
 * Handles the threat popup's positive button by logging the press through
 * ThreatPopupActivity.logDebug and then calling popQueuedIntent on the activity.
 */
package com.prinevia.zips.ui;

import android.view.View;

class PositiveButtonListener implements View.OnClickListener {
    final ThreatPopupActivity activity;

    PositiveButtonListener(ThreatPopupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ThreatPopupActivity.logDebug("Button Pressed: POSITIVE");

        activity.popQueuedIntent();
    }
}
