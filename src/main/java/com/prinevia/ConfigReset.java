/*
 * Handles the logout command by wiping local state, then stopping detection and passing the logout
 * reason on. handle runs removeAllConfigs first, which clears the zcloud preferences, auth token,
 * license key, two update-date stats, user data, the stats preferences, stored threats and two
 * config files in the files directory, logging each step. Exceptions from the token, license and
 * threat steps are caught, so the later steps still run.
 */
package com.prinevia;

import android.content.Context;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.license.ConfigController;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zips.Zcloud;

import java.io.File;

public class ConfigReset implements Command {

    private static final String[] CONFIG_FILES = {"config.json", "zdetection_config.json"};

    private static void logLogout(final String s) {
        Logger.logInfo("Logout: " + s);
    }

    @Override
    public ProtoZcloud.CommandType getType() {
        return ProtoZcloud.CommandType.COMMAND_LOGOUT;
    }

    public void removeAllConfigs(final Context context) {
        logLogout("removeAllConfigs()");

        // commit() writes synchronously, so the cleared preferences are on disk before the auth
        // token and license are cleared.
        context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit().clear().commit();

        logLogout("\tClear auth token.");
        try {
            ZDetection2.clearAuthToken(context);
        } catch (Exception e) {
            logLogout("\t\tException1: " + e);
        }

        logLogout("\tClear license key.");
        try {
            ConfigController.clear(context);
        } catch (Exception e) {
            logLogout("\t\tException2: " + e);
        }

        StatsStore.setLongStat("STAT_AP_WHITELIST_UPDATE_DATE", 0L);
        StatsStore.setLongStat("STAT_CERT_UPDATE_DATE", 0L);

        Zcloud.clearUserData();

        logLogout("\tClear stats.");
        StatsStore.getInstance(context).getPreferences().edit().clear().commit();

        logLogout("\tClear all threats.");
        try {
            // A null selection with null arguments targets every row under the threats URI. Any
            // exception is swallowed, so the config files below are still removed.
            context.getContentResolver().delete(ZDetectionProvider.getThreatsUri(context), null, null);
        } catch (Exception ignore) {

        }

        // Remove the stored config files
        final File files_dir = context.getFilesDir();
        final String[] config_files = CONFIG_FILES;
        for(final String config_file : config_files) {
            final File f = new File(files_dir, config_file);
            // Missing files are skipped without a log line, and a failed delete is only logged,
            // not retried or reported to the caller.
            if (f.exists()) {
                if (f.delete()) {
                    logLogout("\tCorrectly deleted: " + config_file);
                } else {
                    logLogout("\tFailed deletion: " + config_file);
                }
            }
        }
    }

    @Override
    public void handle(final Context context, final ProtoZcloud.CommandMessage cmd, final String sessionId) {
        logLogout("handle(): ");
        logLogout("\tRemoving configs...");
        removeAllConfigs(context);
        logLogout("\tStopping detection...");
        // Detection stops only after the wipe, and listeners are told last, with the reason taken
        // from the command's logout payload.
        ZDetection2.stopDetection();

        logLogout("\tNotifying listeners.");
        ZDetection2.notifyCommandUrl(cmd.getLogout().getReason());
    }
}
