package com.prinevia.zdetection.api.v1.enums;

public enum ZCloudState {
    NOT_RUNNING,
    AUTHENTICATING,
    RUNNING
}
