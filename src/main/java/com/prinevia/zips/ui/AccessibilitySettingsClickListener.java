/*
 * Opens the system accessibility settings screen when the bound view is clicked, starting that
 * screen through the detail fragment's host activity.
 */
package com.prinevia.zips.ui;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

class AccessibilitySettingsClickListener implements View.OnClickListener {

    final ThreatDetailFragment fragment;

    AccessibilitySettingsClickListener(ThreatDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // getActivity() is read at click time, so the fragment must still be attached when the
        // click arrives.
        fragment.getActivity().startActivity(intent);
    }

}
