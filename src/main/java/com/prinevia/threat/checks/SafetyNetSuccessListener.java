/*
 * Handles a SafetyNet attestation response by verifying the JWS certificate chain, host and
 * signature, then matching the payload nonce to the request. It then reconciles two threat types
 * with the payload's ctsProfileMatch and basicIntegrity flags. Each flag is handled the same way:
 * true mitigates every active threat of its type, and false reports one only when none is active,
 * with the raw JWS attached. Both flags are then stored in SafetyNetChecker's preferences.
 * Processing is gated by SafetyNetChecker.inProgress, which this listener sets to true before it
 * starts.
 */
package com.prinevia.threat.checks;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnSuccessListener;
import com.prinevia.JsonArray;
import com.prinevia.JsonObject;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.CertificateHostVerifier;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class SafetyNetSuccessListener implements OnSuccessListener {
    /**
     * Used to mark threats mitigated; the preferences come from ZDetection2.getAppContext instead.
     */
    final Context context;
    /** The nonce sent with the request; the signed payload must carry it back. */
    final byte[] nonce;

    SafetyNetSuccessListener(Context context, byte[] nonce) {
        this.context = context;
        this.nonce = nonce;
    }

    @Override
    public void onSuccess(Object obj) {
        onAttestation((SafetyNetApi.AttestationResponse) obj);
    }

    public void onAttestation(SafetyNetApi.AttestationResponse attestation) {
        // Does nothing when SafetyNetChecker.inProgress is already true. Otherwise the flag is set
        // before any parsing.
        if (!SafetyNetChecker.inProgress) {
            SafetyNetChecker.inProgress = true;
            String jwsResult = attestation.getJwsResult();
            Logger.logInfo("SafetyNetChecker - received Jws: " + jwsResult);
            // A malformed JWS, an untrusted chain, a wrong host, a bad signature or a nonce
            // mismatch throws before any threat or preference is touched, and is only logged
            // below.
            try {
                // The JWS payload is the second dot-separated segment
                String[] segments = jwsResult.split("\\.");
                verifySignature(segments);
                JsonObject json = new JsonObject(new String(Base64.decode(segments[1], Base64.URL_SAFE)));
                Logger.logInfo("SafetyNetChecker - payload: " + json.toString(1));
                // The expected nonce is the request bytes in standard Base64 without line breaks,
                // and the payload string must equal it exactly.
                if (!Base64.encodeToString(nonce, Base64.NO_WRAP).equals(json.optString("nonce"))) {
                    throw new SignatureException("SafetyNetChecker - the payload's nonce is not this request's");
                }
                boolean ctsProfileMatch = json.getBoolean("ctsProfileMatch");
                boolean basicIntegrity = json.getBoolean("basicIntegrity");
                Logger.logInfo("SafetyNetChecker - ctsProfileMatch: " + ctsProfileMatch);
                Logger.logInfo("SafetyNetChecker - basicIntegrity: " + basicIntegrity);
                SharedPreferences prefs = SafetyNetChecker.getPrefs(ZDetection2.getAppContext());
                List<Threat> activeThreats = ThreatUtil.getActiveThreats(ThreatType.ANDROID_COMPATIBILITY_TESTING);
                // CTS profile match: every active compatibility threat is mitigated.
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
                // Handled independently of the CTS result. For example, ctsProfileMatch true and
                // basicIntegrity false with no active basic threat mitigates the CTS threats and
                // reports one basic integrity threat.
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
                // Written only after both reconciliations succeed; apply stores asynchronously.
                prefs.edit().putBoolean("ctsProfileMatch", ctsProfileMatch).putBoolean("basicIntegrity", basicIntegrity).apply();
            } catch (Exception e) {
                Logger.logErrorException("SafetyNetChecker response error", e);
            }
        }
    }

    /**
     * Throws unless the JWS (RS256) is signed by its first x5c certificate, which is issued for
     * attest.android.com through a chain the device trusts.
     */
    private static void verifySignature(String[] segments) throws GeneralSecurityException {
        // The header is the first segment. Its x5c entries are standard Base64 DER certificates,
        // so they are decoded with DEFAULT rather than URL_SAFE.
        JsonArray x5c = new JsonObject(new String(Base64.decode(segments[0], Base64.URL_SAFE))).getJsonArray("x5c");
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate[] chain = new X509Certificate[x5c.length()];
        for (int i = 0; i < chain.length; i++) {
            chain[i] = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.decode(x5c.getString(i), Base64.DEFAULT)));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore initializes the factory with the platform's default trust anchors,
        // against which the next line checks the chain.
        trust.init((KeyStore) null);
        ((X509TrustManager) trust.getTrustManagers()[0]).checkServerTrusted(chain, "RSA");
        // A chain that the device trusts is not enough on its own; the leaf certificate must also
        // list attest.android.com among its hostnames.
        if (!CertificateHostVerifier.getHostnames(chain[0]).contains("attest.android.com")) {
            throw new CertificateException("SafetyNetChecker - the signing certificate is not attest.android.com's");
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(chain[0]);
        // The signed input is the header and payload segments exactly as received, joined by a
        // dot, in ASCII.
        signature.update((segments[0] + "." + segments[1]).getBytes(StandardCharsets.US_ASCII));
        if (!signature.verify(Base64.decode(segments[2], Base64.URL_SAFE))) {
            throw new SignatureException("SafetyNetChecker - the JWS signature does not verify");
        }
    }
}
