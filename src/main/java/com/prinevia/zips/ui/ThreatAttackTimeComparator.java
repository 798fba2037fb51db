package com.prinevia.zips.ui;

import com.prinevia.zdetection.api.v1.Threat;

import java.util.Comparator;

// Orders threats by attack time, newest first
class ThreatAttackTimeComparator implements Comparator<Threat> {
    final ActiveThreatListFragment owner;

    ThreatAttackTimeComparator(ActiveThreatListFragment owner) {
        this.owner = owner;
    }

    @Override
    public int compare(Threat o1, Threat o2) {
        // A positive result when o2 is newer, so the newest sorts first.
        return Long.compare(o2.getAttackTime(), o1.getAttackTime());
    }
}
