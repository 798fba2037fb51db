/*
 * Wraps one danger-zone point so the maps clustering library can place and render it. Position,
 * id, SSID and marker icon are all read from the wrapped point on each call, so a change to the
 * point shows up at once.
 */
package com.prinevia.zips.ui.dangerzone;

import com.google.android.gms.maps.model.LatLng;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zips.R;

import com.google.maps.android.clustering.ClusterItem;

public class DangerZoneClusterItem implements ClusterItem {
    private DangerZonePoint point;

    public DangerZoneClusterItem(DangerZonePoint point) {
        this.point = point;
    }

    public String getId() {
        return point.getId();
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(point.getLat(), point.getLng());
    }

    public int getMarkerIcon() {
        // Dangerous points get the danger pin drawable, and every other point gets the normal pin.
        return point.isDangerous() ? R.drawable.ic_dz_pin_danger : R.drawable.ic_dz_pin_normal;
    }

    public DangerZonePoint getPoint() {
        return point;
    }

    public String getSsid() {
        return point.getSsid();
    }
}
