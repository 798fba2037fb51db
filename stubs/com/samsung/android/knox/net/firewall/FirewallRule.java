// Stand-in for the Samsung Knox SDK's FirewallRule (com.samsung.android.knox.net.firewall).
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

import java.util.Objects;

public class FirewallRule {
    public enum RuleType {
        ALLOW, DENY
    }

    private final RuleType ruleType;
    private final Firewall.AddressType addressType;
    private AppIdentity application;
    private String ipAddress;

    public FirewallRule(RuleType ruleType, Firewall.AddressType addressType) {
        this.ruleType = ruleType;
        this.addressType = addressType;
    }

    public void setApplication(AppIdentity application) {
        this.application = application;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FirewallRule)) {
            return false;
        }
        FirewallRule r = (FirewallRule) o;
        return ruleType == r.ruleType && addressType == r.addressType
                && Objects.equals(application, r.application) && Objects.equals(ipAddress, r.ipAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ruleType, addressType, application, ipAddress);
    }
}
