/*
 * Opens the system Wi-Fi network picker when the details panel's connect button is tapped,
 * starting it from the panel root view's context.
 */
package com.prinevia.zips.ui.dangerzone;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;

class ConnectClickListener implements View.OnClickListener {

    final DangerZoneDetails details;

    ConnectClickListener(DangerZoneDetails details) {
        this.details = details;
    }

    @Override
    public void onClick(View v) {

        Intent wifiPickerIntent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
        details.root.getContext().startActivity(wifiPickerIntent);
    }
}
