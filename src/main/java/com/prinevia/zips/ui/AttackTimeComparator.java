/*
 * Orders threats by attack time, newest first, for the threat list adapter; the adapter reference
 * is kept but plays no part in the comparison.
 */
package com.prinevia.zips.ui;

import com.prinevia.zdetection.api.v1.Threat;

import java.util.Comparator;

class AttackTimeComparator implements Comparator<Threat> {

    final ThreatListFragment.ThreatAdapter owner;

    AttackTimeComparator(ThreatListFragment.ThreatAdapter owner) {
        this.owner = owner;
    }

    // Newest attack first.
    @Override
    public int compare(Threat lhs, Threat rhs) {
        // Example: lhs time 100 and rhs time 200 make l2 < l1, which returns 1, so lhs sorts after
        // the newer rhs.
        Long l2 = lhs.getAttackTime();
        Long l1 = rhs.getAttackTime();
        if (l2 < l1) {
            return 1;
        } else if (l2 > l1) {
            return -1;
        }
        return 0;
    }
}
