/*
 * Logs a failed SafetyNet attestation request, adding the status code and message when the failure
 * is an ApiException.
 */
package com.prinevia.threat.checks;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.prinevia.logging.Logger;

final class SafetyNetFailureListener implements OnFailureListener {
    SafetyNetFailureListener() {
    }

    @Override
    public void onFailure(Exception e) {
        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            Logger.logError("SafetyNetChecker - ApiException - " + apiException.getStatusCode() + " - " + apiException.getStatusMessage());
        }
        // Runs for every failure, so an ApiException is logged twice: once with its status and
        // once with its exception.
        Logger.logErrorException("Error receiving SafetyNetChecker response", e);
    }
}
