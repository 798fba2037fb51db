package com.prinevia.zips.ui.scanner;

import android.graphics.Color;

import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zips.R;

/**
 * Colours the scanner's app container by the severity of the suspicious-app threat while one is
 * active, and clears the colour otherwise.
 */
class BackgroundColorRunnable implements Runnable {
    final ScannerFragment fragment;
    final boolean isActive;
    final ThreatSeverity severity;

    BackgroundColorRunnable(ScannerFragment fragment, boolean isActive, ThreatSeverity severity) {
        this.fragment = fragment;
        this.isActive = isActive;
        this.severity = severity;
    }

    @Override
    public void run() {
        if (!isActive || fragment.getContext() == null) {
            fragment.scanContainer.setBackgroundColor(Color.TRANSPARENT);
        } else if (severity == ThreatSeverity.CRITICAL) {
            fragment.scanContainer.setBackgroundColor(fragment.getResources().getColor(R.color.zips_warning_red));
        } else if (severity == ThreatSeverity.IMPORTANT) {
            fragment.scanContainer.setBackgroundColor(fragment.getResources().getColor(R.color.app_accent_color));
        } else {
            fragment.scanContainer.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
