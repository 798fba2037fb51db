package com.prinevia.zdetection.api.v1.siteinsight;

public interface PhishingAlertCallback {
    void onPhishingAlert(String url);
}
