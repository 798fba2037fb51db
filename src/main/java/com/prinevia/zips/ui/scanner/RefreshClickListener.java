package com.prinevia.zips.ui.scanner;

import android.view.View;

/**
 * The scan button of a failed or timed out scan: scans again.
 */
class RefreshClickListener implements View.OnClickListener {
    final ScannerFragment fragment;

    RefreshClickListener(ScannerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.scanService != null) {
            fragment.scanResults.clear();
            fragment.scanService.startScan();
        }
    }
}
