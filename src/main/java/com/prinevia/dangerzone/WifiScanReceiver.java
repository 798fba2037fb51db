/*
 * On a scan-results broadcast, replaces the manager's scan cache with WifiManager's current
 * results keyed by lowercase BSSID, the form getScanResult and NearbyRequestListener look up. With
 * no WifiManager the cache is left untouched.
 */
package com.prinevia.dangerzone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;

class WifiScanReceiver extends BroadcastReceiver {
    final DangerZoneManager manager;

    WifiScanReceiver(DangerZoneManager manager) {
        this.manager = manager;
    }

    public void onReceive(Context c, Intent intent) {
        try {
            if(manager.wifiManager == null) {
                return;
            }

            DangerZoneManager.log("Got ScanResults: " + manager.scanResults.size());
            // Cleared first so that access points no longer in range drop out; a repeated BSSID
            // keeps the last result. Any Throwable is logged instead of escaping onReceive.
            manager.scanResults.clear();
            for (ScanResult result : manager.wifiManager.getScanResults()) {
                DangerZoneManager.log("\tResult: " + result.BSSID);
                manager.scanResults.put(result.BSSID.toLowerCase(), result);
            }
        } catch(Throwable e) {
            DangerZoneManager.log("WifiScanReceiver: " + e.toString());
        }
    }
}
