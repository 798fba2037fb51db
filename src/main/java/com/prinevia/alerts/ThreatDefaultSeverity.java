/*
 * Assigns a default severity to a threat type code by comparing the inherited threatType against
 * fixed groups of ZipsZcloud.threat_type constants. The constructor passes the code to
 * ThreatResponseEntry. getDefaultSeverity overrides the base class and reads that code back
 * through the inherited threatType field. The groups are tested in the order LOW, IMPORTANT,
 * CRITICAL, HIDDEN, and the chosen level is written to the info log before it is returned.
 */
package com.prinevia.alerts;

import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Holds no state of its own; the result depends only on the threatType value set by the base-class
 * constructor.
 */
public class ThreatDefaultSeverity extends ThreatResponseEntry {
    /**
     * Prefix placed before every message from log(), so lines from this class read "i: ..." in the
     * shared log.
     */
    private static final String tag = "i";

    /**
     * Package-private, so only code in com.prinevia.alerts can create instances; the type code is
     * not checked here, so a value that matches no group is still accepted.
     */
    ThreatDefaultSeverity(Integer ZipsThreatType) {
        super(ZipsThreatType);
    }

    /**
     * Every message goes out at info level through Logger.logInfo, whatever severity it reports.
     */
    private static void log(String msg) {
        Logger.logInfo(tag + ": " + msg);
    }

    @Override
    protected ThreatSeverity getDefaultSeverity() {
        ThreatSeverity severity;
        // Logged on each call before any comparison, so the log shows this entry line followed by
        // one tab-indented level line.
        log("getDefaultSeverity()");
        // The groups form an if/else chain, so the first group that contains the type decides the
        // result. A constant placed in two groups takes the level of the earlier one: LOW before
        // IMPORTANT, IMPORTANT before CRITICAL, CRITICAL before HIDDEN.
        if (threatType == ZipsZcloud.threat_type.UNSECURED_WIFI_NETWORK ||
                threatType == ZipsZcloud.threat_type.CAPTIVE_PORTAL ||

                threatType == ZipsZcloud.threat_type.DANGERZONE_NEARBY ||
                threatType == ZipsZcloud.threat_type.ANDROID_COMPATIBILITY_TESTING ||

                threatType == ZipsZcloud.threat_type.SIDELOADED_APP ||
                threatType == ZipsZcloud.threat_type.TCP_SCAN ||
                threatType == ZipsZcloud.threat_type.IP_SCAN ||
                threatType == ZipsZcloud.threat_type.IP_SCAN6 ||
                threatType == ZipsZcloud.threat_type.UDP_SCAN ||
                threatType == ZipsZcloud.threat_type.UDP_SCAN6 ||
                threatType == ZipsZcloud.threat_type.ARP_SCAN ||
                threatType == ZipsZcloud.threat_type.MALICIOUS_WEBSITE) {
            // The leading tab indents the level line under the preceding getDefaultSeverity() line
            // in the log.
            log("\tLOW");
            severity = ThreatSeverity.LOW;
        } else if (threatType == ZipsZcloud.threat_type.TCP_SCAN6 ||


                threatType == ZipsZcloud.threat_type.EMAIL_SUSPECTED ||
                threatType == ZipsZcloud.threat_type.FILE_SUSPECTED||
                threatType == ZipsZcloud.threat_type.ABNORMAL_PROCESS_ACTIVITY ||
                threatType == ZipsZcloud.threat_type.UNKNOWN_SOURCES_ON ||
                threatType == ZipsZcloud.threat_type.SMS_CONFIG_CHANGED ||
                threatType == ZipsZcloud.threat_type.STAGEFRIGHT_ANOMALY ||
                threatType == ZipsZcloud.threat_type.USB_DEBUGGING_ON ||
                threatType == ZipsZcloud.threat_type.GOOGLE_PLAY_PROTECT_DISABLED ||
                threatType == ZipsZcloud.threat_type.DEVELOPER_OPTIONS_ON ||
                threatType == ZipsZcloud.threat_type.PASSCODE_NOT_ENABLED ||
                threatType == ZipsZcloud.threat_type.ENCRYPTION_NOT_ENABLED ||
                threatType == ZipsZcloud.threat_type.ANDROID_NOT_UPDATED ||
                threatType == ZipsZcloud.threat_type.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION ||
                threatType == ZipsZcloud.threat_type.ZIPS_NOT_RUNNING_ON_CONTAINER ||
                threatType == ZipsZcloud.threat_type.DANGERZONE_CONNECTED ||
                threatType == ZipsZcloud.threat_type.ANDROID_BASIC_INTEGRITY) {
            log("\tIMPORTANT");
            severity = ThreatSeverity.IMPORTANT;
        } else if (threatType == ZipsZcloud.threat_type.ARP_MITM ||
                threatType == ZipsZcloud.threat_type.ICMP_REDIR_MITM ||
                threatType == ZipsZcloud.threat_type.MALICIOUS_WEBSITE_OPENED ||
                threatType == ZipsZcloud.threat_type.ACCESSED_BLOCKED_DOMAIN ||
                threatType == ZipsZcloud.threat_type.RUNNING_AS_ROOT ||
                threatType == ZipsZcloud.threat_type.APK_SUSPECTED ||
                threatType == ZipsZcloud.threat_type.SSL_STRIP||
                threatType == ZipsZcloud.threat_type.SUSPICIOUS_CELLULAR_TOWER_CHANGE ||
                threatType == ZipsZcloud.threat_type.ROGUE_CELLULAR_TOWER_MITM ||
                threatType == ZipsZcloud.threat_type.APPLICATION_CLOSED_BY_USER ||
                threatType == ZipsZcloud.threat_type.TRAFFIC_TAMPERING ||

                threatType == ZipsZcloud.threat_type.SYSTEM_TAMPERING ||
                threatType == ZipsZcloud.threat_type.SSL_MITM ||
                threatType == ZipsZcloud.threat_type.STAGEFRIGHT_EXPLOIT ||
                threatType == ZipsZcloud.threat_type.DEVICE_ROOTED ||
                threatType == ZipsZcloud.threat_type.STAGEFRIGHT_VULNERABLE ||
                threatType == ZipsZcloud.threat_type.TEST_THREAT_DEVICE_COMPROMISED ||
                threatType == ZipsZcloud.threat_type.TEST_THREAT_MALICIOUS_APP ||
                threatType == ZipsZcloud.threat_type.TEST_THREAT_ROGUE_NETWORK ||
                threatType == ZipsZcloud.threat_type.TEST_THREAT_ROGUE_SSL) {
            // The group above includes the four TEST_THREAT_* types, so a test threat gets the
            // same CRITICAL level as the detections listed beside it.
            log("\tCRITICAL");
            severity = ThreatSeverity.CRITICAL;
        } else if (
                threatType == ZipsZcloud.threat_type.SELINUX_DISABLED ||
                        threatType == ZipsZcloud.threat_type.GATEWAY_CHANGE ||
                        threatType == ZipsZcloud.threat_type.PROXY_CHANGE ||
                        threatType == ZipsZcloud.threat_type.DNS_CHANGE ||
                        threatType == ZipsZcloud.threat_type.FILES_SYSTEM_CHANGED ||
                        threatType == ZipsZcloud.threat_type.NETWORK_HANDOFF ||
                        threatType == ZipsZcloud.threat_type.ROGUE_ACCESS_POINT ||
                        threatType == ZipsZcloud.threat_type.SUSPICIOUS_ROOT_PROCESS ||
                        threatType == ZipsZcloud.threat_type.SUSPICIOUS_NETWORK_CONNECTION ||

                        threatType == ZipsZcloud.threat_type.FINGERPRINT_MISMATCH ||
                        threatType == ZipsZcloud.threat_type.BLUEBORNE_VULNERABLE ||
                        threatType == ZipsZcloud.threat_type.SYN_SCAN ||
                        threatType == ZipsZcloud.threat_type.ACCESS_POINT_CHANGE ||
                        threatType == ZipsZcloud.threat_type.COGITO_APK_DETECTION ||

                        threatType == ZipsZcloud.threat_type.SUSPICIOUS_PROFILE ||
                        threatType == ZipsZcloud.threat_type.UNTRUSTED_PROFILE ||
                        threatType == ZipsZcloud.threat_type.SUSPICIOUS_SMS ||
                        threatType == ZipsZcloud.threat_type.BENEVOLENT_PENTESTING_APP ||
                        threatType == ZipsZcloud.threat_type.VULNERABILITY_MITIGATION ||

                        threatType == ZipsZcloud.threat_type.DAEMON_ANOMALY ||
                        threatType == ZipsZcloud.threat_type.ROGUE_ACCESS_POINT_NEARBY ||
                        threatType == ZipsZcloud.threat_type.INTERNAL_NETWORK_ACCESS ||

                        threatType == ZipsZcloud.threat_type.OUT_OF_COMPLIANCE_APP ||
                        threatType == ZipsZcloud.threat_type.KERNEL_ANOMALY) {
            // This explicit HIDDEN group and the final else return the same value. Membership here
            // only changes the log message, so removing a type from this list leaves its severity
            // unchanged.
            log("\tHIDDEN");
            severity = ThreatSeverity.HIDDEN;
        } else {
            // Any type found in none of the four groups falls back to HIDDEN. The distinct message
            // shows in the log that no group matched.
            log("\tNo explicit default Severity set. Using HIDDEN.");
            severity = ThreatSeverity.HIDDEN;
        }
        // Each branch assigns severity exactly once, so the returned value is never null.
        return severity;
    }
}
