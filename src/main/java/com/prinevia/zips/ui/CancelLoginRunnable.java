/*
 * Runnable that TouchListener posts with a delay; when it runs, it logs and asks ZDetection2 to
 * cancel the current login attempt.
 */
package com.prinevia.zips.ui;

import com.prinevia.cloud.ZDetection2;

/**
 * Cancel the login.
 */
class CancelLoginRunnable implements Runnable {

    final TouchListener owner;

    CancelLoginRunnable(final TouchListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        SplashFragment.log("\tCancelling login...");
        ZDetection2.cancelLoginAttempt(owner.owner.getContext());
    }
}
