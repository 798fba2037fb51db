package com.prinevia.zips.ui.scanner;

import android.view.View;

/**
 * The scan button of a finished scan: lists the malicious apps found.
 */
class ResultsClickListener implements View.OnClickListener {
    final ScannerFragment fragment;

    ResultsClickListener(ScannerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.progressHandler = new MalwareScanResultDialog(fragment.getActivity(), fragment.scanResults);
        fragment.progressHandler.show();
    }
}
