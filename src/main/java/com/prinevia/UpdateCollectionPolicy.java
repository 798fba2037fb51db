/*
 * Applies a collection-policy command by walking its privacy policies and storing the results as
 * stats. Each policy with location set marks location as required and records its accuracy. Each
 * policy's trigger decides whether the installed-apps bit of its id sets the remote-scan or the
 * login-scan block flag. After the loop it stores the location flag, requests fine location
 * permission if that flag is set, and records the policy name and download time.
 */
package com.prinevia;

import android.Manifest;
import android.content.Context;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;

import java.util.List;

public class UpdateCollectionPolicy implements Command {

    private void logPolicyUpdate(final String s) {
        Logger.logInfo("UpdateCollectionPolicy: " + s);
    }

    @Override
    public ProtoZcloud.CommandType getType() {
        return ProtoZcloud.CommandType.COMMAND_UPDATE_COLLECTION_POLICY;
    }

    @Override
    public void handle(final Context context, final ProtoZcloud.CommandMessage cmd, final String sessionId) {
        final String name = cmd.getCollectionPolicy().getName();
        logPolicyUpdate("handle(): name=" + name);

        final List<ProtoZcloud.PrivacyPolicy> policies = cmd.getCollectionPolicy().getPoliciesList();
        logPolicyUpdate("\tPolicy count: " + policies.size());

        // Becomes true once any policy has location set. With an empty policy list it stays false
        // and no permission is requested.
        boolean location_required = false;

        for (final ProtoZcloud.PrivacyPolicy policy: policies) {
            if(policy.hasLocation()) {
                logPolicyUpdate("\tPolicy: " + policy.getId() + " has location set.");
                location_required = true;

                // Each location policy overwrites STAT_PRIVACY_ACCURACY, so the last one in list
                // order wins; an unmatched accuracy stores UNKNOWN.
                String accuracy = "UNKNOWN";
                if(policy.getAccuracy() == ProtoZcloud.PrivacyPolicy.LocationAccuracy.CITY_LEVEL) {
                    logPolicyUpdate("\tLocation accuracy type: " + policy.getAccuracy());
                    accuracy = "CITY";
                } else if(policy.getAccuracy() == ProtoZcloud.PrivacyPolicy.LocationAccuracy.COUNTRY_STATE_LEVEL) {
                    logPolicyUpdate("\tLocation accuracy type: " + policy.getAccuracy());
                    accuracy = "COUNTRY_STATE";
                } else if(policy.getAccuracy() == ProtoZcloud.PrivacyPolicy.LocationAccuracy.STREET_LEVEL) {
                    logPolicyUpdate("\tLocation accuracy type: " + policy.getAccuracy());
                    accuracy = "STREET";
                } else {
                    logPolicyUpdate("\tUnrecognized location accuracy type: " + policy.getAccuracy());
                }
                StatsStore.setStringStat("STAT_PRIVACY_ACCURACY", accuracy);
            } else {
                logPolicyUpdate("\tPolicy: " + policy.getId() + " does NOT have location set.");
            }

            // To get bit value, we need the PolicyBit number to shift.
            final int INSTALLED_APPS_PolicyBit = ProtoZcloud.PrivacyPolicy.PolicyBit.INSTALLED_APPS.getNumber();
            // Picks the bit of the policy id at position INSTALLED_APPS.getNumber(). If that
            // number were 3 and the id 10 (binary 1010), 10 >> 3 is 1 and 1 & 1 gives 1.
            final int bit_value = ((policy.getId() >> INSTALLED_APPS_PolicyBit) & 0x1);

            // If the trigger is "PERIODICALLY" ...
            if (policy.getTrigger() == ProtoZcloud.PrivacyPolicy.PolicyTrigger.PERIODICALLY) {
                logPolicyUpdate("\tPolicy: " + policy.getId() + " - STAT_BLOCK_REMOTE_SCAN? bit=" + bit_value);
                // Block the remote scan if this bit is zero
                StatsStore.setBooleanStat("STAT_BLOCK_REMOTE_SCAN", bit_value == 0);
            }

            // If the trigger is "AT_LOGIN" ...
            if (policy.getTrigger() == ProtoZcloud.PrivacyPolicy.PolicyTrigger.AT_LOGIN) {
                logPolicyUpdate("\tPolicy: " + policy.getId() + " - STAT_BLOCK_ZBLB_SCAN? bit=" + bit_value);
                // Block the login scan if this bit is zero
                StatsStore.setBooleanStat("STAT_BLOCK_ZBLB_SCAN", (bit_value != 0 ? false : true));
            }
        }

        // If set, request Location permissions
        StatsStore.setBooleanStat("STAT_LOCATION_REQUIRED", location_required);
        // Only ACCESS_FINE_LOCATION is requested, whatever accuracy the policies named.
        if (location_required) {
            final String[] location_permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
            ZDetection2.requestPermissions(location_permissions);
        }

        StatsStore.setStringStat("STAT_PRIVACY_NAME", name);
        // Stored as epoch milliseconds taken when the command is handled.
        StatsStore.setLongStat("STAT_PRIVACY_DOWNLOAD_DATE", System.currentTimeMillis());
    }
}
