/*
 * Hands attestation to SafetyNetChecker2 and keeps an API key in the private safety_net shared
 * preferences. The check counts as enabled when either the basic-integrity or the
 * compatibility-testing threat type is enabled, although getThreatType reports only the latter.
 */
package com.prinevia.threat.checks;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zips.internal.ZipsInternal;

public class SafetyNetChecker extends ThreatCheck {
    /** Set while a response is handled; cleared for each new attestation request. */
    static volatile boolean inProgress = false;

    //*******************************
    //* H E L P E R   M E T H O D S
    //*******************************
    public static void setApiKey(Context ctx, String apiKey) {
        // Null or empty keys are rejected and logged, so any previously stored key is kept.
        if(apiKey != null && !apiKey.isEmpty()) {
            Logger.logInfo("SafetyNetChecker received new apikey from TRM");
            // apply writes asynchronously, but later reads through the same preferences in this
            // process see the new value at once.
            getPrefs(ctx).edit().putString("apikey", apiKey).apply();
        } else {
            Logger.logError("SafetyNetChecker - Error, attempting to set blank apikey from TRM");
        }
    }

    static SharedPreferences getPrefs(Context ctx)
    {
        // Package-private, so code in this package can reach the same preferences file.
        return ctx.getSharedPreferences("safety_net", Context.MODE_PRIVATE);
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.ANDROID_COMPATIBILITY_TESTING;
    }

    @Override
    protected void handleEvent(Context ctx, ZipsInternal.zIPSEvent event) {
        SafetyNetChecker2.runAttestation(ctx);
    }

    @Override
    public boolean isEnabled(Context ctx) {
        return isEnabledFor(ctx, ThreatType.ANDROID_BASIC_INTEGRITY) ||
                isEnabledFor(ctx, ThreatType.ANDROID_COMPATIBILITY_TESTING);
    }


}
