package com.prinevia.zips;

import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.threats.AppThreatClassification;
import com.prinevia.zdetection.threats.HostThreatClassification;
import com.prinevia.zdetection.threats.NetworkThreatClassification;

/**
 * Holds the three classifier results. All three must be set before countActiveThreats,
 * hasCriticalThreat or isSameAs, which read them without null checks.
 */
public class ZipsThreatClassification {

    private NetworkThreatClassification networkThreats;
    private AppThreatClassification appThreats;
    private HostThreatClassification hostThreats;

    /**
     * Filled in through the package-private setters by ZipsThreatClassifier.
     */
    protected ZipsThreatClassification() {}

    /**
     * Get the number of active threats for the given severity
     *
     * @param severity The severity to filter threats on. e.g. ThreatSeverity.CRITICAL
     * @return The number of active threats with the given severity
     */
    public int countActiveThreats(ThreatSeverity severity) {
        int appThreatsNum = appThreats.getActiveThreats(severity).size();
        int hostThreatsNum = hostThreats.getActiveThreats(severity).size();
        int networkThreatsNum = networkThreats.getActiveThreats(severity).size();

        // Sum of the three sources, e.g. 1 app + 0 host + 2 network = 3.
        return appThreatsNum + hostThreatsNum + networkThreatsNum;
    }

    /**
     * Get all the App Threats
     *
     * @return {@link AppThreatClassification}
     */
    public AppThreatClassification getAppThreats() {
        return appThreats;
    }

    /**
     * Set the list of App Threats
     *
     * @param appThreats
     */
    void setAppThreats(AppThreatClassification appThreats) {
        this.appThreats = appThreats;
    }

    /**
     * Set the list of Host Threats
     *
     * @param hostThreats
     */
    void setHostThreats(HostThreatClassification hostThreats) {
        this.hostThreats = hostThreats;
    }

    /**
     * Set the list of Network Threats
     *
     * @param networkThreats
     */
    void setNetworkThreats(NetworkThreatClassification networkThreats) {
        this.networkThreats = networkThreats;
    }

    /**
     * The same instance returns true at once; otherwise each of the three results is compared with
     * equals(). ThreatClassifierRunnable uses this to skip reposting.
     */
    public boolean isSameAs(ZipsThreatClassification object) {

        if (this == object) return true;

        return this.appThreats.equals(object.appThreats)
                && this.hostThreats.equals(object.hostThreats)
                && this.networkThreats.equals(object.networkThreats);
    }

    /**
     * Get the list of Host Threats
     *
     * @return {@link HostThreatClassification}
     */
    public HostThreatClassification getHostThreats() {
        return hostThreats;
    }

    public NetworkThreatClassification getNetworkThreats() {
        return networkThreats;
    }

    /** Checks if there is any threat that is CRITICAL */
    public boolean hasCriticalThreat() {
        return this.countActiveThreats(ThreatSeverity.CRITICAL) > 0;
    }

    @Override
    public String toString() {
        // Shows the hash code, not the threat contents.
        return "ZipsThreatClassification: " + hashCode();
    }
}
