/*
 * Marks the detail screen's app package as ignored through the app singleton, then pops the detail
 * fragment off the navigation stack.
 */
package com.prinevia.zips.ui;

import android.view.View;

import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.framework.FrameworkUtils;

class IgnoreAppClickListener implements View.OnClickListener {

    final ThreatDetailFragment fragment;

    IgnoreAppClickListener(ThreatDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ZipsApp.getInstance().setIgnored(fragment.threat.getPackageName());
        FrameworkUtils.getNavigator().popFragment(true);
    }
}
