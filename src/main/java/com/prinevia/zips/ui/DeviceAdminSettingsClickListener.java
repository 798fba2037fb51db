package com.prinevia.zips.ui;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

class DeviceAdminSettingsClickListener implements View.OnClickListener {

    final ThreatDetailFragment fragment;

    DeviceAdminSettingsClickListener(ThreatDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The device administrators are listed in the system security settings.
        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        fragment.getActivity().startActivity(intent);
    }

}
