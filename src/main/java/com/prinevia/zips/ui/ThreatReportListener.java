/*
 * Opens the detail screen for one threat when its list row is clicked. It passes the owning
 * fragment's title as a string, and casts the threat to the database model type that
 * ThreatDetailFragment.newInstance requires.
 */
package com.prinevia.zips.ui;

import android.view.View;

import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zips.framework.FrameworkUtils;

//An onClickListener implementation to go to threat detail screen
class ThreatReportListener implements View.OnClickListener {

    final ActiveThreatListFragment.ThreatListAdapter owner;
    final Threat threat;

    ThreatReportListener(ActiveThreatListFragment.ThreatListAdapter owner, Threat threat) {
        this.owner = owner;
        this.threat = threat;
    }

    @Override
    public void onClick(View v) {
        FrameworkUtils.getNavigator().pushFragment(ThreatDetailFragment.newInstance((com.prinevia.zdetection.db.model.Threat)this.threat, this.owner.fragment.getTitle(this.owner.fragment.getContext()).toString()));
    }
}
