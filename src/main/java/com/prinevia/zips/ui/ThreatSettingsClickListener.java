/*
 * Click handler that opens a system settings screen for a threat. It opens security settings for
 * GOOGLE_PLAY_PROTECT_DISABLED and PASSCODE_NOT_ENABLED, and the general settings screen for any
 * other ThreatType, including null.
 */
package com.prinevia.zips.ui;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.prinevia.zdetection.api.v1.ThreatType;

/**
 * Simple listener for starting the app settings.
 */
class ThreatSettingsClickListener implements View.OnClickListener {

    final ThreatDetailFragment fragment;
    final ThreatType threatType;

    ThreatSettingsClickListener(final ThreatDetailFragment fragment, final ThreatType threatType) {
        this.fragment = fragment;
        this.threatType = threatType;
    }

    @Override
    public void onClick(View view) {

        //bring up security settings for these two
        if (threatType == ThreatType.GOOGLE_PLAY_PROTECT_DISABLED || threatType == ThreatType.PASSCODE_NOT_ENABLED) {
            // The intent is started from the fragment's activity, so the fragment must be attached
            // when clicked.
            fragment.getActivity().startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        } else {
            fragment.getActivity().startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }
}
