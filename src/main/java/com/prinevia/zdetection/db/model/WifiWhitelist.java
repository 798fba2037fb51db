package com.prinevia.zdetection.db.model;

/**
 * An access point (by BSSID) whose network threats are not reported.
 */
public class WifiWhitelist {
    public Long _id;
    public String bssid;
}
