/*
 * Holds a snapshot of device-level security state and the device threats logged for it.
 * HostThreatClassifier first sets the state flags through the setters, then passes each logged
 * threat to addThreat with a flag saying whether it is still active. Every threat is kept in
 * allThreats, while activeThreats keeps the newest active threat per type and drives the critical
 * and elevated flags. The getters only read fields, except the StageFright check, which runs its
 * test on first use and caches the answer in a static field.
 */
package com.prinevia.zdetection.threats;

import android.content.Context;

import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.VulnerabilityResult;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.model.Threat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HostThreatClassification {
    /**
     * Shared by all instances. Null means not yet tested; once set it is never cleared, so later
     * instances reuse the first answer.
     */
    private static Boolean isStageFrightVulnerable;

    private Context context;

    private boolean isDeveloperMode = false;
    private boolean thirdPartyApps = false;
    private boolean isRooted = false;
    private boolean isCompromised = false;
    private boolean hasActiveCriticalThreat = false;
    private boolean hasActiveElevatedThreat = false;
    private boolean isAdbEnabled = false;

    private boolean isEncryptedEnabled = false;

    /**
     * Starting true means HostThreatClassifier treats a GOOGLE_PLAY_PROTECT_DISABLED threat as
     * inactive unless the verify-apps check sets this to false.
     */
    private boolean isVerifiedAppsEnabled = true;             // Defaults to true

    private boolean isPasscodeEnabled = false;
    private boolean isOSVulnerable = false;
    private boolean isOSNonupgradableAndVulnerable = false;

    private boolean isBlueBorneVulnerable = false;

    /**
     * Every threat passed to addThreat, active or not, in arrival order; equals compares this
     * list.
     */
    private List<Threat> allThreats = new ArrayList<>();
    /**
     * Newest active threat per type, with at most one entry per ThreatType.
     */
    private Map<ThreatType, Threat> activeThreats = new HashMap<>();

    HostThreatClassification(Context context) {
        this.context = context;
    }

    /**
     * Always appends the threat to allThreats; an active one is also kept if it is strictly newer
     * than the stored threat of its type. An active threat that is not newer returns early and
     * leaves the flags unchanged, because the stored set did not change. For example, with stored
     * time 200, an incoming 150 or 200 is ignored for activeThreats but still appended to
     * allThreats.
     */
    protected void addThreat(Threat threat, boolean isActiveThreat) {
        allThreats.add(threat);

        if (isActiveThreat) {
            // Only report the latest threat of a given type
            Threat existingThreat = activeThreats.get(threat.getThreatType());
            if (existingThreat == null
                    || threat.getAttackTime() > existingThreat.getAttackTime()) {
                activeThreats.put(threat.getThreatType(), threat);
            } else {
                return;
            }

            // The flags are recomputed from the active threats, so a replaced threat no longer
            // counts towards them.
            hasActiveCriticalThreat = !getActiveThreats(ThreatSeverity.CRITICAL).isEmpty();
            hasActiveElevatedThreat = !getActiveThreats(ThreatSeverity.IMPORTANT).isEmpty();
        }
    }

    /**
     * Compares the full threat lists in order, so the same threats added in a different order are
     * not equal.
     */
    public boolean equals(HostThreatClassification other) {
        return this == other || allThreats.equals(other.allThreats);
    }

    public Collection<Threat> getActiveThreats() {
        return activeThreats.values();
    }

    /**
     * Filters the newest-per-type active threats by severity into a new list. addThreat uses it to
     * recompute the two severity flags.
     */
    public List<Threat> getActiveThreats(ThreatSeverity severity) {
        List<Threat> filteredList = new ArrayList<>();
        Collection<Threat> list = getActiveThreats();
        Iterator<Threat> iterator = list.iterator();

        while (iterator.hasNext()) {
            Threat threat = iterator.next();
            if (threat.getThreatSeverity() == severity) {
                filteredList.add(threat);
            }
        }

        return filteredList;
    }

    public List<Threat> getThreats() {
        return allThreats;
    }

    public boolean hasActiveCriticalThreat() {
        return hasActiveCriticalThreat;
    }

    public boolean hasActiveElevatedThreat() {
        return hasActiveElevatedThreat;
    }

    public boolean isAdbEnabled() {
        return isAdbEnabled;
    }

    public boolean isBlueBorneVulnerable() {
        return isBlueBorneVulnerable;
    }

    public boolean isCompromised() {
        return isCompromised;
    }

    public boolean isDeveloperMode() {
        return isDeveloperMode;
    }

    public boolean isEncryptedEnabled() {
        return isEncryptedEnabled;
    }

    public boolean isOSNonupgradableAndVulnerable() {
        return isOSNonupgradableAndVulnerable;
    }

    public boolean isOSVulnerable() {
        return isOSVulnerable;
    }

    public boolean isPasscodeEnabled() {
        return isPasscodeEnabled;
    }

    public boolean isRooted() {
        return isRooted;
    }

    /**
     * Runs the StageFright test only on the first call in the process. When the test reports it
     * did not run, the result's isVulnerable value is still cached, so the test is not retried.
     */
    public boolean isStageFrightVulnerable() {
        if (isStageFrightVulnerable == null) {
            VulnerabilityResult result = ZDetection.isStagefrightVulnerable(context);
            if (result.wasTestSuccessful() == false)
                Logger.logInfo("HostThreatClassification: StageFright Vulnerability test did NOT run!");
            isStageFrightVulnerable = new Boolean(result.isVulnerable());
        }
        return isStageFrightVulnerable;
    }

    public boolean isVerifyAppsEnabled() {
        return isVerifiedAppsEnabled;
    }

    protected void setAdbEnabled(boolean adbEnabled) {
        isAdbEnabled = adbEnabled;
    }

    protected void setBlueBorneVulnerable(boolean isBlueBorne) {
        isBlueBorneVulnerable = isBlueBorne;
    }

    protected void setCompromised(boolean isCompromised) {
        this.isCompromised = isCompromised;
    }

    protected void setDeveloperMode(boolean developerMode) {
        isDeveloperMode = developerMode;
    }

    protected void setEncryptedEnabled(boolean encryptedEnabled) {
        isEncryptedEnabled = encryptedEnabled;
    }

    public void setOSNonupgradableAndVulnerable(boolean isNonupgradableAndVulnerable) {
        this.isOSNonupgradableAndVulnerable = isNonupgradableAndVulnerable;
    }

    protected void setOSVulnerable(boolean OSVulnerable) {
        isOSVulnerable = OSVulnerable;
    }

    protected void setPasscodeEnabled(boolean passcodeEnabled) {
        isPasscodeEnabled = passcodeEnabled;
    }

    protected void setRooted(boolean rooted) {
        isRooted = rooted;
    }

    /**
     * Set from whether unknown sources are allowed. HostThreatClassifier uses it to decide whether
     * an UNKNOWN_SOURCES_ON threat is still active.
     */
    protected void setSupportsThirdPartyApps(boolean supportsThirdPartyApps) {
        this.thirdPartyApps = supportsThirdPartyApps;
    }

    protected void setVerifyAppsEnabled(boolean verifyAppsEnabled) {
        isVerifiedAppsEnabled = verifyAppsEnabled;
    }

    public boolean supportsThirdPartyApps() {
        return thirdPartyApps;
    }
}
