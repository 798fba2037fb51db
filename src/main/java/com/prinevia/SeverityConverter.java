package com.prinevia;

import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * The console's threat severity as the API's: both scales name the same four levels.
 */
public final class SeverityConverter {
    private SeverityConverter() {
    }

    public static ThreatSeverity convert(ZipsZcloud.ThreatSeverity.Severity severity) {
        return ThreatSeverity.valueOf(severity.name());
    }
}
