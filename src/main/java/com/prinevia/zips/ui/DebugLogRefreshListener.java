/*
 * Connects the swipe-to-refresh gesture to DebugLogFragment.reloadLogs, whose adapter update also
 * stops the refresh spinner.
 */
package com.prinevia.zips.ui;

import android.support.v4.widget.SwipeRefreshLayout;

/**
* Refresher that reloads the logs when invoked
*/
class DebugLogRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final DebugLogFragment fragment;

    DebugLogRefreshListener(DebugLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        fragment.reloadLogs();
    }
}
