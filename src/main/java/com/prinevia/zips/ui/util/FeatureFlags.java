/*
 * Answers yes/no feature questions from app resources, mostly boolean resources and whether
 * certain strings are non-empty. Each answer is read on first call and kept in a static Boolean
 * for the rest of the process, so a Context passed later is ignored and resource changes are not
 * seen. A null field means the value is not read yet. isSmallDisplay reads the configuration on
 * every call and isDebugBuild reads a constant; supportsSiteInsight and hasEulaBody each have a
 * part that is re-read, noted below.
 */
package com.prinevia.zips.ui.util;

import android.content.Context;
import android.content.RestrictionsManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.prinevia.license.Constants;
import com.prinevia.logging.StatsStore;
import com.prinevia.zips.R;

/**
 * Class that enables features dynamically.
 */
public class FeatureFlags {

    /**
     * Unlike the other caches, this one can also be set to false from managed app restrictions in
     * hasEulaBody().
     */
    private static Boolean eulaFlag;
    private static Boolean confirmEulaDecline;
    private static Boolean supportedDeviceCache;
    private static Boolean privacyBody;
    private static Boolean showCriticalThreatPopup;
    private static Boolean useChromeTabs;
    private static Boolean allowDeleteLogs;
    private static Boolean hasDashboardTitle;
    private static Boolean supportsDangerZone;
    private static Boolean showDashboardOnConnectionError;
    private static Boolean supportInTuneBroker;
    private static Boolean eulaLink;
    private static Boolean privacyLink;
    private static Boolean impressumLink;
    private static Boolean supportsSiteInsight;
    private static Boolean supportsPackageInstaller;
    private static Boolean supportsPhoneState;
    private static Boolean includeManufacturerInDeviceName;
    private static Boolean checkPlayServices;

    /**
     * True when the license constant's default flag is false.
     */
    public static boolean isDebugBuild() {
        return !Constants.defaultFlag;
    }

    public static boolean allowsDeleteLogs(Context context) {
        // The first caller's Context loads the resource, and later callers get the stored value.
        if (allowDeleteLogs == null) {
            allowDeleteLogs = context.getResources().getBoolean(R.bool.allowDeleteLogsWithActiveThreats);
        }

        return allowDeleteLogs;
    }

    public static boolean hasDashboardTitle(Context context) {
        if (hasDashboardTitle == null) {
            hasDashboardTitle = context.getResources().getBoolean(R.bool.hasDashboardTitle);
        }
        return hasDashboardTitle;
    }

    public static boolean supportsDangerZone(Context context) {
        if (supportsDangerZone == null) {
            supportsDangerZone = context.getResources().getBoolean(R.bool.supportsDangerZone);
        }
        return supportsDangerZone;
    }

    /**
     * Computed once. It is true for a debug build or an empty model list, and otherwise true when
     * Build.MODEL starts with any listed entry; for example, entry "SM-G" matches model
     * "SM-G960F".
     */
    public static boolean isSupportedDeviceModel(Context context) {
        if (supportedDeviceCache == null) {
            String[] supportedDevices = context.getResources().getStringArray(R.array.SupportedDeviceModels);
            boolean isDebugBuild = isDebugBuild();
            // Seeding with true makes the loop stop at its first entry.
            supportedDeviceCache = isDebugBuild || supportedDevices.length == 0;
            for (String model : supportedDevices) {
                if (supportedDeviceCache || Build.MODEL.startsWith(model) || Build.MODEL.equals(model)) {
                    supportedDeviceCache = true;
                    break;
                }
            }
        }

        return supportedDeviceCache;
    }

    public static boolean isSmallDisplay(Context context) {
        int screenSize = 0;

        if (context != null) {
            // The mask keeps only the size bits. With a null context the size stays 0, which is
            // SCREENLAYOUT_SIZE_UNDEFINED, so the answer is true.
            screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        }

        // Only LARGE and XLARGE screens count as not small.
        return  screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL ||
                screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL ||
                screenSize == Configuration.SCREENLAYOUT_SIZE_UNDEFINED;
    }

    public static boolean showsCriticalThreatPopup(Context context) {
        if (showCriticalThreatPopup == null) {
            showCriticalThreatPopup = context.getResources().getBoolean(R.bool.showCriticalThreatPopup);
        }

        return showCriticalThreatPopup;
    }

    public static boolean showsDashboardOnConnectionError(Context context) {
        if (showDashboardOnConnectionError == null) {
            showDashboardOnConnectionError = context.getResources().getBoolean(R.bool.showDashboardOnConnectionError);
        }
        return showDashboardOnConnectionError;
    }

    public static boolean supportsInTuneBroker(Context context) {
        if (supportInTuneBroker == null) {
            supportInTuneBroker = context.getResources().getBoolean(R.bool.supportInTuneBroker);
        }
        return supportInTuneBroker;
    }

    public static boolean hasEulaLink(Context context) {
        if (eulaLink == null) {
            // Cached together with the EULA body answer, so once this is set, a later change in
            // hasEulaBody() no longer reaches it.
            eulaLink = hasEulaBody(context) || context.getString(R.string.eula_link).length() > 0;
        }
        return eulaLink;
    }

    /**
     * An empty link string means there is no link.
     */
    public static boolean hasImpressumLink(Context ctx) {
        if (impressumLink == null) {
            impressumLink = ctx.getString(R.string.impressum_link).length() > 0;
        }
        return impressumLink;
    }

    public static boolean supportsPackageInstaller(Context context) {
        if (supportsPackageInstaller == null) {
            supportsPackageInstaller = context.getResources().getBoolean(R.bool.supportsPackageInstaller);
        }

        return supportsPackageInstaller;
    }

    public static boolean supportsPhoneState(Context context) {
        if (supportsPhoneState == null) {
            supportsPhoneState = context.getResources().getBoolean(R.bool.supportsPhoneState);
        }

        return supportsPhoneState;
    }

    public static boolean hasPrivacyLink(Context context) {
        if (privacyLink == null) {
            privacyLink = hasPrivacyBody(context) || context.getString(R.string.privacy_link).length() > 0;
        }
        return privacyLink;
    }

    public static boolean supportsSiteInsight(Context context) {
        if (supportsSiteInsight == null) {
            supportsSiteInsight = context.getResources().getBoolean(R.bool.supportsSiteInsight);
        }

        // The resource part is cached but the stat is read on every call, so this answer can
        // change while the process runs.
        return supportsSiteInsight && StatsStore.getBooleanStat("STAT_PHISHING_URL_SHARING", false);
    }

    /**
     * Builds a tab-indented, multi-line report of the SDK level and the small-display and debug
     * flags.
     */
    public static String getDeviceInfo(Context context) {
        StringBuilder buildInfo = new StringBuilder();
        buildInfo.append("DeviceInfo: \n");

        buildInfo.append("\tSDK: ").append(Build.VERSION.SDK_INT);
        buildInfo.append("\n\tisSmallDisplay=").append(isSmallDisplay(context));
        buildInfo.append("\n\tisDebugBuild=").append(isDebugBuild());

        return buildInfo.toString();
    }

    public static boolean hasEulaBody(Context context) {
        // Check App restrictions for a managed configuration for EULA
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, managed restrictions are read on every call, before the cache
            // is consulted.
            RestrictionsManager manager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);

            Bundle restrictions = manager.getApplicationRestrictions();
            if (restrictions.containsKey("display_eula")) {
                // Only an explicit false acts, and it overwrites the cache, even a true read
                // earlier from resources. A true value or a missing key changes nothing.
                if (restrictions.getBoolean("display_eula") == false) {
                    // disabled
                    eulaFlag = false;
                }
            }
        }

        if (eulaFlag == null) {
            // Without a restriction, a non-empty EULA body string means there is a EULA.
            eulaFlag = context.getString(R.string.eula_body).length() > 0;
        }
        return eulaFlag;
    }

    public static boolean hasPrivacyBody(Context context) {
        if (privacyBody == null) {
            privacyBody = context.getString(R.string.privacy_body).length() > 0;
        }
        return privacyBody;
    }

    public static boolean usesChromeTabs(Context context) {
        if (useChromeTabs == null) {
            useChromeTabs = context.getResources().getBoolean(R.bool.useChromeTabs);
        }
        return useChromeTabs;
    }

    public static boolean confirmsEulaDecline(Context context) {
        if (confirmEulaDecline == null) {
            confirmEulaDecline = context.getResources().getBoolean(R.bool.confirmEulaDecline);
        }
        return confirmEulaDecline;
    }

    public static boolean includesManufacturerInDeviceName(Context context) {
        if (includeManufacturerInDeviceName == null) {
            includeManufacturerInDeviceName = context.getResources().getBoolean(R.bool.includeManufacturerInDeviceName);
        }

        return includeManufacturerInDeviceName;
    }

    public static boolean isPlayServicesCheckEnabled(Context context) {
        if (checkPlayServices == null) {
            checkPlayServices = context.getResources().getBoolean(R.bool.checkPlayServices);
        }
        return checkPlayServices;
    }
}
