/*
 * Opens the detail screen for a list row's threat and passes the list's current title along as the
 * detail title.
 */
package com.prinevia.zips.ui;

import android.view.View;

import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zips.framework.FrameworkUtils;

class OpenThreatDetailClickListener implements View.OnClickListener {

    final ThreatListFragment host;
    final Threat threat;

    OpenThreatDetailClickListener(ThreatListFragment host, Threat threat) {
        this.host = host;
        this.threat = threat;
    }

    @Override
    public void onClick(View view) {
        // The API Threat is cast to the database model type that newInstance requires; any other
        // Threat implementation would throw ClassCastException here.
        FrameworkUtils.getNavigator().pushFragment(
                ThreatDetailFragment.newInstance((com.prinevia.zdetection.db.model.Threat) threat, host.getTitle(host.getContext()).toString())
        );
    }

}
