package com.prinevia.cloud;

/**
 * License types.
 */
public enum LicenseType
{
    /**
     * Only these two license types exist, so a switch over them needs two cases.
     */
    TRIAL,
    SUBSCRIBED
}
