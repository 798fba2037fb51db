/*
 * Wraps the URL in a one-element list for SiteInsightUrlScanTask and treats any non-empty result
 * from checkAll as phishing. It reports back under the caller's check id, and failures count as
 * not phishing.
 */
package com.prinevia.zdetection.service;

import com.prinevia.logging.Logger;
import com.prinevia.siteinsight.SiteInsightUrlScanTask;

import java.util.Collections;

/**
 * Runner task that checks a url against the phishing api and reports the result to the service.
 */
class PhishingCheckTask implements Runnable {
    final ZVpnService service;
    final String url;
    final String checkId;
    PhishingCheckTask(ZVpnService service, String url, String checkId) {
        this.service= service;
        this.url = url;
        this.checkId = checkId;
    }
    @Override
    public void run() {
        try {
            SiteInsightUrlScanTask scanTask = new SiteInsightUrlScanTask(Collections.singletonList(url), null, false);

            // checkAll returns the flagged entries, so a non-empty result for this single URL
            // means it was flagged.
            if (!scanTask.checkAll(service.phishingApi).isEmpty()) {
                ZVpnService.info("\t url " + url + " found as phishing");
                service.notifyPhishingCheckComplete(checkId, url, true);
            } else {
                ZVpnService.info("\t url " + url + " found as clean");
                service.notifyPhishingCheckComplete(checkId, url, false);            }
        } catch (Exception e) {
            Logger.logErrorException("Error in runPhishingCheck", e);
            service.notifyPhishingCheckComplete(checkId, url, false);
        }
    }
}
