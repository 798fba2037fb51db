/*
 * Shows the owning radar's detail panel for this point's threat.
 */
package com.prinevia.zips.ui.menu;

class ThreatRunnable implements Runnable {
    final RadarFragment.RadarPoint row;

    ThreatRunnable(RadarFragment.RadarPoint row) {
        this.row = row;
    }

    @Override
    public void run() {
        row.radar.showThreatDetail(row.threat);
    }
}
