/*
 * Click handler that turns Wi-Fi off through the system WifiManager when the user picks that
 * action, logs a warning, and then moves the threat popup on with popQueuedIntent.
 */
package com.prinevia.zips.ui;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;

import com.prinevia.logging.Logger;

class DisableWifiClickListener implements View.OnClickListener {

    final ThreatPopupActivity activity;

    DisableWifiClickListener(ThreatPopupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The Wi-Fi service is fetched from the application context, not from the activity itself.
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        Logger.logWarning("Disconnected wifi by user action");
        activity.popQueuedIntent();
    }
}
