/*
 * Routes an activation tap to one of three paths, based on the UI event the fragment currently
 * shows. If the subscription has ended and a registration URL is set, it opens that URL and later
 * forces a logout. The states SUBSCRIPTION_ENDED, SUBSCRIPTION_ERROR and DISCONNECT_WIFI reload
 * the subscription and return to the splash screen. Any other state either resets
 * getIntuneManager() and asks it for a token, logs in with the stored JWT, or opens the QR
 * scanner.
 */
package com.prinevia.zips.ui.activation;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.prinevia.license.ConfigController;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.SetUIEvent;
import com.prinevia.zips.ui.util.UrlHelper;

class ActivateClickListener implements View.OnClickListener {
    final ActivationFragment fragment;

    ActivateClickListener(ActivationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.log("Activate Button clicked..");
        String url = fragment.getString(R.string.registration_url);
        // currentUiEvent() is read again for each check. With an empty registration_url,
        // SUBSCRIPTION_ENDED falls through to the refresh branch.
        if (fragment.currentUiEvent() == SetUIEvent.SUBSCRIPTION_ENDED && !TextUtils.isEmpty(url)) {
            UrlHelper urlHelper = new UrlHelper(fragment.getContext(), false, false);
            urlHelper.openUrl(url);

            // The view's handler runs RefreshRunnable 1000 ms later, and that runnable posts a
            // forced logout; onClick returns at once without waiting.
            view.postDelayed(new RefreshRunnable(this), 1000);
        }
        else if (fragment.currentUiEvent() == SetUIEvent.SUBSCRIPTION_ENDED
                || fragment.currentUiEvent() == SetUIEvent.SUBSCRIPTION_ERROR
                || fragment.currentUiEvent() == SetUIEvent.DISCONNECT_WIFI) {

            // The subscription is cleared before load(), and SPLASH is posted before
            // postStateCommand(), so the state command runs after the splash state is already on
            // the bus.
            ZipsApp.getInstance().getSubscriptionManager().clear();
            ZipsApp.getInstance().getSubscriptionManager().load();

            ZipsBus.postSticky(SetUIEvent.SPLASH);

            ZipsApp.getInstance().postStateCommand();
        }
        else {

            if (ZipsApp.getInstance().getIntuneManager().isIntuneEnabled()) {
                ZipsApp.getInstance().getIntuneManager().reset();
                ZipsApp.getInstance().getIntuneManager().requestToken();
            }
            else {
                if (ConfigController.isLicenseValid()) {
                    // Both buttons are disabled before login so a second tap cannot start another
                    // login; AuthFailureRunnable enables them again.
                    fragment.domainLoginButton.setEnabled(false);
                    fragment.activateButton.setEnabled(false);
                    ZDetection2.login(fragment.getContext(), ConfigController.getJwt(), "");
                }
                else {
                    // With no valid license the QR scanner is opened instead, and its result comes
                    // back to the fragment's onActivityResult with request code 9001.
                    fragment.startActivityForResult(new Intent(fragment.getActivity(), BarcodeCaptureActivity.class), 9001);
                }
            }
        }
    }
}
