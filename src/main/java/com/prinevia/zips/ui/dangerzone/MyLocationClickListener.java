/*
 * Handles the map's my-location button. It moves the camera to the last known position when there
 * is one and asks the position manager for one fresh update, with the fragment as listener.
 * Exceptions from the position manager are logged. Returning true consumes the click, so the map's
 * own recentering does not also run.
 */
package com.prinevia.zips.ui.dangerzone;

import com.google.android.gms.maps.GoogleMap;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.location.GeoPoint;
import com.prinevia.location.PositionManager;

class MyLocationClickListener implements GoogleMap.OnMyLocationButtonClickListener {

    final DangerZoneFragment fragment;

    MyLocationClickListener(DangerZoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        fragment.log("onMyLocationButtonClick()");
        PositionManager manager = ZDetection2.getPositionManager(fragment.getContext());
        String provider = manager.getBestProvider();
        fragment.log("\tprovider:" + provider);
        try {
            GeoPoint location = manager.getLastKnownPosition(provider);
            if (location != null) {
                fragment.onPositionChanged(location);
            }
            manager.requestSingleUpdate(fragment);
        } catch (Exception e) {
            fragment.log("\tException:" + e);
        }
        return true;
    }
}
