/*
 * Receives the scan outcome for SIUrlCheckActivity and picks its screen, fading out the spinner
 * container in every case. Errors go to showScanError. Any dangerous entry sets urlFlagged, which
 * ReportAndContinue later reads, and shows the threat screen. An empty dangerous list clears the
 * flag, whatever the safe list holds, and goes through processSafeUrl.
 */
package com.prinevia.zips.insight;

import com.prinevia.zdetection.api.v1.siteinsight.UrlScanResultIF;
import com.prinevia.zips.ui.util.ViewAnimator;

import java.util.List;

class ScanResultCallback implements UrlScanResultIF {
    final SIUrlCheckActivity activity;

    ScanResultCallback(SIUrlCheckActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(Exception error) {
        SIUrlCheckActivity.log("onError: " + error.toString());

        ViewAnimator.fadeOutView(activity.spinnerContainer, 160L);
        activity.showScanError(error);
    }

    @Override
    public void onResult(List<String> safeList, List<String> dangerousList) {
        SIUrlCheckActivity.log("onResult: safe=" + safeList.size() +
                " flagged=" + dangerousList.size());

        ViewAnimator.fadeOutView(activity.spinnerContainer, 160L);

        if (dangerousList.size() == 0) {
            activity.urlFlagged = false;
            activity.processSafeUrl();
        } else {
            activity.urlFlagged = true;
            activity.showThreatScreen();
        }
    }
}
