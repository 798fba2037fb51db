/*
 * Holds network threats and tracks the newest active threat per type, with flags for active
 * critical and elevated severity. Callers add each threat with an active flag, and every threat is
 * kept in the full list.
 */
package com.prinevia.zdetection.threats;

import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NetworkThreatClassification {
    private List<Threat> allThreats = new ArrayList<>();
    private Map<ThreatType, Threat> activeThreats = new HashMap<>();
    private boolean hasActiveCriticalThreat = false;
    private boolean hasActiveElevatedThreat = false;

    NetworkThreatClassification() {
    }

    /**
     * The severity flags are set from any incoming active threat, whether or not it replaced the
     * stored one, and nothing resets them. Equal attack times keep the stored threat.
     */
    public void addThreat(Threat threat, boolean isActiveThreat) {
        allThreats.add(threat);

        if (isActiveThreat) {
            // Only report the latest threat of a given type
            Threat existingThreat = activeThreats.get(threat.getThreatType());
            if (existingThreat == null
                    || existingThreat.getAttackTime() < threat.getAttackTime()) {
                activeThreats.put(threat.getThreatType(), threat);
            }

            if (threat.getThreatSeverity() == ThreatSeverity.CRITICAL) {
                hasActiveCriticalThreat = true;
            } else if (threat.getThreatSeverity() == ThreatSeverity.IMPORTANT) {
                hasActiveElevatedThreat = true;
            }
        }
    }

    /**
     * Compares the full lists in order and ignores the active map.
     */
    public boolean equals(NetworkThreatClassification other) {
        return this == other || allThreats.equals(other.allThreats);
    }

    public Collection<Threat> getActiveThreats() {
        return activeThreats.values();
    }

    /**
     * Filters only the newest-per-type map, so the result can differ from the flags. For example,
     * an older CRITICAL threat replaced by a newer IMPORTANT one of the same type sets the
     * critical flag, yet appears nowhere here.
     */
    public List<Threat> getActiveThreats(ThreatSeverity severity) {
        List<Threat> filteredList = new ArrayList<>();
        Collection<Threat> list = activeThreats.values();
        Iterator<Threat> iterator = list.iterator();

        while (iterator.hasNext()) {
            Threat threat = iterator.next();
            if (threat.getThreatSeverity() == severity) {
                filteredList.add(threat);
            }
        }

        return filteredList;
    }

    public List<Threat> getThreats() {
        return allThreats;
    }

    public boolean hasActiveCriticalThreat() {
        return hasActiveCriticalThreat;
    }

    public boolean hasActiveElevatedThreat() {
        return hasActiveElevatedThreat;
    }
}
