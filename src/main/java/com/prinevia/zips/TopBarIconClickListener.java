/*
 * Handles taps on the top-bar icon. On any screen other than the dashboard or splash fragment the
 * tap acts as a back press, and on every screen it closes the slide-out menu if it is open.
 */
package com.prinevia.zips;

import android.support.v4.app.Fragment;
import android.view.View;

import com.prinevia.zips.ui.SplashFragment;
import com.prinevia.zips.ui.dashboard.DashboardFragment;

class TopBarIconClickListener implements View.OnClickListener {
    final ZipsActivity activity;

    TopBarIconClickListener(ZipsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Fragment fragment = activity.getCurrentFragment();
        ZipsActivity.logDebug("topbariconClickListener: " + fragment);
        // A null current fragment fails both instanceof checks, so it also triggers a back press.
        if (!(fragment instanceof DashboardFragment) && !(fragment instanceof SplashFragment)) {
            activity.onBackPressed();
        }
        if (activity.slideOutMenu.isOpen()) {
            activity.slideOutMenu.close();
        }
    }
}
