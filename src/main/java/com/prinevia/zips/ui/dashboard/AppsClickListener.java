/*
 * Click handler for the dashboard apps tile; each tap pushes a newly created app detail fragment
 * onto the app navigator.
 */
package com.prinevia.zips.ui.dashboard;

import android.view.View;

import com.prinevia.zips.framework.FrameworkUtils;
import com.prinevia.zips.ui.scanner.DetailAppFragment;

/** Shows the more info fragment for the apps widget. */
class AppsClickListener implements View.OnClickListener
{
    final DashboardFragment fragment;

    AppsClickListener(DashboardFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {
        FrameworkUtils.getNavigator().pushFragment(new DetailAppFragment());
    }
}
