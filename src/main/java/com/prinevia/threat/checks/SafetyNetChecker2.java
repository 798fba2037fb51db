package com.prinevia.threat.checks;

import android.content.Context;

import com.google.android.gms.safetynet.SafetyNet;
import com.prinevia.logging.Logger;

import java.security.SecureRandom;

/**
 * Sends the SafetyNet attestation request for SafetyNetChecker; the listeners handle the answer.
 */
final class SafetyNetChecker2 {
    private SafetyNetChecker2() {
    }

    static void runAttestation(Context ctx) {
        String apiKey = SafetyNetChecker.getPrefs(ctx).getString("apikey", "");
        if (apiKey == null || apiKey.isEmpty()) {
            Logger.logInfo("SafetyNetChecker - no apikey yet, attestation skipped");
            return;
        }
        byte[] nonce = new byte[32];
        new SecureRandom().nextBytes(nonce);
        SafetyNetChecker.inProgress = false;
        SafetyNet.getClient(ctx).attest(nonce, apiKey)
                .addOnSuccessListener(new SafetyNetSuccessListener(ctx, nonce))
                .addOnFailureListener(new SafetyNetFailureListener());
    }
}
