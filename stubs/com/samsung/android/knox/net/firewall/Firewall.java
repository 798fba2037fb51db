// Stand-in for the Samsung Knox SDK's Firewall (com.samsung.android.knox.net.firewall): records rules.
package com.samsung.android.knox.net.firewall;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class Firewall {
    public enum AddressType {
        IPV4, IPV6, IPV4_IPV6
    }

    public final Set<FirewallRule> rules = new LinkedHashSet<>();
    public boolean enabled;

    public void addRules(FirewallRule[] newRules) {
        rules.addAll(Arrays.asList(newRules));
    }

    public void removeRules(FirewallRule[] oldRules) {
        rules.removeAll(Arrays.asList(oldRules));
    }

    public void enableFirewall(boolean enable) {
        enabled = enable;
    }
}
