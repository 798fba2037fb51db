package com.prinevia.zdetection.api.v1.enums;

/**
 * Declared from least to most severe: callers compare ordinals.
 */
public enum ThreatSeverity {
    HIDDEN,
    LOW,
    IMPORTANT,
    CRITICAL
}
