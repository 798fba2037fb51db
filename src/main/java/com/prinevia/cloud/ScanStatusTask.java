package com.prinevia.cloud;

import com.prinevia.logging.StatsStore;

/**
 * Starts a malware scan only when none has completed or started and the required downloads exist.
 */
class ScanStatusTask implements Runnable {
    final CloudManager cloud;

    ScanStatusTask(CloudManager cloud) {
        this.cloud = cloud;
    }

    @Override
    public void run() {
        CloudManager.log("\tChecking SCAN status");
        long malwareDate = StatsStore.getLongStat("STAT_MALWARE_DATE");
        long malwareStartDate = StatsStore.getLongStat("STAT_MALWARE_START");

        CloudManager.log("\tMalware date=" + malwareDate);
        CloudManager.log("\tMalware start=" + malwareStartDate);

        if (malwareDate > 0 || malwareStartDate > 0) {
            //A scan has already run or started. Just exiting
            return;
        }

        CloudManager.log("\tWhitelist date=" + StatsStore.getLongStat("STAT_WHITELIST_DOWNLOAD_DATE"));
        CloudManager.log("\tZBLB date=" + StatsStore.getLongStat("STAT_ZBLB_DOWNLOAD_DATE"));

        // A scan starts with the ZBLB database but no whitelist, or with both the whitelist and
        // TRM. A whitelist without TRM, or no downloads at all, starts nothing.
        if ((StatsStore.getLongStat("STAT_WHITELIST_DOWNLOAD_DATE") == 0) &&
                (StatsStore.getLongStat("STAT_ZBLB_DOWNLOAD_DATE") > 0)) {
            // Never got a whitelist, but we have a malware DB already. Kick off scan now.
            CloudManager.log("\tNever got a whitelist, but we have a malware DB already. Kick off scan now.");
            ZDetection2.startScan(ZDetection2.getAppContext());
        } else if ((StatsStore.getLongStat("STAT_WHITELIST_DOWNLOAD_DATE") > 0) &&
                (StatsStore.getLongStat("STAT_TRM_DOWNLOAD_DATE") > 0)) {
            // Have whitelist. Have TRM. Have not scanned yet for some reason. Kick off scan now.
            CloudManager.log("\tHave whitelist. Have TRM. Have not scanned yet for some reason. Kick off scan now.");
            ZDetection2.startScan(ZDetection2.getAppContext());
        }

    }
}
