/*
 * Click handler for the dashboard device tile; every tap pushes a newly created device detail
 * fragment onto the app navigator.
 */
package com.prinevia.zips.ui.dashboard;

import android.view.View;

import com.prinevia.zips.framework.FrameworkUtils;
import com.prinevia.zips.ui.DeviceDetailFragment;

/**
 * Shows the more info fragment for the device widget.
 */
class SettingsClickListener implements View.OnClickListener
{
    final DashboardFragment fragment;

    SettingsClickListener(DashboardFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {
        FrameworkUtils.getNavigator().pushFragment(new DeviceDetailFragment());
    }
}
