/*
 * Handles the trust-network choice in the threat popup. It reads the current address from
 * NetworkUIHelper.getWifiAddress, logs it, adds it to the ignore list through
 * ThreatPopupActivity.addToIgnoreList using the application context, and then calls
 * popQueuedIntent on the activity.
 */
package com.prinevia.zips.ui;

import android.view.View;

import com.prinevia.zips.ui.util.NetworkUIHelper;

class TrustNetworkListener implements View.OnClickListener {
    final ThreatPopupActivity activity;

    TrustNetworkListener(ThreatPopupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ThreatPopupActivity.logDebug("Trust Network Selected: " + NetworkUIHelper.getWifiAddress());

        // The application context is passed instead of the activity itself, so the ignore-list
        // call does not depend on this popup's lifetime.
        ThreatPopupActivity.addToIgnoreList(activity.getApplicationContext(), NetworkUIHelper.getWifiAddress());

        activity.popQueuedIntent();
    }
}
