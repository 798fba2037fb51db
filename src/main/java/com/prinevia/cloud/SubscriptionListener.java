package com.prinevia.cloud;

/**
 * Notified when the license type changes.
 */
public interface SubscriptionListener
{
    /**
     * Receives the new type, TRIAL or SUBSCRIBED.
     */
    void onLicenseChanged(LicenseType t);
}
