/*
 * Shows a threat count in the fragment's results text when run on the UI thread. For a positive
 * count it turns the text red, uses the single-threat message for one and the formatted count
 * otherwise, then lets hideActionContainer announce it. For zero or less it turns the text green,
 * shows the no-malware message and hides the scan button. Exceptions are logged rather than
 * thrown.
 */
package com.prinevia.zips.ui.scanner;

import android.view.View;

import com.prinevia.zips.R;

class ThreatCountUpdater implements Runnable {
    final int count;
    final ScannerFragment fragment;

    ThreatCountUpdater(final ScannerFragment fragment, final int count) {
        this.fragment = fragment;
        this.count = count;
    }

    @Override public void run() {
        try {
            if (count > 0) {
                fragment.resultsText.setTextColor(fragment.getResources().getColor(R.color.zips_warning_red));
                if (count == 1) {
                    fragment.resultsText.setText(R.string.one_threat_detected);
                } else {
                    fragment.resultsText.setText(fragment.getString(R.string.threats_detected, count));
                }
                fragment.hideActionContainer();
            } else {
                fragment.resultsText.setTextColor(fragment.getResources().getColor(R.color.zips_green));
                fragment.resultsText.setText(R.string.no_malicious_apps_found);
                fragment.scanButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            ScannerFragment.log("Caught: " + e);
        }
    }
}
