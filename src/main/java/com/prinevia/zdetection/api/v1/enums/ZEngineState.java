package com.prinevia.zdetection.api.v1.enums;

public enum ZEngineState {
    NOT_DETECTING,
    DETECTING,
    UPDATING
}
