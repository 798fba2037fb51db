/*
 * Returns the activation screen to its default state. It drops a pending activation URI from the
 * sticky bus, resets the message and button text, hides the domain-login and cancel buttons, and
 * calls processVisible() last.
 */
package com.prinevia.zips.ui.activation;

import android.view.View;

import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.ui.util.SchemeUriParser;

class ActivationResetClickListener implements View.OnClickListener {
    final ActivationFragment fragment;

    ActivationResetClickListener(ActivationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        SchemeUriParser schemeHelper = ZipsBus.getSticky(SchemeUriParser.class);
        // Only an activation URI is removed; any other sticky SchemeUriParser stays on the bus.
        if (schemeHelper != null && schemeHelper.isActivationUri()) {
            ZipsBus.removeSticky(schemeHelper);
        }
        fragment.activateButton.setEnabled(true);
        fragment.messageView.setText(R.string.activation_message);
        fragment.activateButtonText.setText(R.string.activate);

        // The activate listener is attached again only when the camera is permitted or a license
        // exists; otherwise the button keeps the listener it already had.
        if (fragment.cameraPermitted || ZipsApp.getInstance().getSubscriptionManager().isLicensed()) {
            fragment.activateButton.setOnClickListener(fragment.activateClickListener);
        }

        fragment.domainLoginButton.setVisibility(View.GONE);
        fragment.cancelButton.setVisibility(View.GONE);
        fragment.processVisible();
    }
}
