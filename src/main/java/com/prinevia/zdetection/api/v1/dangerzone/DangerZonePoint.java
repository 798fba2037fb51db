package com.prinevia.zdetection.api.v1.dangerzone;

import java.util.Date;

/**
 * A Wi-Fi access point known to the Danger Zone service.
 */
public interface DangerZonePoint {
    String getId();

    String getSsid();

    String getBssid();

    String getCapabilities();

    double getLat();

    double getLng();

    boolean isDangerous();

    boolean isOpen();

    int getCriticalCount();

    int getElevatedCount();

    Date getLastAttackDate();
}
