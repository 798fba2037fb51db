package com.prinevia.zips;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.zdetection.api.v1.enums.ScanType;
import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;

import java.io.File;
import java.util.Collections;

/**
 * Scans the APK the installer was handed. The scan is started on the UI thread, so the installer
 * holds its controller before any result arrives; each result is passed on to the installer's
 * scanCallback on the UI thread, and none once the installer has finished.
 */
class ScanStartTask implements Runnable, MalwareScanCallback {
    private final ZipsPackageInstaller installer;
    private final File file;

    ScanStartTask(ZipsPackageInstaller installer, File file) {
        this.installer = installer;
        this.file = file;
    }

    @Override
    public void run() {
        installer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!installer.finished) {
                    installer.scanController = ZDetection2.startMalwareFileScan(installer, ScanStartTask.this,
                            Collections.singletonList(file), ScanType.LOCAL_AND_SERVER, false);
                }
            }
        });
    }

    /** Runs the given step of the installer's callback on the UI thread. */
    private void forward(final Runnable step) {
        installer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!installer.finished) {
                    step.run();
                }
            }
        });
    }

    @Override
    public void onScanStart(final int totalApps) {
        forward(new Runnable() { public void run() { installer.scanCallback.onScanStart(totalApps); } });
    }

    @Override
    public void onScanProgress(final int progress, final String message) {
        forward(new Runnable() { public void run() { installer.scanCallback.onScanProgress(progress, message); } });
    }

    @Override
    public void onMaliciousApp(final MaliciousAppInfo info) {
        forward(new Runnable() { public void run() { installer.scanCallback.onMaliciousApp(info); } });
    }

    @Override
    public void onScanComplete() {
        forward(new Runnable() { public void run() { installer.scanCallback.onScanComplete(); } });
    }

    @Override
    public void onScanError(final Exception e) {
        forward(new Runnable() { public void run() { installer.scanCallback.onScanError(e); } });
    }
}
