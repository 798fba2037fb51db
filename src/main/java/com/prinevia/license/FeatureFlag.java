package com.prinevia.license;

/** Features a licence or config file turns on, listed by name under "features". */
public enum FeatureFlag {
    /** Native detection starts only after a login to the console. */
    DETECTION_ONLY_AFTER_LOGIN,
    /** App scans stay on the device. */
    RUN_APP_SCAN_LOCAL_ONLY,
    /** The consumer default severities of the threat response table. */
    DEFAULT_TRM_CONSUMER
}
