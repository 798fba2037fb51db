package com.prinevia;

import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;

/**
 * A zbLB scan of one app that tells a ScanCallback its result.
 */
class ListenerScanTask extends LocalScanTask {
    private final ScanCallback callback;

    ListenerScanTask(AppPackageInfo app, ScanCallback callback) {
        super(app);
        this.callback = callback;
    }

    @Override
    public void run() {
        super.run();
        callback.onAppResult(app);
        if (malicious) {
            callback.onThreatFound(new MaliciousAppInfo(app.getPackageName(), app.getPath()));
        }
    }
}
