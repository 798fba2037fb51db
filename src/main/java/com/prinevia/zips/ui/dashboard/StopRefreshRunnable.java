/*
 * Posted 750 ms after a pull to hide the refresh spinner; the gesture stays disabled until the
 * enable task runs.
 */
package com.prinevia.zips.ui.dashboard;

class StopRefreshRunnable implements Runnable
{
    final DashboardRefreshListener overlay;

    StopRefreshRunnable(DashboardRefreshListener owner)
    {
        overlay = owner;
    }

    @Override
    public void run()
    {
        overlay.refreshLayout.setRefreshing(false);
    }
}
