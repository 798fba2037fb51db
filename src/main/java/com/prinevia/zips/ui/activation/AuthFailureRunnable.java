/*
 * Restores the activation buttons after a login attempt on the UI thread, and is posted there by
 * UiThreadClickListener.
 */
package com.prinevia.zips.ui.activation;

import com.prinevia.license.ConfigController;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.ui.util.ViewAnimator;

class AuthFailureRunnable implements Runnable {
    final UiThreadClickListener holder;

    AuthFailureRunnable(UiThreadClickListener holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        ViewAnimator.fadeIn(holder.fragment.activateButton);
        holder.fragment.activateButton.setEnabled(true);
        holder.fragment.domainLoginButton.setEnabled(true);

        // Stored config and subscription are cleared only for AUTH_FAILED; any other error state
        // keeps them, while detection is stopped in every case.
        if (ZDetection2.getCurrentState().errorState == ZErrorState.AUTH_FAILED) {
            ConfigController.clear(holder.fragment.getContext());
            ZipsApp.getInstance().getSubscriptionManager().clear();
        }

        ZDetection2.stopDetection();

        holder.fragment.loadingView.hideLoading();
    }
}
