package com.prinevia;

import com.prinevia.logging.Logger;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.Zips;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * The zbLB scan of one app: its APK against the engine's blacklist; a hit is reported as a
 * suspected APK (a downloaded file named by its path) unless reporting is off.
 */
class LocalScanTask implements Runnable {
    final AppPackageInfo app;
    private boolean reportEnabled = true;
    boolean malicious = false;

    LocalScanTask(AppPackageInfo app) {
        this.app = app;
    }

    void setReportEnabled(boolean reportEnabled) {
        this.reportEnabled = reportEnabled;
    }

    @Override
    public void run() {
        if (!app.exists()) {
            return;
        }
        malicious = Zips.isFileOnBlacklist(app.getPath()) == 1;
        Logger.logInfo("RunnableZBLBScan: " + app.getPath() + " malicious=" + malicious);
        if (malicious && reportEnabled) {
            ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder()
                    .setType(ZipsZcloud.threat_type.APK_SUSPECTED)
                    .setAppPackageName(app.isDownloaded() ? app.getPath() : app.getPackageName())
                    .setAppFilehash(app.getFileHash())
                    .build();
            Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED,
                    ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threat).build());
        }
    }
}
