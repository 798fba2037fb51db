/*
 * Builds, once at class initialization, a table from each ThreatType constant's ordinal to a fixed
 * number from 1 to 63. The static block runs one guarded assignment per listed constant, each
 * reading that constant's ordinal at runtime and storing a number written into the source. Slots
 * for constants that are not listed, or that the loaded ThreatType lacks, keep the array default
 * of 0, which no block assigns. Indexing threatTypeCodes by a constant's ordinal gives its number,
 * and the JVM finishes the static block before the field can be read from outside the class.
 */
package com.prinevia.alerts;

import com.prinevia.zdetection.api.v1.ThreatType;

/**
 * Holds only static state, so the one table is shared by every user of this package-private class.
 */
class ThreatTypeSwitchMap {
    // Maps each ThreatType ordinal to its switch case index; constants missing at runtime are skipped.
    static final int[] threatTypeCodes = new int[ThreatType.values().length];

    static {
        // Each assignment has its own try, so a NoSuchFieldError, raised when the loaded
        // ThreatType has no constant of that name, skips only that slot. Without the guard the
        // error would leave the static initializer as an ExceptionInInitializerError, and later
        // uses of the class would fail with NoClassDefFoundError. An empty catch leaves the
        // skipped slot at 0 and moves on to the next block.
        try {
            // The ordinal is the index and the literal is the value. For example, if
            // OUT_OF_COMPLIANCE_APP has ordinal 5, threatTypeCodes[5] becomes 1. Ordinals run from
            // 0 to values().length - 1, so the index always fits an array of that length.
            threatTypeCodes[ThreatType.OUT_OF_COMPLIANCE_APP.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.DEVICE_ADMIN_ENABLED_APP.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.ACCESSIBILITY_ENABLED_APP.ordinal()] = 3;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            // The numbers are literals, not derived from ordinals, so they stay the same if
            // ThreatType's constants are reordered or new ones are inserted; only the slot each
            // number lands in moves.
            threatTypeCodes[ThreatType.SYN_SCAN.ordinal()] = 4;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.ARP_SCAN.ordinal()] = 5;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.IP_SCAN.ordinal()] = 6;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.UDP_SCAN.ordinal()] = 7;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.TCP_SCAN.ordinal()] = 8;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        // TCP_SCAN6, UDP_SCAN6 and IP_SCAN6 get 9, 10 and 11, distinct from the 8, 7 and 6 of
        // TCP_SCAN, UDP_SCAN and IP_SCAN, so the table tells each pair apart.
        try {
            threatTypeCodes[ThreatType.TCP_SCAN6.ordinal()] = 9;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.UDP_SCAN6.ordinal()] = 10;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.IP_SCAN6.ordinal()] = 11;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.ARP_MITM.ordinal()] = 12;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.ICMP_REDIR_MITM.ordinal()] = 13;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.SSL_STRIP.ordinal()] = 14;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.TRAFFIC_TAMPERING.ordinal()] = 15;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.SSL_MITM.ordinal()] = 16;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.ABNORMAL_PROCESS_ACTIVITY.ordinal()] = 17;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.RUNNING_AS_ROOT.ordinal()] = 18;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.APK_SUSPECTED.ordinal()] = 19;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        // The numbers follow the order of the blocks: COGITO_APK_DETECTION gets 20 because it is
        // the twentieth block, wherever it sits in ThreatType.
        try {
            threatTypeCodes[ThreatType.COGITO_APK_DETECTION.ordinal()] = 20;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.SUSPICIOUS_IPA.ordinal()] = 21;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.PROXY_CHANGE.ordinal()] = 22;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.GATEWAY_CHANGE.ordinal()] = 23;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.DNS_CHANGE.ordinal()] = 24;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.ACCESS_POINT_CHANGE.ordinal()] = 25;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.FILES_SYSTEM_CHANGED.ordinal()] = 26;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.NETWORK_HANDOFF.ordinal()] = 27;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.SYSTEM_TAMPERING.ordinal()] = 28;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.ROGUE_ACCESS_POINT.ordinal()] = 29;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.ROGUE_ACCESS_POINT_NEARBY.ordinal()] = 30;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        // Each constant is written once with its own number, so each value from 1 to 63 marks at
        // most one slot. If a constant were listed twice, the later block would overwrite the
        // earlier number, since the blocks run from top to bottom.
        try {
            threatTypeCodes[ThreatType.DEVICE_ROOTED.ordinal()] = 31;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.DAEMON_ANOMALY.ordinal()] = 32;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.INTERNAL_NETWORK_ACCESS.ordinal()] = 33;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.KERNEL_ANOMALY.ordinal()] = 34;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.SUSPICIOUS_ROOT_PROCESS.ordinal()] = 35;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.SUSPICIOUS_NETWORK_CONNECTION.ordinal()] = 36;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.FINGERPRINT_MISMATCH.ordinal()] = 37;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.UNSECURED_WIFI_NETWORK.ordinal()] = 38;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.CAPTIVE_PORTAL.ordinal()] = 39;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.BLUEBORNE_VULNERABLE.ordinal()] = 40;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.MALICIOUS_WEBSITE.ordinal()] = 41;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.GOOGLE_PLAY_PROTECT_DISABLED.ordinal()] = 42;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.MALICIOUS_WEBSITE_OPENED.ordinal()] = 43;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.ACCESSED_BLOCKED_DOMAIN.ordinal()] = 44;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        // If ZIPS_NOT_RUNNING_ON_CONTAINER is missing at runtime, 45 is absent from the table. The
        // later blocks still run, and their numbers, such as 46 and 47, are not shifted down to
        // close the gap.
        try {
            threatTypeCodes[ThreatType.ZIPS_NOT_RUNNING_ON_CONTAINER.ordinal()] = 45;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.DANGERZONE_CONNECTED.ordinal()] = 46;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.DANGERZONE_NEARBY.ordinal()] = 47;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.TLS_DOWNGRADE.ordinal()] = 48;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.ANDROID_BASIC_INTEGRITY.ordinal()] = 49;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.ANDROID_COMPATIBILITY_TESTING.ordinal()] = 50;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.DEVELOPER_OPTIONS_ON.ordinal()] = 51;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.SIDELOADED_APP.ordinal()] = 52;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.USB_DEBUGGING_ON.ordinal()] = 53;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.UNKNOWN_SOURCES_ON.ordinal()] = 54;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.ENCRYPTION_NOT_ENABLED.ordinal()] = 55;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.PASSCODE_NOT_ENABLED.ordinal()] = 56;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.STAGEFRIGHT_VULNERABLE.ordinal()] = 57;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.ANDROID_DEBUG_BRIDGE_APPS_NOT_VERIFIED.ordinal()] = 58;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.OVER_THE_AIR_UPDATES_DISABLED.ordinal()] = 59;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.ALWAYS_ON_VPN_APP_SET.ordinal()] = 60;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        // The JVM runs class initialization once and makes concurrent first users wait for it, so
        // every thread sees the finished table.
        try {
            threatTypeCodes[ThreatType.TEST_THREAT_ROGUE_SSL.ordinal()] = 61;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            threatTypeCodes[ThreatType.ANDROID_NOT_UPDATED.ordinal()] = 62;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        // 63 is the highest number assigned. A constant added to ThreatType without its own block
        // here reads 0, the same as a missing one, until a block with an unused number such as 64
        // is appended.
        try {
            threatTypeCodes[ThreatType.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION.ordinal()] = 63;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
    }
}
