/*
 * License object for when license information is not supported. Status is always NOT_SUPPORTED and
 * the plan is empty. The licensed, trialing and subscribed checks all return false, and clear,
 * reset, load and save do nothing.
 */
package com.prinevia.zips.license;

public class UnsupportedLicense extends LicenseInfo {

    @Override
    public void clear() {
        // unsupported API
    }

    @Override
    public void reset() {
        // unsupported API
    }

    @Override
    public LicenseStatus getStatus() {
        return LicenseStatus.NOT_SUPPORTED;
    }

    @Override
    public String getPlan() {
        return "";
    }

    @Override
    public boolean isTrialing() {
        return false;
    }

    @Override
    public boolean isSubscribed() {
        return false;
    }

    @Override
    public void load() {
        // unsupported API
    }

    @Override
    public void save() {
        // unsupported API
    }

    @Override
    public boolean isLicensed() {
        // unsupported API
        return false;
    }
}
