/*
 * Clears mitigated threats from the log after the user confirms: the click dismisses the confirm
 * dialog, deletes each mitigated threat through ThreatUtil, and refreshes the list adapter.
 */
package com.prinevia.zips.ui;

import android.view.View;

import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;

import java.util.List;

class ClearMitigatedThreatsClickListener implements View.OnClickListener {

    final ThreatListFragment host;
    final ConfirmDialog callback;

    ClearMitigatedThreatsClickListener(ThreatListFragment host, ConfirmDialog callback) {
        this.host = host;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        callback.dismissDialog();
        List<? extends Threat> threats = ThreatUtil.getAllMitigatedThreats();
        for (Threat threat : threats) {
            // Rechecks each entry even though the list comes from getAllMitigatedThreats, so only
            // threats that are still mitigated at this moment are deleted.
            if (threat.isMitigated()) {
                ThreatUtil.deleteThreat(host.getActivity().getApplicationContext(), threat);
                // The adapter is notified after every single deletion, not once at the end.
                host.threatAdapter.notifyDataSetChanged();
            }
        }
    }
}
