package com.prinevia.zips.services;

import com.prinevia.zdetection.api.v1.enums.ScanType;

/**
 * Told by MalwareScanService how many malicious apps it has found and where the scan stands.
 * Called on the scan's thread.
 */
public interface ScanListener {
    void onCountChanged(int count);

    void onStateChanged(ScanState state, ScanType type);
}
