package com.prinevia.cloud;

import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;
import com.prinevia.logging.StatsStore;

/**
 * Used for scans that report to no caller. It records scan timestamps and clears
 * ZDetection2.malwareScanController when the scan ends.
 */
final class AsyncScanCallback implements MalwareScanCallback
{
    @Override
    public void onMaliciousApp(MaliciousAppInfo info)
    {
    }

    @Override
    public void onScanComplete()
    {
        ZDetection2.logDebug("\tAsyncScanStart.");
        // A start time of 0 marks that no scan is running.
        StatsStore.setLongStat("STAT_MALWARE_START", 0);
        StatsStore.setLongStat("STAT_MALWARE_DATE", System.currentTimeMillis());
        ZDetection2.logMessage(ZLogLevel.DEBUG, "Async scan complete");
        ZDetection2.malwareScanController = null;
    }

    @Override
    public void onScanError(Exception e)
    {
        ZDetection2.logDebug("\tAsyncScanStart: "+e);
        // On error only the start time is reset. The last completed scan date keeps its old value.
        StatsStore.setLongStat("STAT_MALWARE_START", 0);
        ZDetection2.logMessage(ZLogLevel.DEBUG, "Async scan error: "+e.getMessage());
        ZDetection2.malwareScanController = null;
    }

    @Override
    public void onScanProgress(int progress, String message)
    {

    }

    @Override
    public void onScanStart(int numApps)
    {
        ZDetection2.logDebug("\tAsyncScanStart.");
        StatsStore.setLongStat("STAT_MALWARE_START", System.currentTimeMillis());
    }
}
