/*
 * Handles the answer to a nearby lookup by keeping only returned points whose BSSID appears in the
 * manager's latest scan cache. If any match, it logs the count, passes the position and the
 * matching scan results to the manager's listener if one is set, and sends a nearby threat event
 * listing their SSIDs. Nothing happens when no point matches, and errors are only logged.
 */
package com.prinevia.dangerzone;

import android.net.wifi.ScanResult;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.location.GeoPoint;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;

import java.util.ArrayList;
import java.util.List;

class NearbyRequestListener implements DangerZoneRequestListener {
    final DangerZoneManager manager;
    final GeoPoint location;

    NearbyRequestListener(DangerZoneManager manager, GeoPoint location) {
        this.manager = manager;
        this.location = location;
    }

    public void onRequestComplete(DZ_REQUEST_TYPE type, List<DangerZonePoint> results) {
        DangerZoneManager.log("onRequestComplete: " + results.size());
        List<ScanResult> dangers = new ArrayList<>();
        for (DangerZonePoint result : results) {
            // Lower-cased to match the keys WifiScanReceiver stores; points not in the current
            // scan are dropped.
            ScanResult sr = manager.getScanResult(result.getBssid().toLowerCase());
            if (sr != null) {
                dangers.add(sr);
            }
        }
        if (dangers.size() > 0) {
            ZDetection2.logMessage(ZLogLevel.DEBUG, "DangerZone nearby warning: " + dangers.size() + " results.");
            if (manager.listener != null) {
                manager.listener.onDangerousProximity(location, dangers);
            }
            manager.sendWifiThreatEvent(dangers);
        }
    }

    public void onRequestError(DZ_REQUEST_TYPE type) {
        DangerZoneManager.log("onRequestError: ");
    }
}
