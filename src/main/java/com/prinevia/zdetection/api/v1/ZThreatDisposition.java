package com.prinevia.zdetection.api.v1;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.zdetection.threats.AppThreatClassifier;
import com.prinevia.zdetection.threats.HostThreatClassifier;
import com.prinevia.zdetection.threats.NetworkThreatClassifier;
import com.prinevia.zdetection.threats.ThreatUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides a convenience class for determining if a device has threats or is
 * compromised.
 */
public class ZThreatDisposition {
    /**
     * Construct a new Threat Disposition instance using the given application context.
     */
    public ZThreatDisposition(Context context) {
        this.context = context;
        // The config store is ensured before the classifiers are built from this context.
        ZDetection2.ensureConfigStore(context);

        // An app context already set elsewhere is never replaced.
        if (ZDetection2.getAppContext() ==  null) {
            ZDetection2.setAppContext(context);
        }

        appThreatClassifier = new AppThreatClassifier(context);
        hostThreatClassifier = new HostThreatClassifier(context);
        networkThreatClassifier = new NetworkThreatClassifier(context);


    }

    /**
     * Recalculates app, host and network in that order. The getters read each classification when
     * called.
     */
    public void calculateAll() {
        appThreatClassifier.calculate();
        hostThreatClassifier.calculate();
        networkThreatClassifier.calculate();
    }

    /**
     * Retrieves a list of all active app, host and network threats.
     */
    public List<Threat> getActiveThreats() {
        // Lists are appended app, host, network. Duplicates are not removed.
        List<Threat> ret = new ArrayList<>();;
        ret.addAll(appThreatClassifier.getClassification().getActiveThreats());
        ret.addAll(hostThreatClassifier.getClassification().getActiveThreats());
        ret.addAll(networkThreatClassifier.getClassification().getActiveThreats());
        return ret;
    }

    /**
     * Checks the device for its integrity with regards to known BlueBorne vulnerabilities.
     *
     * @return Information on whether the device is BlueBorne vulnerable or not.
     */
    public boolean isBlueBorneVulnerable() {
        return hostThreatClassifier.getClassification().isBlueBorneVulnerable();
    }

    /**
     * Checks the device for its integrity with regards to known StageFright vulnerabilities.
     *
     * @return Information on whether the device is StageFright vulnerable or not.
     */
    public boolean isStageFrightVulnerable() {
        return hostThreatClassifier.getClassification().isStageFrightVulnerable();
    }

    /**
     * Checks the device for its integrity with regards to rooted and jailbroken status.
     *
     * @return Information on whether the device is rooted and/or jailbroken.
     */
    public boolean isRooted() {
        return hostThreatClassifier.getClassification().isRooted();
    }

    /**
     * Checks whether the device is compromised.
     */
    public boolean isCompromised() {
        return hostThreatClassifier.getClassification().isCompromised();
    }

    /**
     * Checks the device for its integrity with regards to known vulnerable OS versions.
     *
     * @return Information on whether the device is vulnerable to OS or not.
     */
    @Deprecated
    public boolean isOsVulnerable() {
        return hostThreatClassifier.getClassification().isOSVulnerable();
    }

    /**
     * Returns true if an active critical app threat is present.
     */
    public boolean hasMalwareThreat() {
        return appThreatClassifier.getClassification().hasActiveCriticalThreat();
    }

    /**
     * Returns a list of side loaded apps.
     */
    public List<String> getSideloadedApps() {
        return appThreatClassifier.getClassification().getInstalledSideLoaded();
    }

    /**
     * Returns a list of installed apps that contain malware.
     */
    public List<String> getInstalledMalware() {
        return appThreatClassifier.getClassification().getInstalledMalware();
    }

    /**
     * Returns a list of downloaded files that are suspected malware.
     */
    public List<File> getDownloadedMalware() {
        return appThreatClassifier.getClassification().getDownloadedMalware();
    }

    /**
     * Return ts of last malware scan. Returns 0 if no scan was performed.
     */
    public long getLastScanTimestamp(){
        // Reads the "zcore_stats" preferences. 0 means the value was never written.
        SharedPreferences preferences = context.getSharedPreferences("zcore_stats", Context.MODE_PRIVATE);
        return preferences.getLong("STAT_MALWARE_DATE", 0);
    }

    /**
     * See if a specified Threat is active.
     */
    public boolean isThreatActive(ThreatType threatType) {
        // Queries ThreatUtil directly, not the classifiers, so this does not depend on
        // calculateAll.
        return ThreatUtil.getActiveThreats(threatType).size() > 0;
    }

    /**
     * See if a specified threat is active by threat ID
     */
    public boolean isThreatActive(String threatId) {
        // A null or empty id returns false without scanning.
        if (TextUtils.isEmpty(threatId))
            return false;

        // Returns on the first match, searching app, then host, then network threats.
        for (Threat threat : appThreatClassifier.getClassification().getActiveThreats()) {
            if (TextUtils.equals(threat.getThreatUUID(), threatId))
                return true;
        }

        for (Threat threat : hostThreatClassifier.getClassification().getActiveThreats()) {
            if (TextUtils.equals(threat.getThreatUUID(), threatId))
                return true;
        }

        for (Threat threat : networkThreatClassifier.getClassification().getActiveThreats()) {
            if (TextUtils.equals(threat.getThreatUUID(), threatId))
                return true;
        }

        return false;
    }

    private final AppThreatClassifier appThreatClassifier;
    private final HostThreatClassifier hostThreatClassifier;
    private final NetworkThreatClassifier networkThreatClassifier;
    private final Context context;
}
