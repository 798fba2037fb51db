/*
 * Receives the location updates started by enableProximity. Each position goes to checkPosition
 * only when the device is not connected to Wi-Fi and the manager is the primary profile; otherwise
 * it is logged and ignored. Provider and status callbacks only log.
 */
package com.prinevia.dangerzone;

import android.os.Bundle;

import com.prinevia.location.GeoPoint;
import com.prinevia.location.PositionListener;

class ProximityListener implements PositionListener {
    final DangerZoneManager manager;

    ProximityListener(DangerZoneManager manager) {
        this.manager = manager;
    }

    @Override
    public void onPositionChanged(GeoPoint location) {
        DangerZoneManager.log("onLocationChanged: " + location );
        // The connection is rechecked on every update rather than relying on updates having been
        // stopped, so a position that arrives while connected is dropped.
        boolean isPaused = manager.isConnected();
        DangerZoneManager.log("\tisPrimary=" + manager.isPrimary );
        DangerZoneManager.log("\tisConnected=" + isPaused );
        if(!isPaused && manager.isPrimary) {
            manager.checkPosition(location);
        } else {
            DangerZoneManager.log("\tIgnoring the location changed event.");
        }
    }

    @Override
    public void onProviderDisabled(String value) {
        DangerZoneManager.log("onProviderDisabled: " + value);
    }

    @Override
    public void onProviderEnabled(String value) {
        DangerZoneManager.log("onProviderEnabled: " + value);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        DangerZoneManager.log("onStatusChanged: " + provider);
    }
}
