package com.prinevia.zips.ui.scanner;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.prinevia.zips.R;
import com.prinevia.zips.services.ScanState;

/**
 * Shows a new scan state on the scanner screen (run on the UI thread): the status icon and text,
 * the progress timer and the scan button. A finished scan collects its results; a failed or timed
 * out one offers a new scan.
 */
class ScanStateRunnable implements Runnable {
    final ScannerFragment fragment;
    final ScanState state;

    ScanStateRunnable(ScannerFragment fragment, ScanState state) {
        this.fragment = fragment;
        this.state = state;
    }

    @Override
    public void run() {
        fragment.scanState = state;
        // The progress ring set in onCreateView is kept in the tag, so a new scan shows it again.
        if (fragment.statusIcon.getTag() == null) {
            fragment.statusIcon.setTag(fragment.statusIcon.getDrawable());
        }
        switch (state) {
            case INITIAL:
                break;
            case SCANNING_NOTHING_FOUND:
            case SCANNING_MALICIOUS_FOUND:
                fragment.statusIcon.setImageDrawable((Drawable) fragment.statusIcon.getTag());
                fragment.statusText.setText(R.string.scan_in_progress);
                fragment.scanButton.setVisibility(View.GONE);
                fragment.startProgress();
                break;
            case SCANNING_TIMEOUT_NOTHING_FOUND:
            case SCANNING_TIMEOUT_MALICIOUS_FOUND:
                showButton(R.string.scan_timed_out, R.drawable.dashboard_icon_elevated, R.string.retry, fragment.detailsListener);
                break;
            case COMPLETE_NOTHING_FOUND:
            case COMPLETE_MALICIOUS_FOUND:
                showButton(R.string.scan_completed, state == ScanState.COMPLETE_NOTHING_FOUND ? R.drawable.dashboard_icon_safe
                        : R.drawable.dashboard_icon_critical, R.string.view_results, fragment.cancelListener);
                fragment.updateProgress();
                fragment.scanResults.clear();
                fragment.collectThreats();
                break;
            case SERVER_ERROR:
                showButton(R.string.server_error, R.drawable.dashboard_icon_elevated, R.string.retry, fragment.detailsListener);
                break;
            case CONNECTION_ERROR:
                showButton(R.string.connection_error, R.drawable.dashboard_icon_elevated, R.string.retry, fragment.detailsListener);
                break;
        }
        fragment.updateScanState(state);
    }

    private void showButton(int statusText, int statusIcon, int buttonText, View.OnClickListener listener) {
        fragment.stopProgress();
        fragment.statusText.setText(statusText);
        fragment.statusIcon.setImageResource(statusIcon);
        fragment.scanButton.setText(buttonText);
        fragment.scanButton.setOnClickListener(listener);
        fragment.scanButton.setVisibility(View.VISIBLE);
    }
}
