package com.prinevia.threat.checks;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnSuccessListener;
import com.prinevia.JsonObject;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.List;

final class SafetyNetSuccessListener implements OnSuccessListener {
    final Context context;

    SafetyNetSuccessListener(Context context) {
        this.context = context;
    }

    @Override
    public void onSuccess(Object obj) {
        onAttestation((SafetyNetApi.AttestationResponse) obj);
    }

    public void onAttestation(SafetyNetApi.AttestationResponse attestation) {
        if (!SafetyNetChecker.inProgress) {
            SafetyNetChecker.inProgress = true;
            String jwsResult = attestation.getJwsResult();
            Logger.logInfo("SafetyNetChecker - received Jws: " + jwsResult);
            try {
                // The JWS payload is the second dot-separated segment
                String[] segments = jwsResult.split("\\.");
                JsonObject json = new JsonObject(new String(Base64.decode(segments[1], Base64.URL_SAFE)));
                Logger.logInfo("SafetyNetChecker - payload: " + json.toString(1));
                boolean ctsProfileMatch = json.getBoolean("ctsProfileMatch");
                boolean basicIntegrity = json.getBoolean("basicIntegrity");
                Logger.logInfo("SafetyNetChecker - ctsProfileMatch: " + ctsProfileMatch);
                Logger.logInfo("SafetyNetChecker - basicIntegrity: " + basicIntegrity);
                SharedPreferences prefs = SafetyNetChecker.getPrefs(ZDetection2.getAppContext());
                List<Threat> activeThreats = ThreatUtil.getActiveThreats(ThreatType.ANDROID_COMPATIBILITY_TESTING);
                if (ctsProfileMatch) {
                    Logger.logInfo("SafetyNetChecker - ctsProfileMatch changed - generating mitigation");
                    for (Threat threat : activeThreats) {
                        threat.setMitigated(this.context);
                    }
                } else if (activeThreats.size() == 0) {
                    Logger.logInfo("SafetyNetChecker - ctsProfileMatch changed - generating threat");
                    ZipsZcloud.zEventThreatDetected event = ZipsZcloud.zEventThreatDetected.newBuilder().setType(ZipsZcloud.threat_type.ANDROID_COMPATIBILITY_TESTING).setAndroidCompatibilityCheckResponse(jwsResult).build();
                    Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(event).build());
                }
                List<Threat> activeBasicThreats = ThreatUtil.getActiveThreats(ThreatType.ANDROID_BASIC_INTEGRITY);
                if (basicIntegrity) {
                    Logger.logInfo("SafetyNetChecker - basicIntegrity changed - generating mitigation");
                    for (Threat threat : activeBasicThreats) {
                        threat.setMitigated(this.context);
                    }
                } else if (activeBasicThreats.size() == 0) {
                    Logger.logInfo("SafetyNetChecker - basicIntegrity changed - generating threat");
                    ZipsZcloud.zEventThreatDetected event = ZipsZcloud.zEventThreatDetected.newBuilder().setType(ZipsZcloud.threat_type.ANDROID_BASIC_INTEGRITY).setAndroidCompatibilityCheckResponse(jwsResult).build();
                    Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(event).build());
                }
                prefs.edit().putBoolean("ctsProfileMatch", ctsProfileMatch).putBoolean("basicIntegrity", basicIntegrity).apply();
            } catch (Exception e) {
                Logger.logErrorException("SafetyNetChecker response error", e);
            }
        }
    }
}
