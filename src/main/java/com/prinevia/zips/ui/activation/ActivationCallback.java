/*
 * Handles the result of a profile request during activation. A personal-enrollment profile first
 * resets threats, then either logs in with its activation token or, if it has no token, hands its
 * ids and tenant to ZDetection2 to find a login path. If neither route starts, or the request
 * fails, the loading view is hidden and the activate button is enabled again so the user can
 * retry.
 */
package com.prinevia.zips.ui.activation;

import android.text.TextUtils;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.ziap.profile.ProfileCallback;
import com.prinevia.ziap.profile.ZiapProfile;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.ui.util.ViewAnimator;

class ActivationCallback implements ProfileCallback {
    final ActivationFragment fragment;

    ActivationCallback(ActivationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onProfile(ZiapProfile profile) {

        // This flag stays false for non-personal profiles and for personal ones that match neither
        // branch; only then is the loading state undone here.
        boolean activated = false;

        if (profile.isEnrollPersonal()) {
            ZDetection2.resetThreats();

            // An empty token falls through to the id and tenant branch.
            if (profile.getActivationToken().length() > 0) {
                String deviceId;
                // The MDM id takes priority: if getMdmId() is "" the device id is used, otherwise
                // the MDM id is used even when a device id exists.
                if (!TextUtils.isEmpty(profile.getMdmId())) {
                    deviceId = profile.getMdmId();
                }
                else {
                    deviceId = profile.getDeviceId();
                }
                ZDetection2.login(fragment.getContext(), profile.getActivationToken(), deviceId);

                activated = true;
            }
            else if ((profile.getMdmId().length() > 0 || profile.getDeviceId().length() > 0) && profile.getTenantId().length() > 0) {
                ZDetection2.setAcceptor(profile.getAcceptor());
                ZDetection2.setDeviceId(profile.getDeviceId());
                ZDetection2.setMdmId(profile.getMdmId());
                ZDetection2.setTenantId(profile.getTenantId());
                // The four setters run first, so their values are already set when detectLoginPath
                // is called.
                ZDetection2.detectLoginPath(fragment.getContext());

                activated = true;
            }
        }

        if (!activated) {
            fragment.loadingView.hideLoading();
            ViewAnimator.enable(fragment.activateButton);
        }
    }

    @Override
    public void onError(Exception e) {
        // An error restores the UI in the same way as a profile that started no activation.
        fragment.log("\tException: " + e);

        fragment.loadingView.hideLoading();
        ViewAnimator.enable(fragment.activateButton);
    }
}
