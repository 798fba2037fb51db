/*
 * Holds a lookup array that maps ThreatSeverity ordinals to case numbers for switch statements:
 * CRITICAL to 1, IMPORTANT to 2, LOW to 3. Any other constant stays 0.
 */
package com.prinevia.zips.ui;

import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;

class ThreatSeveritySwitchMap {
    static final int[] $SwitchMap$com$prinevia$zdetection$api$v1$enums$ThreatSeverity = new int[ThreatSeverity.values().length];

    static {
        // Each assignment is wrapped on its own, so a constant missing at run time throws
        // NoSuchFieldError and leaves only its own entry at 0.
        try {
            $SwitchMap$com$prinevia$zdetection$api$v1$enums$ThreatSeverity[ThreatSeverity.CRITICAL.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            $SwitchMap$com$prinevia$zdetection$api$v1$enums$ThreatSeverity[ThreatSeverity.IMPORTANT.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            $SwitchMap$com$prinevia$zdetection$api$v1$enums$ThreatSeverity[ThreatSeverity.LOW.ordinal()] = 3;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
    }

}
