/*
 * Rebuilds the radar from a ThreatEvent. It removes every existing point's icons from the holder
 * and clears the list, then creates and attaches one point per active network threat. Finally it
 * hides the detail panel or shows the first threat's details.
 */
package com.prinevia.zips.ui.menu;

import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.threats.NetworkThreatClassification;
import com.prinevia.zips.events2.ThreatEvent;

import java.util.ArrayList;
import java.util.List;

class RadarThreatsRunnable implements Runnable {
    final RadarFragment radar;
    final ThreatEvent event;

    RadarThreatsRunnable(RadarFragment radar,
                         ThreatEvent event) {

        this.radar = radar;
        this.event = event;
    }

    @Override
    public void run() {

        NetworkThreatClassification classification = event.getThreatStatus().getNetworkThreats();
        // Copies the active threats into a new list, so later changes to the classification do not
        // alter this pass.
        List<Threat> radarThreats = new ArrayList<Threat>(classification.getActiveThreats());

        RadarFragment.log("radarThreats: " + radarThreats.size());

        for (RadarFragment.RadarPoint point : radar.points) {

            // Both icons must come off the holder before the list is cleared; once the list is
            // cleared, the stale views can no longer be reached.
            radar.radarPointsHolder.removeView(point.primaryIcon);
            radar.radarPointsHolder.removeView(point.secondaryIcon);

        }

        radar.points.clear();

        for (Threat threat : radarThreats) {
            // radar.new binds each point to this RadarFragment instance, which ThreatRunnable
            // later reaches through row.radar.
            RadarFragment.RadarPoint point = radar.new RadarPoint(threat);

            radar.points.add(point);

            point.attachToView(radar.radarPointsHolder);
        }

        // Counts every child of the holder after attaching, so only an empty holder hides the
        // detail panel.
        int countInactive = radar.radarPointsHolder.getChildCount();

        if (countInactive == 0)
            radar.hideDetailView();
        else
            radar.showThreatDetail(radarThreats.get(0));

    }
}
