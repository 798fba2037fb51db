/*
 * Handles a pull on the dashboard. It disables the gesture and asks the app to read commands with
 * an empty argument. Two delayed tasks follow: one clears the spinner after 750 ms and one
 * re-enables refresh after 5 s, so no new pull can start within five seconds.
 */
package com.prinevia.zips.ui.dashboard;

import android.support.v4.widget.SwipeRefreshLayout;

import com.prinevia.zips.ZipsApp;

/**
 * Handles pull-to-refresh on the dashboard.
 */
class DashboardRefreshListener implements SwipeRefreshLayout.OnRefreshListener
{
    final DashboardFragment fragment;

    final SwipeRefreshLayout refreshLayout;

    DashboardRefreshListener(DashboardFragment fragment, SwipeRefreshLayout refreshLayout)
    {
        this.fragment = fragment;
        this.refreshLayout = refreshLayout;
    }

    @Override
    public void onRefresh()
    {
        DashboardFragment.log("onRefresh called from SwipeRefreshLayout");

        // Disabling first blocks a second pull until EnableRefreshRunnable runs 5000 ms later.
        refreshLayout.setEnabled(false);
        refreshLayout.postDelayed(new EnableRefreshRunnable(this), 5000);

        ZipsApp.getInstance().readCommands("");

        // remove the refresh spinner after .75 seconds
        refreshLayout.postDelayed(new StopRefreshRunnable(this), 750);
    }
}
