/*
 * Closes the details panel on any touch of its glass pane, returning true so the touch is consumed
 * there.
 */
package com.prinevia.zips.ui.dangerzone;

import android.view.MotionEvent;
import android.view.View;

class GlassPaneTouchListener implements View.OnTouchListener {

    final DangerZoneDetails details;

    GlassPaneTouchListener(DangerZoneDetails details) {
        this.details = details;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        DangerZoneDetails.log("onTouch()");
        details.hide();
        return true;
    }
}
