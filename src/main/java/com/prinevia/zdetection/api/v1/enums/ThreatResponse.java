package com.prinevia.zdetection.api.v1.enums;

/**
 * What the device does about a threat, as the threat-response policy lists it.
 */
public enum ThreatResponse {
    BLOCK_ANDROID_ACTIONS,
    DISABLE_BLUETOOTH,
    DISCONNECT_WIFI,
    KILL_PROCESS,
    NETWORK_SINKHOLE,
    KNOX_ACTION_NETWORK,
    KNOX_BLOCK_ALL_NETWORK,
    KNOX_BLOCK_BLUETOOTH,
    KNOX_BLOCK_CELLULAR_DATA,
    KNOX_BLOCK_PHONECALLS,
    KNOX_BLOCK_SMS,
    KNOX_BLOCK_WIFI_SSID,
    KNOX_DISABLE_APP,
    KNOX_UNINSTALL_APP
}
