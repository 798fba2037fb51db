/*
 * Wraps the current ZipsThreatClassification so bus subscribers receive the latest threat status.
 */
package com.prinevia.zips.events2;

import com.prinevia.zips.ZipsThreatClassification;

public class ThreatEvent {
    private ZipsThreatClassification threatStatus;

    private ThreatEvent(ZipsThreatClassification threatStatus) {
        this.threatStatus = threatStatus;
    }

    public static ThreatEvent of(ZipsThreatClassification threatStatus) {
        return new ThreatEvent(threatStatus);
    }

    public ZipsThreatClassification getThreatStatus() {
        return threatStatus;
    }

    @Override
    public String toString() {
        // The status may be null, so the log line prints "null" instead of calling
        // hasCriticalThreat on it.
        return "ThreatEvent: hasActiveCriticalThreat=" + (threatStatus != null ? threatStatus.hasCriticalThreat() : "null");
    }
}
