package com.prinevia.zdetection.api.v1;

/**
 * What the engine knows about its licence, server and downloaded data.
 */
public interface ZDetectionInfo {
    String customerName();

    String license();

    String serverName();

    String mdmID();

    String deviceID();

    String z9DownloadDate();

    float phishingThreshold();

    String phishingClassifierDownloadDate();

    boolean phishingClassifierEnabled();

    String phishingDBDate();

    String phishingDBRevisionNumber();

    String privacyPolicyDate();

    String threatPolicyDate();

    String accessPointDownloadDate();

    String whitelistCertsDate();
}
