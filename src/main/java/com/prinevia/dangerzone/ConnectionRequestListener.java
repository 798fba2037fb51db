/*
 * Handles the answer to a danger-zone lookup for the Wi-Fi network the device is connected to. On
 * completion it looks for the first returned point marked dangerous. For that point it logs the
 * SSID, passes the WifiInfo captured at construction to the manager's listener if one is set, and
 * reports a connected-network threat. Errors are only logged.
 */
package com.prinevia.dangerzone;

import android.net.wifi.WifiInfo;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;

import java.util.List;

class ConnectionRequestListener implements DangerZoneRequestListener {
    final DangerZoneManager manager;
    final WifiInfo wifiInfo;

    ConnectionRequestListener(DangerZoneManager manager, WifiInfo wifi) {
        this.manager =  manager;
        this.wifiInfo = wifi;
    }

    public void onRequestComplete(DangerZoneRequestListener.DZ_REQUEST_TYPE type, List<DangerZonePoint> results) {
        DangerZoneManager.log("onRequestComplete: " + results.size());
        for (DangerZonePoint result : results) {
            if (!result.isDangerous()) {
                continue;
            }
            ZDetection2.logMessage(ZLogLevel.DEBUG, "DangerZone connection warning: " + result.getSsid());
            if (manager.listener != null) {
                manager.listener.onDangerousConnection(wifiInfo);
            }
            manager.reportConnectionThreat(result.getBssid());
            // Stopping here gives at most one listener call and one threat event per lookup, even
            // when several points are dangerous.
            break;
        }
    }

    public void onRequestError(DZ_REQUEST_TYPE type) {
        DangerZoneManager.log("onRequestError:");
    }
}
