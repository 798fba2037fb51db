package com.prinevia;

import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;

/**
 * The callback results for a malware scan.
 */
public interface ScanCallback {

    /**
     * The number of apps in this scan batch.
     */
    void onCount(int appCount);

    /**
     * A callback when an app has been scanned.
     */
    void onAppResult(AppPackageInfo appPackageInfo);

    /**
     * Notification that a threat is found and the result info.
     */
    void onThreatFound(MaliciousAppInfo appInfo);

    /**
     * An error that occurred during the scan.
     */
    void onError(Exception e);
}
