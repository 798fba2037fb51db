/*
 * Builds a HostThreatClassification from live device checks and the device threat log. calculate
 * first records the current device state, such as root, developer mode, USB debugging, passcode,
 * encryption and OS vulnerability. It then reads the logged device threats and decides for each
 * whether it is still active. A threat is active when unmitigated and, for setting-based types,
 * when the device still shows the condition. getClassification runs calculate on first use and
 * caches the result.
 */
package com.prinevia.zdetection.threats;

import android.content.Context;

import com.prinevia.InstanceHolder;
import com.prinevia.threat.checks.DeveloperModeCheck;
import com.prinevia.threat.checks.EncryptionCheck;
import com.prinevia.threat.checks.GoogleVerifyAppsCheck;
import com.prinevia.threat.checks.PasscodeCheck;
import com.prinevia.threat.checks.UnknownSourcesCheck;
import com.prinevia.threat.checks.UsbDebuggingCheck;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.zipscmd.NonUpgradeableOsCommand;
import com.prinevia.zdetection.internal.zipscmd.VulnerableOsCommand;

import java.util.Iterator;
import java.util.List;

public class HostThreatClassifier {
    private static final String TAG = "HostThreatClassifier";

    private final Context context;

    private HostThreatClassification hostThreatClassification;

    public HostThreatClassifier(Context context) {
        info("HostThreatClassifier()");
        this.context = context;
    }

    private static void info(String s, Object... objects) {
        Logger.logInfo(TAG + ": " + s, objects);
    }

    /**
     * Reads hostThreatClassification's state, so it must run after calculate has set every flag. A
     * setting-based threat goes inactive once the device no longer shows its condition:
     * PASSCODE_NOT_ENABLED is inactive when a passcode is now set, and DEVICE_ROOTED is inactive
     * when the root check now fails. Types not listed here stay active until mitigated.
     */
    private boolean isActiveThreat(Threat threat) {
        if (threat.isMitigated()) {
            return false;
        }

        if (threat.getThreatType() == ThreatType.DEVICE_ROOTED
                && !hostThreatClassification.isRooted()) {
            return false;
        } else if (threat.getThreatType() == ThreatType.DEVELOPER_OPTIONS_ON
                && !hostThreatClassification.isDeveloperMode()) {
            return false;
        } else if (threat.getThreatType() == ThreatType.UNKNOWN_SOURCES_ON
                && !hostThreatClassification.supportsThirdPartyApps()) {
            return false;
        } else if (threat.getThreatType() == ThreatType.USB_DEBUGGING_ON
                && !hostThreatClassification.isAdbEnabled()) {
            return false;
        } else if (threat.getThreatType() == ThreatType.ENCRYPTION_NOT_ENABLED
                && hostThreatClassification.isEncryptedEnabled()) {
            return false;
        } else if (threat.getThreatType() == ThreatType.PASSCODE_NOT_ENABLED
                && hostThreatClassification.isPasscodeEnabled()) {
            return false;
        } else if (threat.getThreatType() == ThreatType.GOOGLE_PLAY_PROTECT_DISABLED
                && hostThreatClassification.isVerifyAppsEnabled()) {
            return false;
        }

        return true;
    }

    /**
     * Replaces any earlier result. All state setters must run before the log loop, because
     * isActiveThreat reads them for every threat.
     */
    public HostThreatClassification calculate() {
        long start = System.currentTimeMillis();

        hostThreatClassification = new HostThreatClassification(context);
        hostThreatClassification.setRooted(ZDetection.isRootedOrJailbroken(context));
        hostThreatClassification.setDeveloperMode(new DeveloperModeCheck().isDeveloperModeEnabled(context));
        hostThreatClassification.setAdbEnabled(new UsbDebuggingCheck().isUsbDebuggingEnabled(context));
        hostThreatClassification.setVerifyAppsEnabled(new GoogleVerifyAppsCheck().isVerifyAppsEnabled(context));
        hostThreatClassification.setPasscodeEnabled(new PasscodeCheck().isPasscodeSet(context));
        hostThreatClassification.setEncryptedEnabled(new EncryptionCheck().isEncryptionEnabled());
        hostThreatClassification.setOSVulnerable(new VulnerableOsCommand().isVulnerable(context));
        hostThreatClassification.setOSNonupgradableAndVulnerable(new NonUpgradeableOsCommand().isVulnerableFlagSet(context));

        hostThreatClassification.setSupportsThirdPartyApps(new UnknownSourcesCheck().isUnknownSourcesAllowed(context));

        List<Threat> log = InstanceHolder.getInstance().withContext(context)
                .query(ZDetectionProvider.getThreatDeviceUri(context), Threat.class).list();

        Iterator<Threat> iterator = log.iterator();

        while (iterator.hasNext()) {
            Threat threat = iterator.next();

            info("\t" + threat.getThreatType());

            // Because && binds tighter than ||, the CRITICAL test applies only to DAEMON_ANOMALY.
            // The other three types mark the device compromised at any severity, and mitigation is
            // not checked. Once set, compromised stays true for this classification.
            if (threat.getThreatType() == ThreatType.SYSTEM_TAMPERING
                    || threat.getThreatType() == ThreatType.FILES_SYSTEM_CHANGED
                    || threat.getThreatType() == ThreatType.RUNNING_AS_ROOT
                    || threat.getThreatType() == ThreatType.DAEMON_ANOMALY
                    && threat.getThreatSeverity() == ThreatSeverity.CRITICAL) {
                hostThreatClassification.setCompromised(true);
            }

            // Unlike compromised, the BlueBorne flag is set only from unmitigated threats.
            if (threat.getThreatType() == ThreatType.BLUEBORNE_VULNERABLE && !threat.isMitigated()) {
                hostThreatClassification.setBlueBorneVulnerable(true);
            }

            // Inactive threats still go into the full list; only active ones can change the active
            // map and the severity flags.
            hostThreatClassification.addThreat(threat, isActiveThreat(threat));
        }

        info("calculate(): " + (System.currentTimeMillis() - start) + "ms");

        return hostThreatClassification;
    }

    /**
     * Runs calculate only when nothing is cached. Call calculate directly to refresh after the
     * device state changes.
     */
    public HostThreatClassification getClassification() {
        if (hostThreatClassification == null) {
            calculate();
        }

        return hostThreatClassification;
    }
}
