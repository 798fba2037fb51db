/*
 * Touch listener that marks every touch as consumed, so the view it is attached to never runs its
 * own touch or click handling.
 */
package com.prinevia.zips.ui.menu;

import android.view.MotionEvent;
import android.view.View;

class MenuTouchBlocker implements View.OnTouchListener {

    final SlideOutMenu activity;

    MenuTouchBlocker(SlideOutMenu activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
