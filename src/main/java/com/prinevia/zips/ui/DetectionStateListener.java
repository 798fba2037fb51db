/*
 * Watches detection state changes while DormancyStartActivity is shown and finishes that activity
 * once the cloud state is running or authenticating. A LOGGED_OUT error is checked first and shows
 * a notification instead. On RUNNING, it first reads commands when the activity has a commands
 * URL, then posts a sticky SetUIEvent.DASHBOARD before finishing.
 */
package com.prinevia.zips.ui;

import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.SetUIEvent;

/**
 * Simple class that listens for DetectionState changes.
 * The activity is finished once we have logged in.
 */
class DetectionStateListener implements DetectionStateCallback {

    final DormancyStartActivity activity;

    DetectionStateListener(final DormancyStartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStateChanged(DetectionState oldState, DetectionState newState) {
        DormancyStartActivity.log("onStateChanged(): " + newState);

        // States without a cloud state are ignored, even if they carry a LOGGED_OUT error.
        if (newState == null || newState.cloudState == null) {
            return;
        }

        if (newState.errorState == ZErrorState.LOGGED_OUT) {
            //show the logged-out message
            activity.showNotification(activity.getString(R.string.you_have_been_logged_out_of_zips_tap_here_to_login_again_));

        } else if (newState.cloudState == ZCloudState.RUNNING) {
            DormancyStartActivity.log("\tLogged in. Finishing.");

            if (activity.hasCommandsUrl) {
                ZipsApp.getInstance().readCommands(activity.commandsUrl);
            }

            ZipsBus.postSticky(SetUIEvent.DASHBOARD);

            activity.finish();

        } else if (newState.cloudState == ZCloudState.AUTHENTICATING) {
            DormancyStartActivity.log("\tAuthenticating. Finishing.");
            activity.finish();
        } else {
            // Any other cloud state leaves the activity open until a later callback.
            DormancyStartActivity.log("\tWaiting to transition to RUNNING or AUTHENTICATING...");
            //do nothing; wait
        }
    }
}
