package com.prinevia.zdetection.api.v1.enums;

public enum ThreatCategory {
    NETWORK,
    DEVICE,
    APPLICATION,
    UNSUPPORTED,
    UNKNOWN
}
