/*
 * Deferred step of the risky-link button. It reports a malicious URL as opened only when the scan
 * flagged it, then lets the activity continue to the URL.
 */
package com.prinevia.zips.insight;

import com.prinevia.zdetection.api.v1.ZThreatReporter;

class ReportAndContinue implements Runnable {
    final ReportClickListener owner;

    ReportAndContinue(ReportClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.activity.urlFlagged) {
            new ZThreatReporter().maliciousUrlOpened(owner.activity.url);
        }

        owner.activity.continueToUrl();
    }
}
