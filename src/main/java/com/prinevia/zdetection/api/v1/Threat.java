package com.prinevia.zdetection.api.v1;

import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;

/**
 * A detected threat as callers of the detection API see it: read-only. The stored row,
 * com.prinevia.zdetection.db.model.Threat, is its implementation.
 */
public interface Threat {
    ThreatType getThreatType();

    ThreatSeverity getThreatSeverity();

    ThreatCategory getThreatCategory();

    /** Time of the attack, in ms since the epoch. */
    long getAttackTime();

    String getThreatUUID();

    String getHumanThreatName();

    String getHumanThreatType();

    CharSequence getHumanThreatSummary();

    CharSequence getAlertText();

    boolean isMitigated();

    boolean isSimulated();

    boolean isAlertVisible();
}
