/*
 * Applies a list of Knox device features sent by the server, and keeps the last applied list in
 * private shared preferences so that a later command can undo features it no longer contains.
 * handleCommand asks for the device-admin and Knox permissions if they were never requested. It
 * then loads the stored list and reverts each stored feature that has no equal in the new list.
 * Next it applies every feature in the new list and overwrites the stored list with it. The stored
 * list is the protobuf message, serialized and Base64-encoded under a single key.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.prinevia.ZipsCommandHandler;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.logging.PermissionChecker2;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zips.zcloud.ZipsZcloud.zCommandEnableKnoxFeatures;
import com.prinevia.zips.zcloud.ZipsZcloud.zIPSCommand;
import com.prinevia.zips.zcloud.ZipsZcloud.zips_command_names;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class EnableKnoxFeaturesCommand implements ZipsCommandHandler {


    /*
    Use knox to enable security features
     */

    private static final String PREFERENCES_NAME = "knox_enabled_features";
    /**
     * Key for the Base64 text of the serialized feature message; it is the only entry this class
     * writes to the preferences file.
     */
    private static final String KEY_ENABLED_FEATURES = "b64";

    // Loads the previously enabled features from local storage
    private zCommandEnableKnoxFeatures loadEnabledFeatures(Context context) {
        try {
            // A missing key means no command has been saved yet, so handleCommand gets null and
            // skips the revert step.
            SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (!settings.contains(KEY_ENABLED_FEATURES)) {
                return null;
            }

            // If decoding or parsing fails, the exception is logged and null is returned, so the
            // old list is treated as absent and nothing is reverted.
            return zCommandEnableKnoxFeatures.parseFrom(Base64.decode(settings.getString(KEY_ENABLED_FEATURES, null), Base64.DEFAULT));
        } catch (Exception e) {
            Logger.logErrorException("Error storing knox feature", e);
        }
        return null;
    }

    /**
     * Maps each feature type to one KnoxManager call, reading the package name, SSID or IP only
     * for the types that need it; unknown types do nothing, and exceptions go to handleCommand,
     * which catches them per feature.
     */
    private void applyKnoxFeature(Context context, zCommandEnableKnoxFeatures.knox_feature feature) {
        switch (feature.getType()) {
            case BLOCK_APP:
                logFeature("Blocking app : " + feature.getPackageName());
                KnoxManager.blockApp(context, feature.getPackageName());
                break;
            case BLOCK_WIFI_SSID:
                logFeature("Blocking WIFI SSID : " + feature.getSsid());
                KnoxManager.blockWifiNetwork(context, feature.getSsid());
                break;
            case FORCE_DATA_ENCRYPTED:
                logFeature("Forcing data encryption");
                KnoxManager.enableStorageEncryption(context);
                break;
            case FORCE_MINIMUM_WIFI_SECURITY:
                logFeature("Forcing minimum wifi security");
                KnoxManager.setWifiSecurityRequired(context);
                break;
            case PREVENT_VPN:
                logFeature("Blocking VPNs");
                KnoxManager.disallowVpn(context);
                break;
            case BLOCK_FIREWALL_IP:
                logFeature("Enabling firewall to block IP: " + feature.getIp());
                KnoxManager.denyIpAddress(context, feature.getIp());
                break;
            case ENFORCE_SITE_INSIGHT:
                logFeature("Enforcing site insight");
                KnoxManager.setDefaultCheckActivity(context);
                break;
            default:
                break;
        }
    }

    // Stores the enabled features in local storage
    private void saveEnabledFeatures(Context context, zCommandEnableKnoxFeatures features) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The message is written to memory first so the bytes can be Base64-encoded, with the
            // same DEFAULT flag that loadEnabledFeatures decodes with.
            features.writeTo(os);
            SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background; if serializing fails, the previously stored list stays in place.
            settings.edit().putString(KEY_ENABLED_FEATURES, Base64.encodeToString(os.toByteArray(), Base64.DEFAULT)).apply();
        } catch (Exception e) {
            Logger.logErrorException("Error storing knox feature", e);
        }
    }

    private static void logFeature(String message) {
        Logger.logInfo("EnableKnoxFeatures: " + message);
    }

    /**
     * Undoes applyKnoxFeature type by type with the matching KnoxManager call;
     * FORCE_DATA_ENCRYPTED is undone by calling KnoxManager.initEnterprise.
     */
    private void revertKnoxFeature(Context context, zCommandEnableKnoxFeatures.knox_feature feature) {
        switch (feature.getType()) {
            case BLOCK_APP:
                logFeature("Unblocking app : " + feature.getPackageName());
                KnoxManager.allowApp(context, feature.getPackageName());
                break;
            case BLOCK_WIFI_SSID:
                logFeature("Blocking WIFI SSID : " + feature.getSsid());
                KnoxManager.unblockWifiNetwork(context, feature.getSsid());
                break;
            case FORCE_DATA_ENCRYPTED:
                logFeature("Allowing data unencrypted");
                KnoxManager.initEnterprise(context);
                break;
            case FORCE_MINIMUM_WIFI_SECURITY:
                logFeature("Allowing all wifi");
                KnoxManager.disableWifiSecurityRequirement(context);
                break;
            case PREVENT_VPN:
                logFeature("Blocking VPNs");
                KnoxManager.allowVpn(context);
                break;
            case BLOCK_FIREWALL_IP:
                logFeature("Disabling firewall to block IP: " + feature.getIp());
                KnoxManager.allowIpAddress(context, feature.getIp());
                break;
            case ENFORCE_SITE_INSIGHT:
                logFeature("Unenforcing site insight");
                break;
            default:
                break;
        }
    }

    @Override
    public void handleCommand(Context applicationContext, zIPSCommand zipsCommand, String commandId)
    {
        final List<String> permissions = new ArrayList<>();
        permissions.add("prinevia.mock.permission.deviceadmin");
        permissions.add("prinevia.mock.permission.knox");
        // Permissions are requested only when the Knox permission has a request count of zero or
        // less; the handler does not wait for the result and goes on to revert and apply features
        // straight away.
        PermissionChecker2 pc = new PermissionChecker2(applicationContext, false);
        if (pc.getPermissionRequestCount("prinevia.mock.permission.knox") <= 0)
        {
            ZDetection2.requestPermissions(permissions.toArray(new String[0]));
        }

        // Disable removed features
        zCommandEnableKnoxFeatures oldFeatures = loadEnabledFeatures(applicationContext);

        if (oldFeatures != null) {
            logFeature("Found loaded features, checking which are new");
            for (zCommandEnableKnoxFeatures.knox_feature oldFeature : oldFeatures.getEnabledFeaturesList()) {
                // Equality is whole-message protobuf equality, so a changed field counts as a
                // removal: an old BLOCK_APP for package a with a new BLOCK_APP for package b
                // unblocks a here, and b is blocked below.
                boolean featureRemoved = true;
                for (zCommandEnableKnoxFeatures.knox_feature newFeature : zipsCommand.getEnableKnoxFeatures().getEnabledFeaturesList()) {
                    // Feature still exists, don't remove it
                    if (oldFeature.equals(newFeature)) {
                        featureRemoved = false;
                    }
                }
                logFeature("Feature still exists? " + !featureRemoved);
                if (featureRemoved) {
                    // Each revert has its own try, so one failing feature does not stop the other
                    // reverts or the apply loop.
                    try {
                        revertKnoxFeature(applicationContext, oldFeature);
                    } catch (Throwable t) {
                        Logger.logErrorException("Error disabling knox feature", t);
                    }
                }
            }
        }

        // Start new features
        for (zCommandEnableKnoxFeatures.knox_feature feature : zipsCommand.getEnableKnoxFeatures().getEnabledFeaturesList()) {
            // Every feature in the new list is applied, including ones kept from the stored list,
            // so KnoxManager calls for unchanged features are issued again.
            logFeature("Got new knox feature: " + feature.getType());
            try {
                // A feature that fails here is still saved below as enabled, so a later command
                // that drops it will try to revert it.
                applyKnoxFeature(applicationContext, feature);
            } catch (Throwable t) {
                Logger.logErrorException("Error enabling knox feature", t);
            }
        }

        // Save the new features (will overwrite the existing set)
        saveEnabledFeatures(applicationContext, zipsCommand.getEnableKnoxFeatures());
    }

    @Override
    public zips_command_names getCommandName()
    {
        // Command name under which this handler is selected.
        return zips_command_names.COMMAND_ENABLE_KNOX_FEATURES;
    }

}
