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
        // A later attack time gives o1 a positive result when o2 is newer. For example, o1 = 100
        // and o2 = 250 gives 150, so o2 sorts first.
        return (int) (o2.getAttackTime() - o1.getAttackTime());
    }
}
