/*
 * Consumes every touch on the panel's detail area by returning true, so the touch goes no further.
 */
package com.prinevia.zips.ui.dangerzone;

import android.view.MotionEvent;
import android.view.View;

class MarkerDetailTouchListener implements View.OnTouchListener {

    final DangerZoneDetails details;

    MarkerDetailTouchListener(DangerZoneDetails details) {
        this.details = details;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }


}
