package com.prinevia.zips.license;

/**
 * The subscription (licence) state the app asks before offering its subscription screens.
 */
public abstract class LicenseInfo {

    public abstract void clear();

    public abstract void reset();

    public abstract LicenseStatus getStatus();

    public abstract String getPlan();

    public abstract boolean isTrialing();

    public abstract boolean isSubscribed();

    public abstract void load();

    public abstract void save();

    public abstract boolean isLicensed();

    /**
     * The name the subscription was bought under; empty when no subscription holds one.
     */
    public String getLoginName() {
        return "";
    }

    /**
     * True when licences are supported here and one is held.
     */
    public boolean isSubscriptionConfigured() {
        return getStatus() != LicenseStatus.NOT_SUPPORTED && isLicensed();
    }
}
