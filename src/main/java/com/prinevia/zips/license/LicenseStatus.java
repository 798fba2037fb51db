package com.prinevia.zips.license;

/**
 * States a LicenseInfo reports through getStatus().
 */
public enum LicenseStatus {
    SUBSCRIBED,
    EXPIRED,
    TRIAL,
    LOADING,
    INVALID,

    /**
     * Returned when license information is not supported
     */
    NOT_SUPPORTED
}
