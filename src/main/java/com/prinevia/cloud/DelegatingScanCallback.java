package com.prinevia.cloud;

import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;
import com.prinevia.logging.StatsStore;

/**
 * Wraps the caller's callback for manual scans. Each event is logged, stats are recorded, and then
 * the event is forwarded.
 */
final class DelegatingScanCallback implements MalwareScanCallback
{
    final MalwareScanCallback delegate;
    DelegatingScanCallback(MalwareScanCallback delegate)
    {
        this.delegate = delegate;
    }
    @Override
    public void onMaliciousApp(MaliciousAppInfo info)
    {
        ZDetection2.logMessage(ZLogLevel.DEBUG, "Manual scan found: "+info.packageName);
        delegate.onMaliciousApp(info);
    }

    @Override
    public void onScanComplete()
    {
        ZDetection2.logMessage(ZLogLevel.DEBUG, "Manual scan complete.");
        // Stats are written before forwarding. A manual scan also updates STAT_MALWARE_DATE, the
        // same date async scans set.
        StatsStore.setLongStat("STAT_MALWARE_START", 0);
        StatsStore.setLongStat("STAT_MALWARE_DATE", System.currentTimeMillis());
        StatsStore.setLongStat("STAT_MANUAL_MALWARE_DATE", System.currentTimeMillis());
        delegate.onScanComplete();
    }

    @Override
    public void onScanError(Exception e)
    {
        // Unlike the async callback, an error here leaves STAT_MALWARE_START unchanged.
        ZDetection2.logMessage(ZLogLevel.DEBUG, "Manual scan error: "+e.getMessage());
        delegate.onScanError(e);
    }

    @Override
    public void onScanProgress(int progress, String message)
    {
        ZDetection2.logDebug("\tonScanProgress("+progress+"): "+message);
        delegate.onScanProgress(progress, message);

    }

    @Override
    public void onScanStart(int totalApps)
    {
        // No start time is recorded for manual scans.
        delegate.onScanStart(totalApps);
    }
}
