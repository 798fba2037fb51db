/*
 * Translates between integer threat codes, enum constants, display text and a broad category. Each
 * constant stores its own code, and a static map built once when the enum loads turns a code back
 * into a constant, falling back to UNKNOWN for codes it lacks. getLocalizedString walks an if-else
 * chain to pick an Android string resource, sharing one resource among related constants and using
 * a generic resource for the rest. getThreatCategory sorts every constant into NETWORK, DEVICE,
 * APPLICATION, UNSUPPORTED or UNKNOWN through a switch. The two lookups are independent, so a
 * constant can have a category yet show only the generic text.
 */
package com.prinevia.zdetection.api.v1;

import android.content.Context;

import com.prinevia.zips.R;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;

import java.util.HashMap;
import java.util.Map;

/**
 * The integer in each constant, read through getValue, is the code that getThreatType accepts, and
 * it is not the ordinal. Codes 0 to 30 match their ordinals, but DORMANT takes ordinal 31 with
 * code 100, and from there every ordinal sits one above its code: ACCESSIBILITY_ENABLED_APP has
 * ordinal 97 and code 96.
 */
public enum ThreatType
{
    TCP_SCAN(0),
    UDP_SCAN(1),
    IP_SCAN(2),
    ARP_SCAN(3),
    ARP_MITM(4),
    SYN_SCAN(5),
    EMAIL_SUSPECTED(6),
    FILE_SUSPECTED(7),
    UNKNOWN(8),
    MALICIOUS_WEBSITE(9),
    ABNORMAL_PROCESS_ACTIVITY(10),
    ICMP_REDIR_MITM(11),
    RUNNING_AS_ROOT(12),
    APK_SUSPECTED(13),
    SSL_STRIP(14),
    PROXY_CHANGE(15),
    GATEWAY_CHANGE(16),
    DNS_CHANGE(17),
    /**
     * The IPv6 scan variants keep their own codes 18 to 20 but share display text with the IPv4
     * scans, TCP_SCAN6 with TCP_SCAN, UDP_SCAN6 with UDP_SCAN and IP_SCAN6 with IP_SCAN, and all
     * six fall in NETWORK.
     */
    TCP_SCAN6(18),
    UDP_SCAN6(19),
    IP_SCAN6(20),
    ACCESS_POINT_CHANGE(21),
    SUSPICIOUS_SMS(22),
    FILES_SYSTEM_CHANGED(23),
    UNTRUSTED_PROFILE(24),
    UNKNOWN_SOURCES_ON(25),
    SUSPICIOUS_CELLULAR_TOWER_CHANGE(26),
    TRAFFIC_TAMPERING(27),
    BENEVOLENT_PENTESTING_APP(28),
    SMS_CONFIG_CHANGED(29),
    ROGUE_CELLULAR_TOWER_MITM(30),
    /**
     * Listed between codes 30 and 31 but holds code 100, which getThreatType still finds through
     * the map. No branch in getLocalizedString names it, so it shows the generic text, and its
     * category is DEVICE.
     */
    DORMANT(100),
    APPLICATION_CLOSED_BY_USER(31),
    STAGEFRIGHT_ANOMALY(32),
    MEDIASERVER_ANOMALY(33),
    STAGEFRIGHT_EXPLOIT(34),
    SSL_MITM(35),
    NETWORK_HANDOFF(36),
    SYSTEM_TAMPERING(37),
    ROGUE_ACCESS_POINT(38),
    DEVICE_ROOTED(39),
    STAGEFRIGHT_VULNERABLE(40),
    VULNERABILITY_MITIGATION(41),
    SUSPICIOUS_IPA(42),
    DAEMON_ANOMALY(43),
    USB_DEBUGGING_ON(44),
    SUSPICIOUS_PROFILE(45),
    UNCLASSIFIED_CERTIFICATE(46),
    DEVELOPER_OPTIONS_ON(47),
    INTERNAL_NETWORK_ACCESS(48),
    ENCRYPTION_NOT_ENABLED(49),
    PASSCODE_NOT_ENABLED(50),
    ANDROID_NOT_UPDATED(51),
    IOS_NOT_UPDATED(52),
    WINDOWS_NOT_UPDATED(53),
    KERNEL_ANOMALY(54),
    /**
     * The four TEST_THREAT constants, codes 55 to 58, have no string branch and are classed as
     * UNSUPPORTED.
     */
    TEST_THREAT_ROGUE_SSL(55),
    TEST_THREAT_ROGUE_NETWORK(56),
    TEST_THREAT_DEVICE_COMPROMISED(57),
    TEST_THREAT_MALICIOUS_APP(58),
    DYNAMIC_LIBRARY_INJECTION(59),
    COGITO_APK_DETECTION(60),
    SELINUX_DISABLED(61),
    SUSPICIOUS_ROOT_PROCESS(62),
    SUSPICIOUS_NETWORK_CONNECTION(63),
    FINGERPRINT_MISMATCH(64),
    ROGUE_ACCESS_POINT_NEARBY(65),
    UNSECURED_WIFI_NETWORK(66),
    CAPTIVE_PORTAL(67),
    TRACEROUTE_MITM(68),
    BLUEBORNE_VULNERABLE(69),
    ANDROID_COMPATIBILITY_TESTING(70),
    ANDROID_BASIC_INTEGRITY(71),
    MALICIOUS_WEBSITE_OPENED(72),
    ACCESSED_BLOCKED_DOMAIN(73),
    DEVICE_SERVICE_COMPROMISED(74),
    APP_COMPROMISED(75),
    SIDELOADED_APP(76),
    TLS_DOWNGRADE(77),
    ZIPS_NOT_RUNNING_ON_CONTAINER(78),
    DANGERZONE_CONNECTED(79),
    DANGERZONE_NEARBY(80),
    DYNAMIC_CODE_LOADING(81),
    SILENT_APP_INSTALLATION(82),
    SUSPICIOUS_FILE(83),
    GOOGLE_PLAY_PROTECT_DISABLED(84),
    ANDROID_DEBUG_BRIDGE_APPS_NOT_VERIFIED(85),
    OVER_THE_AIR_UPDATES_DISABLED(86),
    ALWAYS_ON_VPN_APP_SET(87),
    VULNERABLE_NON_UPGRADEABLE_IOS_VERSION(88),
    VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION(89),
    DYNAMIC_CODE_LOADING_NATIVE(90),
    DYNAMIC_CODE_LOADING_JAVA(91),
    FILE_TYPE_MISMATCH(92),
    OUT_OF_COMPLIANCE_APP(93),
    WIFI_SYNC_ENABLED(94),
    DEVICE_ADMIN_ENABLED_APP(95),
    ACCESSIBILITY_ENABLED_APP(96);

    /**
     * Assigned only by the constructor. Each constant's code differs from every other, which lets
     * the map below hold exactly one entry per constant.
     */
    private int value;

    ThreatType(int value)
    {
        this.value = value;
    }

    /**
     * Filled once in the static block, after all constants exist, and only read afterwards by
     * getThreatType. If two constants ever shared a code, the later one in declaration order would
     * overwrite the earlier entry, and the earlier constant could no longer be found by its code.
     */
    private static final Map<Integer, ThreatType> threatMap;
    static {
        threatMap = new HashMap<>();
        // values() returns the constants in declaration order, so DORMANT is inserted between
        // codes 30 and 31.
        for (ThreatType threatType : ThreatType.values()) {
            threatMap.put(threatType.value, threatType);
        }
    }

    /**
     * Boxes the code and looks it up, and any code without a constant, such as 97 or -1, yields
     * UNKNOWN. That fallback drops the input: getThreatType(97).getValue() returns 8, the code of
     * UNKNOWN, not 97.
     */
    public static ThreatType getThreatType(int type)
    {
        ThreatType tt = threatMap.get(type);
        return tt != null ? tt : UNKNOWN;
    }

    /**
     * Picks exactly one string resource id and resolves it once at the end. Constants with no
     * branch here, such as TRACEROUTE_MITM, UNKNOWN, DORMANT, IOS_NOT_UPDATED or the TEST_THREAT
     * ones, keep the generic default. Branch order does not affect the result because each
     * constant appears in at most one condition.
     */
    public String getLocalizedString(Context context)
    {
        // Without a Context no resources can be read, so the constant's name, for example
        // "TCP_SCAN", is returned instead.
        if (context==null)
            return this.name();
        // Default kept when no branch below matches.
        int key = R.string.unknown_event;
        if (this==DEVICE_ADMIN_ENABLED_APP)
        {
            key = R.string.device_admin_enabled;
        }
        else if (this==ACCESSIBILITY_ENABLED_APP)
        {
            key = R.string.accessibility_app_enabled;
        }
        else if (this==ABNORMAL_PROCESS_ACTIVITY)
        {
            key = R.string.abnormal_process_activity;
        }
        else if (this== ACCESS_POINT_CHANGE)
        {
            key = R.string.access_point_change;
        }
        else if (this==ACCESSED_BLOCKED_DOMAIN)
        {
            key = R.string.access_blocked_domain;
        }
        else if (this==APK_SUSPECTED)
        {
            key = R.string.malicious_app;
        }
        else if (this==ARP_MITM)
        {
            key = R.string.arp_mitm;
        }
        else if (this==ARP_SCAN)
        {
            key = R.string.arp_scan;
        }
        else if (this==DNS_CHANGE)
        {
            key = R.string.dns_changed;
        }
        else if (this==EMAIL_SUSPECTED)
        {
            key = R.string.email_suspected;
        }
        else if (this==FILE_SUSPECTED)
        {
            key = R.string.file_suspected;
        }
        else if (this==FILES_SYSTEM_CHANGED)
        {
            key = R.string.file_system_change;
        }
        else if (this==GATEWAY_CHANGE)
        {
            key = R.string.gateway_change;
        }
        else if (this==ICMP_REDIR_MITM)
        {
            key = R.string.icmp_redir_mitm;
        }
        else if (this==IP_SCAN || this==IP_SCAN6)
        {
            // IPv4 and IPv6 IP scans share this one resource.
            key = R.string.ip_scan;
        }
        else if (this==MALICIOUS_WEBSITE)
        {
            key = R.string.malicious_website;
        }
        else if (this==MALICIOUS_WEBSITE_OPENED)
        {
            key = R.string.malicious_website_opened;
        }
        else if (this==PROXY_CHANGE)
        {
            key = R.string.proxy_change;
        }
        else if (this==ROGUE_CELLULAR_TOWER_MITM)
        {
            // Shares its resource with SUSPICIOUS_CELLULAR_TOWER_CHANGE below.
            key = R.string.network_threat;
        }
        else if (this==RUNNING_AS_ROOT)
        {
            key = R.string.elevation_of_privileges;
        }
        else if (this==SMS_CONFIG_CHANGED)
        {
            key = R.string.sms_configuration_changed;
        }
        else if (this==SSL_STRIP)
        {
            key = R.string.ssl_strip;
        }
        else if (this==SUSPICIOUS_CELLULAR_TOWER_CHANGE)
        {
            key = R.string.network_threat;
        }
        else if (this==SUSPICIOUS_PROFILE)
        {
            key = R.string.suspicious_profile;
        }
        else if (this==UNTRUSTED_PROFILE)
        {
            key = R.string.untrusted_profile;
        }
        else if (this==SUSPICIOUS_SMS)
        {
            key = R.string.suspicious_sms;
        }
        else if (this==SYN_SCAN||this==TCP_SCAN||this==TCP_SCAN6)
        {
            // SYN scans are shown with the same text as TCP scans, for both IPv4 and IPv6.
            key = R.string.tcp_scan;
        }
        else if (this==UDP_SCAN || this==UDP_SCAN6)
        {
            key = R.string.udp_scan;
        }
        else if (this==UNKNOWN_SOURCES_ON)
        {
            key = R.string.unknown_sources_enabled;
        }
        else if (this==APPLICATION_CLOSED_BY_USER)
        {
            key = R.string.zips_closed_by_user;
        }
        else if (this==TRAFFIC_TAMPERING)
        {
            key = R.string.traffic_tampering;
        }
        else if (this==SYSTEM_TAMPERING)
        {
            key = R.string.system_tampering;
        }
        else if (this==SSL_MITM)
        {
            key = R.string.ssl_mitm;
        }
        else if (this==NETWORK_HANDOFF)
        {
            key = R.string.network_handoff;
        }
        else if (this==STAGEFRIGHT_EXPLOIT)
        {
            key = R.string.stagefright_exploit;
        }
        else if (this==MEDIASERVER_ANOMALY)
        {
            key = R.string.mediaserver_anomaly;
        }
        else if (this==ROGUE_ACCESS_POINT)
        {
            key = R.string.rogue_access_point;
        }
        else if (this==ROGUE_ACCESS_POINT_NEARBY)
        {
            key = R.string.rogue_access_point_nearby;
        }
        else if (this==DEVICE_ROOTED)
        {
            key = R.string.device_rooted;
        }
        else if (this==STAGEFRIGHT_VULNERABLE)
        {
            key = R.string.stagefright_vulnerability;
        }
        else if (this==VULNERABILITY_MITIGATION)
        {
            key = R.string.vulnerability_mitigation;
        }
        else if (this==DAEMON_ANOMALY)
        {
            key = R.string.daemon_anomaly;
        }
        else if (this==USB_DEBUGGING_ON)
        {
            key = R.string.usb_debugging_on;
        }
        else if (this==GOOGLE_PLAY_PROTECT_DISABLED)
        {
            key = R.string.verify_apps_disabled;
        }
        else if (this==DEVELOPER_OPTIONS_ON)
        {
            key = R.string.developer_mode_on;
        }
        else if (this==INTERNAL_NETWORK_ACCESS)
        {
            key = R.string.internal_network_access;
        }
        else if (this==ENCRYPTION_NOT_ENABLED)
        {
            key = R.string.encryption_not_enabled;
        }
        else if (this==PASSCODE_NOT_ENABLED)
        {
            key = R.string.passcode_not_enabled;
        }
        else if (this==KERNEL_ANOMALY)
        {
            key = R.string.kernel_anomaly;
        }
        else if (this==ANDROID_NOT_UPDATED)
        {
            key = R.string.vulnerable_android_version;
        }
        else if (this==VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION)
        {
            key = R.string.vulnerable_nonupgradable_android_version;
        }
        else if (this==COGITO_APK_DETECTION)
        {
            // Same resource as APK_SUSPECTED, so both show identical text.
            key = R.string.malicious_app;
        }
        else if (this==SELINUX_DISABLED)
        {
            key = R.string.selinux_disabled;
        }
        else if (this==SUSPICIOUS_ROOT_PROCESS)
        {
            key = R.string.suspicious_root_process;
        }
        else if (this==SUSPICIOUS_NETWORK_CONNECTION)
        {
            key = R.string.suspicious_network_connection;
        }
        else if (this==FINGERPRINT_MISMATCH)
        {
            key = R.string.fingerprint_mismatch;
        }
        else if (this==UNSECURED_WIFI_NETWORK)
        {
            key = R.string.unsecured_wifi_network;
        }
        else if (this==CAPTIVE_PORTAL)
        {
            key = R.string.captive_portal;
        }
        else if (this==BLUEBORNE_VULNERABLE)
        {
            key = R.string.blueborne;
        }
        else if (this==ZIPS_NOT_RUNNING_ON_CONTAINER)
        {
            key = R.string.zips_not_running_on_container;
        }
        else if (this==DANGERZONE_CONNECTED)
        {
            key = R.string.dangerzone_connected;
        }
        else if (this==DANGERZONE_NEARBY)
        {
            key = R.string.dangerzone_nearby;
        }
        else if (this==TLS_DOWNGRADE)
        {
            key = R.string.zips_tls_downgrade;
        }
        else if (this==ANDROID_BASIC_INTEGRITY)
        {
            key = R.string.android_integrity;
        }
        else if (this==ANDROID_COMPATIBILITY_TESTING)
        {
            key = R.string.android_compatibility;
        }
        else if (this==SIDELOADED_APP)
        {
            key = R.string.sideloaded_app;
        }
        else if (this==ANDROID_DEBUG_BRIDGE_APPS_NOT_VERIFIED)
        {
            key = R.string.adb_verify_disabled;
        }
        else if (this==OVER_THE_AIR_UPDATES_DISABLED)
        {
            key = R.string.ota_updates_disabled;
        }
        else if (this==ALWAYS_ON_VPN_APP_SET)
        {
            key = R.string.always_on_vpn_app_set;
        }
        else if (this==OUT_OF_COMPLIANCE_APP)
        {
            key = R.string.out_of_compliance_app;
        }
        // Resolved through the supplied Context, so the text follows that Context's resources and
        // locale.
        return context.getString(key);
    }

    /**
     * Every constant has an explicit case, so the default branch is reached only by a constant
     * added later without one, which then reports UNKNOWN. The grouping is separate from the text
     * lookup: TRACEROUTE_MITM, for example, is NETWORK here but shows the generic text.
     */
    public ThreatCategory getThreatCategory() {
        switch (this) {
            case TCP_SCAN:
            case UDP_SCAN:
            case IP_SCAN:
            case ARP_SCAN:
            case ARP_MITM:
            case SYN_SCAN:
            case ICMP_REDIR_MITM:
            case SSL_STRIP:
            case PROXY_CHANGE:
            case GATEWAY_CHANGE:
            case DNS_CHANGE:
            case TCP_SCAN6:
            case UDP_SCAN6:
            case IP_SCAN6:
            case ACCESS_POINT_CHANGE:
            case SUSPICIOUS_CELLULAR_TOWER_CHANGE:
            case TRAFFIC_TAMPERING:
            case ROGUE_CELLULAR_TOWER_MITM:
            case SSL_MITM:
            case NETWORK_HANDOFF:
            case ROGUE_ACCESS_POINT:
            case SUSPICIOUS_NETWORK_CONNECTION:
            case ROGUE_ACCESS_POINT_NEARBY:
            case TRACEROUTE_MITM:
            case UNSECURED_WIFI_NETWORK:
            case CAPTIVE_PORTAL:
            case INTERNAL_NETWORK_ACCESS:
            case TLS_DOWNGRADE:
            case DANGERZONE_CONNECTED:
            case DANGERZONE_NEARBY:
                return ThreatCategory.NETWORK;
            case MALICIOUS_WEBSITE:
            case EMAIL_SUSPECTED:
            case FILE_SUSPECTED:
            case ABNORMAL_PROCESS_ACTIVITY:
            case RUNNING_AS_ROOT:
            case SUSPICIOUS_SMS:
            case FILES_SYSTEM_CHANGED:
            case UNTRUSTED_PROFILE:
            case UNKNOWN_SOURCES_ON:
            case BENEVOLENT_PENTESTING_APP:
            case SMS_CONFIG_CHANGED:
            case APPLICATION_CLOSED_BY_USER:
            case STAGEFRIGHT_ANOMALY:
            case MEDIASERVER_ANOMALY:
            case STAGEFRIGHT_EXPLOIT:
            case SYSTEM_TAMPERING:
            case DEVICE_ROOTED:
            case STAGEFRIGHT_VULNERABLE:
            case VULNERABILITY_MITIGATION:
            case DAEMON_ANOMALY:
            case USB_DEBUGGING_ON:
            case SUSPICIOUS_PROFILE:
            case UNCLASSIFIED_CERTIFICATE:
            case DEVELOPER_OPTIONS_ON:
            case ENCRYPTION_NOT_ENABLED:
            case PASSCODE_NOT_ENABLED:
            case ANDROID_NOT_UPDATED:
            case IOS_NOT_UPDATED:
            case WINDOWS_NOT_UPDATED:
            case KERNEL_ANOMALY:
            case DYNAMIC_LIBRARY_INJECTION:
            case SELINUX_DISABLED:
            case SUSPICIOUS_ROOT_PROCESS:
            case FINGERPRINT_MISMATCH:
            case BLUEBORNE_VULNERABLE:
            case ANDROID_COMPATIBILITY_TESTING:
            case ANDROID_BASIC_INTEGRITY:
            case MALICIOUS_WEBSITE_OPENED:
            case ACCESSED_BLOCKED_DOMAIN:
            case DEVICE_SERVICE_COMPROMISED:
            case APP_COMPROMISED:
            case ZIPS_NOT_RUNNING_ON_CONTAINER:
            // DORMANT is grouped with the device threats.
            case DORMANT:
            case GOOGLE_PLAY_PROTECT_DISABLED:
            case ANDROID_DEBUG_BRIDGE_APPS_NOT_VERIFIED:
            case OVER_THE_AIR_UPDATES_DISABLED:
            case ALWAYS_ON_VPN_APP_SET:
            case VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION:
            case DYNAMIC_CODE_LOADING_NATIVE:
            case DYNAMIC_CODE_LOADING_JAVA:
            case FILE_TYPE_MISMATCH:
            case SUSPICIOUS_FILE:
                return ThreatCategory.DEVICE;
            case APK_SUSPECTED:
            case SUSPICIOUS_IPA:
            case COGITO_APK_DETECTION:
            case SIDELOADED_APP:
            case OUT_OF_COMPLIANCE_APP:
            case SILENT_APP_INSTALLATION:
            case DEVICE_ADMIN_ENABLED_APP:
            case ACCESSIBILITY_ENABLED_APP:
                return ThreatCategory.APPLICATION;
            case WIFI_SYNC_ENABLED:
            case DYNAMIC_CODE_LOADING:
            case VULNERABLE_NON_UPGRADEABLE_IOS_VERSION:
            case TEST_THREAT_MALICIOUS_APP:
            case TEST_THREAT_ROGUE_NETWORK:
            case TEST_THREAT_DEVICE_COMPROMISED:
            case TEST_THREAT_ROGUE_SSL:
                // These seven constants have codes that getThreatType decodes, yet they report
                // UNSUPPORTED, which callers can tell apart from UNKNOWN.
                return ThreatCategory.UNSUPPORTED;
            case UNKNOWN:
            // Codes that getThreatType does not know become UNKNOWN and so end up here as well.
            default:
                return ThreatCategory.UNKNOWN;
        }
    }

    /**
     * Returns the stored code. Because the codes are unique, getThreatType(t.getValue()) gives
     * back t for every constant, which makes this the value to store or send rather than
     * ordinal().
     */
    public int getValue() {
        return value;
    }
}
