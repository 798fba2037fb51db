/*
 * Runs on the plain thread started once by the dashboard's onCreateView. It builds a threat
 * disposition object from the fragment's context and calls its vulnerability check away from the
 * main thread.
 */
package com.prinevia.zips.ui.dashboard;

import com.prinevia.zdetection.api.v1.ZThreatDisposition;

/**
 * Queries the StageFright vulnerability status off the main thread.
 */
class ThreatDispositionCheckRunnable implements Runnable
{
    final DashboardFragment fragment;

    ThreatDispositionCheckRunnable(DashboardFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        ZThreatDisposition threatDisposition = new ZThreatDisposition(fragment.getContext());
        threatDisposition.isStageFrightVulnerable();
    }
}
