package com.prinevia.zips.services;

/**
 * Where the manual malware scan stands, as the scanner screen shows it.
 */
public enum ScanState {
    INITIAL,
    SCANNING_NOTHING_FOUND,
    SCANNING_MALICIOUS_FOUND,
    SCANNING_TIMEOUT_NOTHING_FOUND,
    SCANNING_TIMEOUT_MALICIOUS_FOUND,
    COMPLETE_NOTHING_FOUND,
    COMPLETE_MALICIOUS_FOUND,
    SERVER_ERROR,
    CONNECTION_ERROR
}
