package com.prinevia.zdetection.api.v1.enums;

public enum ZLogLevel {
    DEBUG,
    WARNING
}
