/*
 * Stores whether the server says the device OS can be upgraded, and when that status flips it
 * mitigates the matching active threats and saves the new flag. The flag is a boolean in a private
 * preferences file whose name and key are the same string, defaulting to false. Every call ends by
 * dispatching NonupgradableVulnerableOsCheck, whether or not anything changed.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.ZipsCommandHandler;
import com.prinevia.threat.checks.NonupgradableVulnerableOsCheck;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud.zIPSCommand;
import com.prinevia.zips.zcloud.ZipsZcloud.zips_command_names;

import java.util.List;

public class NonUpgradeableOsCommand implements ZipsCommandHandler
{
    private static final String PREF_NONUPGRADABLE_VULNERABLE_OS = "nonupgradable_vulnerable_os";

    @Override
    public void handleCommand(Context applicationContext, zIPSCommand zipsCommand, String commandId)
    {
        logMessage("handle():");
        // The command carries "upgradeable", so it is negated to get the non-upgradeable flag.
        boolean isNonUpgradeableOs = !zipsCommand.getNonUpgradeableOs().getUpgradeable();
        logMessage("\tisNonUpgradeableOs=" + isNonUpgradeableOs);

        // Because the stored flag defaults to false, the first command that says non-upgradeable
        // counts as a change, while a first command that says upgradeable does not.
        boolean changedUpdateableStatus = (isVulnerableFlagSet(applicationContext) != isNonUpgradeableOs);
        String osVersion = zipsCommand.getNonUpgradeableOs().getOsVersion();
        String osPatchDate = zipsCommand.getNonUpgradeableOs().getSecurityPatch();
        // Missing OS version or patch date leaves isVulnerable true, so absent data never blocks
        // the flag update; only when both are present does Zcloud.isOSVulnerable decide.
        boolean isVulnerable = true;
        if (!TextUtils.isEmpty(osVersion) && !TextUtils.isEmpty(osPatchDate))
        {
            isVulnerable = Zcloud.isOSVulnerable(osPatchDate, osVersion);
        }
        if (isVulnerable && changedUpdateableStatus)
        {
            // Only the move to upgradeable mitigates existing
            // VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION threats; the move to non-upgradeable just
            // saves the flag.
            if (!isNonUpgradeableOs)
            {
                //On device, there is a change in the ability to upgrade OS, lets scan for vulnerable events that we can now mitigate.
                logMessage("\tMitigating the NONUPGRADABLE vulnerable OS event.");

                List<Threat> threats = ThreatUtil.getActiveThreats(ThreatType.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION);

                for (Threat threat : threats)
                {
                    logMessage("\tDeleting the NONUPGRADABLE VULNERABLE OS Threat from logs..");
                    threat.setMitigated(applicationContext);
                }
            }
            //Either this is the first time we have received this event, or the device has gone from upgradeable -> non-upgradeable
            //OR from non-upgradeeable -> upgradeable.

            saveVulnerableFlag(applicationContext, isNonUpgradeableOs);

            logMessage("\tisVulnerable=" + isNonUpgradeableOs + ", version=" + osVersion + ", patchDate=" + osPatchDate);
        }
        // configuration changed, lets run an inspection now
        NonupgradableVulnerableOsCheck check = new NonupgradableVulnerableOsCheck();
        // Runs after the save, and apply() has already updated the in-memory preferences, so the
        // check reads the new flag.
        check.dispatch(applicationContext ,null);
    }

    @Override
    public zips_command_names getCommandName()
    {
        return zips_command_names.COMMAND_NON_UPGRADEABLE_OS;
    }

    /**
     * Returns false when no flag has been saved yet.
     */
    public boolean isVulnerableFlagSet(Context applicationContext)
    {
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREF_NONUPGRADABLE_VULNERABLE_OS, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREF_NONUPGRADABLE_VULNERABLE_OS, false);
    }

    private void saveVulnerableFlag(Context applicationContext, boolean nonUpgradeableOs)
    {
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREF_NONUPGRADABLE_VULNERABLE_OS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_NONUPGRADABLE_VULNERABLE_OS, nonUpgradeableOs).apply();
    }

    private static void logMessage(String message, Object... args)
    {
        message = "NonupgradableVulnerableOsCommand: " + message;
        Logger.logInfo(message, args);
    }

}
