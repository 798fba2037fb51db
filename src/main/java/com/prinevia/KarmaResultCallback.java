package com.prinevia;

import android.text.TextUtils;

import com.prinevia.alerts.WifiHelper;
import com.prinevia.logging.StatsStore;

/**
 * Handles one decoy-scan result. It updates the shared detection time, reports nearby rogue access
 * points, then reports the connected network if it is rogue, once per BSSID.
 */
class KarmaResultCallback implements DecoyNetworkTask.ResultCallback {
    final KarmaDetector detector;

    KarmaResultCallback(KarmaDetector detector) {
        this.detector = detector;
    }

    @Override
    public void onResult(WifiScanResult result) {

        KarmaDetector.log("onResult(): " + result.toString());

        // An empty scan list is not treated as an error, so it takes the normal path and still
        // checks the connected network.
        boolean isScanError = result.isError() && WifiScanResult.ScanError.EMPTY_SCAN_LIST != result.error;
        if(!isScanError) {
            KarmaDetector.lastDetectionTime = System.currentTimeMillis();

            final boolean hasResults = result.hasResults();
            if (hasResults) {
                KarmaDetector.log("\tDetected a nearby Rogue Access Point.");
                detector.notifyNearbyAccessPoints(result);
            }

            // After notifying Nearby AP (if any) -- check if the connected network is an Rogue Network
            if(!detector.isRogueNetwork(result)) {
                return;
            }

            KarmaDetector.log("\tConnected to a Rogue Access Point.");

            // check if this is a new connection or a reconnect
            final String oldBSSID = WifiHelper.getBssid(detector.context);
            final String newBSSID = StatsStore.getStringStat("STAT_ROGUE_CONNECTED_WIFI_BSSID");

            // Reports only when the current BSSID, compared case-insensitively, differs from the
            // one stored at the last report, so a reconnect to the same rogue access point stays
            // silent.
            if(!TextUtils.equals(oldBSSID.toUpperCase(), newBSSID.toUpperCase())) {
                // this is a different BSSID -- so probably a new Connection
                // report the threat and update the last connection
                StatsStore.setStringStat("STAT_ROGUE_CONNECTED_WIFI_BSSID", WifiHelper.getBssid(detector.context));
                detector.notifyRogueAccessPoint(result.getBssid(), result.getSsid(), result.getFrequency());
            } else {
                // this is re-connection -- keep the last check and report time
                KarmaDetector.log("\tBypassing the CONNECTED notification since we already detected and reported: " + StatsStore.getStringStat("STAT_ROGUE_CONNECTED_WIFI_BSSID"));
            }
            return;
        }

        final WifiScanResult.ScanError error = result.error;
        // Any other error resets lastDetectionTime to 0, so the next detect call is not held back
        // by its 5000 ms throttle. Only a failure to create the decoy network still checks the
        // connected network.
        if (error != WifiScanResult.ScanError.CANT_CREATE_DECOY_NETWORK) {
            KarmaDetector.lastDetectionTime = 0L;
            return;
        }

        KarmaDetector.lastDetectionTime = System.currentTimeMillis();
        if(!detector.isRogueNetwork(result)) {
           return;
        }

        KarmaDetector.log("\tConnected to a Rogue Access Point.");

        // check if this is a new connection or a reconnect
        final String oldBSSID = WifiHelper.getBssid(detector.context);
        final String newBSSID = StatsStore.getStringStat("STAT_ROGUE_CONNECTED_WIFI_BSSID");

        if (!TextUtils.equals(oldBSSID.toUpperCase(), newBSSID.toUpperCase())) {
            // this is a different BSSID -- so probably a new Connection
            // report the threat and update the last connection
            StatsStore.setStringStat("STAT_ROGUE_CONNECTED_WIFI_BSSID", WifiHelper.getBssid(detector.context));
            detector.notifyRogueAccessPoint(result.getBssid(), result.getSsid(), result.getFrequency());
        } else {
            // this is re-connection -- keep the last check and report time
            KarmaDetector.log("\tBypassing the CONNECTED notification since we already detected and reported: " + StatsStore.getStringStat("STAT_ROGUE_CONNECTED_WIFI_BSSID"));
        }
    }
}
