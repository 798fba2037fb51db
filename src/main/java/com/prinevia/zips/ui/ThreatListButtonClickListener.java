/*
 * Forwards a click on the threat list's button to the fragment's confirmClearLog.
 */
package com.prinevia.zips.ui;

import android.view.View;

class ThreatListButtonClickListener implements View.OnClickListener {

    final ThreatListFragment host;

    ThreatListButtonClickListener(ThreatListFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        host.confirmClearLog();
    }

}
