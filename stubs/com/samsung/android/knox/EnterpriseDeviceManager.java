// Stand-in for the Samsung Knox SDK's EnterpriseDeviceManager (com.samsung.android.knox): a plain
// device-management stand-in that records the policies it is given. The device counts as a Knox
// device only when the system property "knox.api.level" is set (a run can set it); otherwise
// getAPILevel throws, as the Knox classes are missing on other devices.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.net.firewall.Firewall;

import java.util.HashSet;
import java.util.Set;

public class EnterpriseDeviceManager {
    private static EnterpriseDeviceManager instance;

    private final WifiPolicy wifiPolicy = new WifiPolicy();
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final PhoneRestrictionPolicy phoneRestrictionPolicy = new PhoneRestrictionPolicy();
    private final DeviceSecurityPolicy deviceSecurityPolicy = new DeviceSecurityPolicy();
    private final Firewall firewall = new Firewall();
    private final ApplicationPolicy applicationPolicy;

    private EnterpriseDeviceManager(Context context) {
        applicationPolicy = new ApplicationPolicy(context);
    }

    public static int getAPILevel() {
        String level = System.getProperty("knox.api.level");
        if (level == null) {
            throw new NoClassDefFoundError("com/samsung/android/knox/EnterpriseDeviceManager: not a Knox device");
        }
        return Integer.parseInt(level);
    }

    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new EnterpriseDeviceManager(context.getApplicationContext());
        }
        return instance;
    }

    public WifiPolicy getWifiPolicy() {
        return wifiPolicy;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        return phoneRestrictionPolicy;
    }

    public DeviceSecurityPolicy getDeviceSecurityPolicy() {
        return deviceSecurityPolicy;
    }

    public Firewall getFirewall() {
        return firewall;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public static class WifiPolicy {
        public int minimumRequiredSecurity;
        public final Set<String> blockedNetworks = new HashSet<>();

        public boolean setMinimumRequiredSecurity(int security) {
            minimumRequiredSecurity = security;
            return true;
        }

        public boolean addBlockedNetwork(String ssid) {
            return blockedNetworks.add(ssid);
        }

        public boolean removeBlockedNetwork(String ssid) {
            return blockedNetworks.remove(ssid);
        }
    }

    public static class RestrictionPolicy {
        public boolean bluetoothAllowed = true;
        public boolean cellularDataAllowed = true;
        public boolean vpnAllowed = true;

        public boolean allowBluetooth(boolean allow) {
            bluetoothAllowed = allow;
            return true;
        }

        public boolean setCellularData(boolean allow) {
            cellularDataAllowed = allow;
            return true;
        }

        public boolean allowVpn(boolean allow) {
            vpnAllowed = allow;
            return true;
        }
    }

    public static class PhoneRestrictionPolicy {
        public boolean incomingSms = true, incomingMms = true, outgoingSms = true, outgoingMms = true;
        public boolean emergencyCallOnly;

        public boolean allowIncomingSms(boolean allow) {
            incomingSms = allow;
            return true;
        }

        public boolean allowIncomingMms(boolean allow) {
            incomingMms = allow;
            return true;
        }

        public boolean allowOutgoingSms(boolean allow) {
            outgoingSms = allow;
            return true;
        }

        public boolean allowOutgoingMms(boolean allow) {
            outgoingMms = allow;
            return true;
        }

        public boolean setEmergencyCallOnly(boolean enable) {
            emergencyCallOnly = enable;
            return true;
        }
    }

    public static class DeviceSecurityPolicy {
        public boolean externalStorageEncryption, internalStorageEncryption;

        public void setExternalStorageEncryption(boolean encrypt) {
            externalStorageEncryption = encrypt;
        }

        public void setInternalStorageEncryption(boolean encrypt) {
            internalStorageEncryption = encrypt;
        }
    }
}
