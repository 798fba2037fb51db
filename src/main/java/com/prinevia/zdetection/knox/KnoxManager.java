/*
 * Wraps Knox enterprise device policy calls in static methods that share one process-wide flag,
 * knoxActive, which only activateLicense2 changes. storeApiKey saves a key in the private "knox"
 * preferences file, and activateLicense2 later reads it back and passes it to the license manager,
 * so a key must be stored before activation can use it. Until activation has returned without
 * throwing, each policy method returns at once without touching the device, and isAppEnabled
 * reports true. Each policy method fetches the device manager on every call and logs any exception
 * instead of rethrowing it, so the void methods give callers no failure signal.
 */
package com.prinevia.zdetection.knox;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallRule;
import com.prinevia.logging.FileUtil;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;

import java.util.ArrayList;
import java.util.List;

public class KnoxManager {

    /**
     * The flag is not persisted: it starts false in every new process, so activateLicense2 must
     * run again before any policy call takes effect.
     */
    private static boolean knoxActive = false;

    public static boolean isEnabled() {
        return knoxActive;
    }

    /**
     * Throwable is caught rather than Exception so that errors which are not Exceptions, such as a
     * Knox class missing on the device, also yield false instead of crashing the caller.
     */
    public static boolean isApiAvailable() {
        try {
            probeApi();
            return true;
        } catch (Throwable t ) {
            return false;
        }
    }

    /**
     * The returned API level is discarded; only whether the call throws matters to isApiAvailable.
     */
    private static void probeApi() {
        EnterpriseDeviceManager.getAPILevel();
    }

    private static SharedPreferences getKnoxPreferences(Context context) {
        return context.getSharedPreferences("knox", Context.MODE_PRIVATE);
    }

    /**
     * A null or empty key is logged and ignored, so any previously stored key stays in place.
     */
    public static void storeApiKey(Context context, String apiKey) {
        if (apiKey != null && !apiKey.isEmpty()) {
            KnoxManager.log("Received new apikey from TRM");
            getKnoxPreferences(context).edit().putString("apikey", apiKey).apply();
        } else {
            KnoxManager.log("Error, attempting to set blank apikey from TRM");
        }

    }

    /**
     * knoxActive becomes true whenever activateLicense returns without throwing, and nothing else
     * about the activation is examined here. If no key was ever stored, getString yields null and
     * that null is what gets passed on. Any Throwable sets the flag to false, which turns every
     * policy method below back into a no-op.
     */
    public static boolean activateLicense2(final Context context) {
        try {
            String apikey = getKnoxPreferences(context).getString("apikey",null);
            KnoxManager.log("activating license with stored apikey");
            KnoxEnterpriseLicenseManager.getInstance(context).activateLicense(apikey);
            knoxActive = true;
        } catch(Throwable t) {
            knoxActive = false;
        }
        return knoxActive;
    }

    /**
     * Obtains the device manager instance and nothing else. Any exception is logged.
     */
    public static void initEnterprise(final Context context) {
        if(!isEnabled()) {
            return;
        }
        try {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        } catch (Exception e) {
            log("\tException: " + e);
        }
    }

    /**
     * Sets the minimum required Wi-Fi security level to 0, while setWifiSecurityRequired sets it
     * to 3. The two calls overwrite each other, so whichever runs last decides the level.
     */
    public static void disableWifiSecurityRequirement(final Context context) {
        if(!isEnabled()) {
            return;
        }
        try {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            edm.getWifiPolicy().setMinimumRequiredSecurity(0);
        } catch (Exception e) {
            log("\tException: " + e);
        }
    }

    public static void setWifiSecurityRequired(final Context context) {
        if(!isEnabled()) {
            return;
        }
        try {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            edm.getWifiPolicy().setMinimumRequiredSecurity(3);
        } catch (Exception e) {
            log("\tException: " + e);
        }
    }

    /**
     * Blocks a network by SSID. unblockWifiNetwork removes it again, so both calls must be given
     * the same string.
     */
    public static void blockWifiNetwork(final Context context, String ssid) {
        if(!isEnabled()) {
            return;
        }
        try {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            edm.getWifiPolicy().addBlockedNetwork(ssid);
        } catch (Exception e) {
            log("\tException: " + e);
        }
    }

    public static void unblockWifiNetwork(final Context context, String ssid) {
        if(!isEnabled()) {
            return;
        }
        try {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            edm.getWifiPolicy().removeBlockedNetwork(ssid);
        } catch (Exception e) {
            log("\tException: " + e);
        }
    }

    /**
     * Only turns Bluetooth off; no method here allows it again.
     */
    public static void disableBluetooth(final Context context) {
        if(!isEnabled()) {
            return;
        }
        try {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            edm.getRestrictionPolicy().allowBluetooth(false);
        } catch (Exception e) {
            log("\tException: " + e);
        }
    }

    /**
     * As with Bluetooth, no method in this class turns cellular data back on.
     */
    public static void disableCellularData(final Context context) {
        if(!isEnabled()) {
            return;
        }
        try {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            edm.getRestrictionPolicy().setCellularData(false);
        } catch (Exception e) {
            log("\tException: " + e);
        }
    }

    /**
     * The four restrictions are applied in order inside one try block. If one throws, the later
     * ones are skipped and SMS or MMS is only partly blocked.
     */
    public static void blockSms(final Context context) {
        if(!isEnabled()) {
            return;
        }
        try {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            edm.getPhoneRestrictionPolicy().allowIncomingSms(false);
            edm.getPhoneRestrictionPolicy().allowIncomingMms(false);
            edm.getPhoneRestrictionPolicy().allowOutgoingSms(false);
            edm.getPhoneRestrictionPolicy().allowOutgoingMms(false);
        } catch (Exception e) {
            log("\tException: " + e);
        }
    }

    public static void restrictToEmergencyCalls(final Context context) {
        if(!isEnabled()) {
            return;
        }
        try {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            edm.getPhoneRestrictionPolicy().setEmergencyCallOnly(true);
        } catch (Exception e) {
            log("\tException: " + e);
        }
    }

    /**
     * External storage encryption is requested before internal. An exception from the first call
     * skips the second.
     */
    public static void enableStorageEncryption(final Context context) {
        if(!isEnabled()) {
            return;
        }
        try {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            edm.getDeviceSecurityPolicy().setExternalStorageEncryption(true);
            edm.getDeviceSecurityPolicy().setInternalStorageEncryption(true);
        } catch (Exception e) {
            log("\tException: " + e);
        }
    }

    /**
     * The DENY rule has only an IPv4 address type, with no application or address set. It is added
     * before the firewall is enabled, and the firewall is left enabled afterwards.
     */
    public static void denyAllTraffic(final Context context) {
        if(!isEnabled()) {
            return;
        }
        try {
            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
            Firewall firewallPolicy = enterpriseDeviceManager.getFirewall();
            FirewallRule firewallRule = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
            firewallPolicy.addRules(new FirewallRule[]{firewallRule});
            firewallPolicy.enableFirewall(true);
        } catch (Exception e) {
            log("\tException: " + e);
        }
    }

    /**
     * The log line is written before the enabled check, so it appears even when Knox is off and
     * nothing is applied.
     */
    public static void denyPackageTraffic(final Context context, final String packageName) {
        KnoxManager.log("denyPackageTraffic: " + packageName);

        if(!isEnabled()) {
            return;
        }
        try {
            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
            Firewall firewallPolicy = enterpriseDeviceManager.getFirewall();
            FirewallRule firewallRule = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
            firewallRule.setApplication(new AppIdentity(packageName, null));
            firewallPolicy.addRules(new FirewallRule[]{firewallRule});
            firewallPolicy.enableFirewall(true);
        } catch (Exception e) {
            log("\tException: " + e);
        }
    }

    /**
     * Removes the rule by rebuilding one with the same rule type, address type and application
     * that denyPackageTraffic adds. These fields must stay in step with that method for the
     * removal to match. The firewall itself stays enabled.
     */
    public static void allowPackageTraffic(final Context context, final String packageName) {
        if(!isEnabled()) {
            return;
        }
        try {
            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
            Firewall firewallPolicy = enterpriseDeviceManager.getFirewall();
            FirewallRule firewallRule = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
            firewallRule.setApplication(new AppIdentity(packageName, null));
            firewallPolicy.removeRules(new FirewallRule[]{firewallRule});
        } catch (Exception e) {
            log("\tException: " + e);
        }
    }

    /**
     * Same pattern as denyPackageTraffic, except that the DENY rule is keyed on an IP address
     * instead of an application.
     */
    public static void denyIpAddress(final Context context, final String ip) {
        if(!isEnabled()) {
            return;
        }
        try {
            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
            Firewall firewallPolicy = enterpriseDeviceManager.getFirewall();
            FirewallRule firewallRule = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
            firewallRule.setIpAddress(ip);
            firewallPolicy.addRules(new FirewallRule[]{firewallRule});
            firewallPolicy.enableFirewall(true);
        } catch (Exception e) {
            log("\tException: " + e);
        }
    }

    /**
     * Mirrors denyIpAddress: the rebuilt DENY IPv4 rule with the same address must match the one
     * added there.
     */
    public static void allowIpAddress(final Context context, final String ip) {
        if(!isEnabled()) {
            return;
        }
        try {
            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
            Firewall firewallPolicy = enterpriseDeviceManager.getFirewall();
            FirewallRule firewallRule = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
            firewallRule.setIpAddress(ip);
            firewallPolicy.removeRules(new FirewallRule[]{firewallRule});
        } catch (Exception e) {
            log("\tException: " + e);
        }
    }

    /**
     * Adds the package to the Knox application blacklist. allowApp removes the same package name,
     * and both log before the enabled check.
     */
    public static void blockApp(final Context context, final String packageName) {
        KnoxManager.log("blockApp: " + packageName);

        if(!isEnabled()) {
            return;
        }
        try {
            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
            ApplicationPolicy applicationPolicy = enterpriseDeviceManager.getApplicationPolicy();
            applicationPolicy.addAppPackageNameToBlackList(packageName);
        } catch (Exception e) {
            log("\tException: " + e);
        }
    }

    public static void allowApp(final Context context, final String packageName) {
        log("allowApp: " + packageName);

        if(!isEnabled()) {
            return;
        }
        try {
            EnterpriseDeviceManager enterpriseDeviceManager  = EnterpriseDeviceManager.getInstance(context);
            ApplicationPolicy applicationPolicy = enterpriseDeviceManager.getApplicationPolicy();
            applicationPolicy.removeAppPackageNameFromBlackList(packageName);
        } catch (Exception e) {
            log("\tException: " + e);
        }
    }

    /**
     * Prefixes each message with the class name and forwards args to Logger.logInfo as format
     * arguments.
     */
    private static void log(String format, Object... args) {
        Logger.logInfo("KnoxManager: " + format, args);
    }

    /**
     * The component is resolved against this app's own package through context and is registered
     * as the default handler for the open-URL task.
     */
    public static void setDefaultCheckActivity(final Context context) {
        if(!isEnabled()) {
            return;
        }
        try {
            ComponentName checkActivityComponentName = new ComponentName(context, "com.prinevia.zips.insight.SIDefaultCheckActivity");
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            edm.getApplicationPolicy().setDefaultApplication(ApplicationPolicy.OPEN_URL_TASK, checkActivityComponentName);
        } catch (Exception e) {
            log("\tException: " + e);
        }
    }

    /**
     * allowVpn and disallowVpn set the same restriction to opposite values, so the last call wins.
     */
    public static void allowVpn(final Context context) {
        if(!isEnabled()) {
            return;
        }
        try {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            edm.getRestrictionPolicy().allowVpn(true);
        } catch (Exception e) {
            log("\tException: " + e);
        }
    }

    public static void disallowVpn(final Context context) {
        if(!isEnabled()) {
            return;
        }
        try {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            edm.getRestrictionPolicy().allowVpn(false);
        } catch (Exception e) {
            log("\tException: " + e);
        }
    }

    /**
     * killApp is passed straight to the policy call. Threats are updated only when the uninstall
     * reports success.
     */
    public static void uninstallApplication(Context context, String packageName, boolean killApp) {
        KnoxManager.log("uninstallApplication: " + packageName);
        if(!isEnabled()) {
            return;
        }
        try {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            boolean success = edm.getApplicationPolicy().uninstallApplication(packageName, killApp);
            if(success) {
                Logger.logInfo("Knox uninstallApplication success");
                final List<ThreatType> types = new ArrayList<>();
                types.add(ThreatType.APK_SUSPECTED);
                types.add(ThreatType.OUT_OF_COMPLIANCE_APP);
                types.add(ThreatType.SIDELOADED_APP);

                // The three app-related threat types are queried together in one call.
                final List<Threat> activeThreats = ThreatUtil.getActiveThreats(types);
                for (Threat threat : activeThreats) {
                    // A threat is marked as uninstalled only if its package name equals the given
                    // one and its malware file no longer exists. For example, a SIDELOADED_APP
                    // threat for the same package whose malware path still exists stays active.
                    if (threat.getPackageName().equals(packageName) && !FileUtil.fileExists(threat.getMalwarePath())) {
                        threat.setAppMitigated(context, Threat.AppMitigationReason.UNINSTALLED);
                    }
                }
            }
            else {
                Logger.logInfo("Knox uninstallApplication fail");
            }
        } catch (Exception e) {
            log("\tException: " + e);
        }
    }

    public static void disableApplication(Context context, String packageName) {
        KnoxManager.log("disableApplication: " + packageName);
        if(!isEnabled()) {
            return;
        }
        try {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            // No result is checked here. The same threat filter as uninstallApplication runs, and
            // the reason recorded is UNINSTALLED.
            edm.getApplicationPolicy().setDisableApplication(packageName);

            final List<ThreatType> types = new ArrayList<>();
            types.add(ThreatType.APK_SUSPECTED);
            types.add(ThreatType.OUT_OF_COMPLIANCE_APP);
            types.add(ThreatType.SIDELOADED_APP);

            final List<Threat> activeThreats = ThreatUtil.getActiveThreats(types);
            for (Threat threat : activeThreats) {
                if (threat.getPackageName().equals(packageName) && !FileUtil.fileExists(threat.getMalwarePath())) {
                    threat.setAppMitigated(context, Threat.AppMitigationReason.UNINSTALLED);
                }
            }

        } catch (Exception e) {
            log("\tException: " + e);
        }
    }

    /**
     * Reverses disableApplication on the device, but does not restore threats that
     * disableApplication marked as mitigated.
     */
    public static void enableApp(Context context, String packageName) {
        KnoxManager.log("enableApp: " + packageName);
        if(!isEnabled()) {
            return;
        }
        try {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            edm.getApplicationPolicy().setEnableApplication(packageName);
        } catch (Exception e) {
            log("\tException: " + e);
        }
    }

    /**
     * Defaults to true both when Knox is not enabled and when the query throws. Callers therefore
     * cannot tell an enabled app from an answer that was not available.
     */
    public static boolean isAppEnabled(Context context, String packageName) {
        if(!isEnabled()) {
            return true;
        }
        try {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            boolean enabled = edm.getApplicationPolicy().getApplicationStateEnabled(packageName);
            return enabled;
        } catch (Exception e) {
            log("\tException: " + e);
        }
        return true;
    }
}
