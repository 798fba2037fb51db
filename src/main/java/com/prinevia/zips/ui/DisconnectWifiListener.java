/*
 * Click handler that turns Wi-Fi off through the owning fragment's WifiManager and then disables
 * that fragment's disconnect button.
 */
package com.prinevia.zips.ui;

import android.view.View;

/**
 * Disables wifi when clicked.
 */
class DisconnectWifiListener implements View.OnClickListener {

    final DetailNetworkFragment owner;

    DisconnectWifiListener(DetailNetworkFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        DetailNetworkFragment.log("Disconnected wifi by user action");
        owner.wifiManager.setWifiEnabled(false);
        owner.disconnectButton.setEnabled(false);
    }
}
