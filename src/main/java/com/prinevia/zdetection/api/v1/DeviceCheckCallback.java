package com.prinevia.zdetection.api.v1;

public interface DeviceCheckCallback {
    void onCompleted();
}
