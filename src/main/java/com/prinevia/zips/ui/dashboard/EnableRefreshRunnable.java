/*
 * Posted by the refresh listener five seconds after a pull to turn the pull-to-refresh gesture
 * back on.
 */
package com.prinevia.zips.ui.dashboard;

class EnableRefreshRunnable implements Runnable
{
    final DashboardRefreshListener overlay;

    EnableRefreshRunnable(DashboardRefreshListener owner)
    {
        overlay = owner;
    }

    @Override
    public void run()
    {
        overlay.refreshLayout.setEnabled(true);
    }
}
