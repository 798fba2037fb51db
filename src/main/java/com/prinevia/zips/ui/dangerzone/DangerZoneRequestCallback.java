/*
 * Receives point lists for the fragment's bounds requests. On success it clears every map marker,
 * both lookup maps and the cluster items, then adds one cluster item per point, hides the loading
 * panel and reclusters. On error it hides the panel and clears the fragment's stored region so the
 * next camera stop requests again.
 */
package com.prinevia.zips.ui.dangerzone;

import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener;

import java.util.List;

class DangerZoneRequestCallback implements DangerZoneRequestListener {
    final DangerZoneFragment fragment;

    DangerZoneRequestCallback(DangerZoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRequestComplete(DangerZoneRequestListener.DZ_REQUEST_TYPE type,
            List<DangerZonePoint> pointList) {

        fragment.log("onRequestComplete: type=" + type + " size=" + pointList.size());
        // Split-out markers are removed by map.clear, so their lookup entries are dropped with
        // them.
        fragment.pointsByMarker.clear();

        fragment.map.clear();
        fragment.markersById.clear();

        fragment.clusterManager.clearItems();

        for (DangerZonePoint dzPoint : pointList) {
            fragment.clusterManager.addItem(new DangerZoneClusterItem(dzPoint));
        }

        fragment.loadingPanel.hide();

        fragment.clusterManager.cluster();

    }

    @Override
    public void onRequestError(DangerZoneRequestListener.DZ_REQUEST_TYPE type) {
        fragment.log("onRequestError: type=" + type);
        fragment.loadingPanel.hide();

        fragment.visibleRegion = null;
    }
}
