/*
 * Click handler for the dashboard network tile; every tap pushes a newly created network detail
 * fragment onto the app navigator.
 */
package com.prinevia.zips.ui.dashboard;

import android.view.View;

import com.prinevia.zips.framework.FrameworkUtils;
import com.prinevia.zips.ui.DetailNetworkFragment;

/** Shows the more info fragment for the network widget. */
class ThreatsClickListener implements View.OnClickListener
{
    final DashboardFragment fragment;

    ThreatsClickListener(DashboardFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {
        FrameworkUtils.getNavigator().pushFragment(new DetailNetworkFragment());
    }
}
