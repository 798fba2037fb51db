/*
 * Receives the outcome of the fragment's location permission request. Whatever was granted or
 * denied, it requests the map again if the fragment is resumed, so onMapReady runs with the
 * current permissions. The justification intent comes from the application singleton.
 */
package com.prinevia.zips.ui.dangerzone;

import android.content.Intent;

import com.prinevia.logging.PermissionListener;
import com.prinevia.zips.ZipsApp;

import java.util.List;

class PermissionCallback implements PermissionListener {

    final DangerZoneFragment fragment;

    PermissionCallback(DangerZoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPermissionsChecked(List<String> granted, List<String> denied,
            List<String> permanentyDenied) {
        if (fragment.isResumed()) {
            fragment.getMapAsync(fragment);
        }
    }

    @Override
    public Intent getJustificationIntent() {
        ZipsApp app = ZipsApp.getInstance();
        return app.getJustificationIntent();
    }
}
