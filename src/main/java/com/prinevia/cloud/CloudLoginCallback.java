package com.prinevia.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.prinevia.KarmaDetector;
import com.prinevia.logging.DeviceIdHelper;
import com.prinevia.logging.StatsStore;
import com.prinevia.license.ConfigController;
import com.prinevia.license.Constants;
import com.prinevia.license.FeatureFlag;
import com.prinevia.license.LicenseException;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.threats.ThreatUtil;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Maps each LoginHandler outcome to a cloud state and an error state on the shared CloudManager.
 * Almost every path ends by calling reset on the client.
 */
class CloudLoginCallback implements LoginHandler.LoginListener {

    final CloudManager cloud;

    CloudLoginCallback(CloudManager cloud) {
        this.cloud = cloud;
    }

    @Override
    public void onLogout(final Context context) {
        CloudManager.log("onLogout(): ");
        ZDetection2.logMessage(ZLogLevel.DEBUG, "Logged out");
        cloud.updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.LOGGED_OUT);
    }

    @Override
    public void onLoginNoToken(final Context context, final LoginHandler.LoginType type) {
        CloudManager.log("onConnectionError(" + type + "): duration=" + cloud.client.getElapsedLoginTime());
        ZDetection2.logMessage(ZLogLevel.WARNING, "Connection Error: " + type.name());
        // AUTO_HASH never retries, and no type retries once the elapsed login time reaches
        // expiryMillis. Both of these cases report LOGIN_CANCELLED, not CONNECTION_ERROR.
        if (type != LoginHandler.LoginType.AUTO_HASH && cloud.client.getElapsedLoginTime() < cloud.expiryMillis) {
            final boolean shouldRetryOnConnectionError =
                    (type == LoginHandler.LoginType.AUTH_TOKEN) || (type == LoginHandler.LoginType.CONFIG) ||
                            (type == LoginHandler.LoginType.LICENSE_TOKEN) || (type == LoginHandler.LoginType.ACTIVATION_TOKEN);

            if (shouldRetryOnConnectionError) {

                // Only token logins report CONNECTION_ERROR while retrying. CONFIG and
                // ACTIVATION_TOKEN retry without changing the reported state.
                if (type == LoginHandler.LoginType.AUTH_TOKEN || type == LoginHandler.LoginType.LICENSE_TOKEN) {
                    cloud.updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.CONNECTION_ERROR);
                }
                CloudManager.log("\tAutomatically retying to login on connection error...");
                cloud.client.retryLogin();
            } else {
                cloud.updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.CONNECTION_ERROR);
                CloudManager.log("\tResetting the LoginHandler on error.");
                cloud.client.reset();
            }
        } else {
            cloud.updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.LOGIN_CANCELLED);
            cloud.client.reset();
        }
        // Detection still starts after a connection failure unless the flag requires login first.
        // It also needs a valid license.
        if (!ConfigController.isFeatureEnabled(FeatureFlag.DETECTION_ONLY_AFTER_LOGIN) && ConfigController.isLicenseValid()) {
            cloud.startNativeDetection();
        }

    }


    @Override
    public void onLoginStarted(final Context context, final LoginHandler.LoginType type, final String acceptor) {
        CloudManager.log("onConnectionAttempt(" + type + "," + acceptor + ")");
        ZDetection2.logMessage(ZLogLevel.DEBUG, "Connecting to " + acceptor);
        cloud.updateDetectionState(ZCloudState.AUTHENTICATING, null, ZErrorState.NO_ERROR);

    }

    @Override
    public void onLoginSuccess(final Context context, final LoginHandler.LoginType type, final String acceptor, final String authToken, final String section) {
        CloudManager.log("onLoginSuccess(" + type + "," + section + ")");
        ZDetection2.logMessage(ZLogLevel.DEBUG, "Logged in via " + type.name());
        cloud.client.reset();
        // An empty token or acceptor leaves the previously saved value in place rather than
        // clearing it.
        if (!TextUtils.isEmpty(authToken)) {
            CloudManager.getInstance().saveAuthToken(context, authToken);
        }

        if (!TextUtils.isEmpty(acceptor)) {
            ConfigController.setAcceptor(acceptor);
            cloud.setAcceptor(context, acceptor);
        }

        SharedPreferences.Editor e = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit();
        //Save the login section code
        if (!TextUtils.isEmpty(section)) {
            e.putString("login", section);
        }

        // AUTH_TOKEN logins leave last_login_date unchanged. STAT_LOGIN_DATE below is updated for
        // every type.
        if (type != LoginHandler.LoginType.AUTH_TOKEN) {
            e.putLong("last_login_date", System.currentTimeMillis());
        }
        e.apply();

        StatsStore.setLongStat("STAT_LOGIN_DATE", System.currentTimeMillis());

        //Query the threats provider once; the result is not used.
        Cursor c = context.getContentResolver().query(ZDetectionProvider.getThreatsUri(context), null, null, null, null);
        // The query can return null. A returned cursor must be closed so it is not leaked.
        if (c != null) {
            c.close();
        }

        //Check if the legacy storage file is present and clean it.
        if (!"9708".equals(context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).getString("LAST_BUILDID", ""))) {
            // Clean up storage from previous builds
            if (new File(context.getFilesDir(), "zstorage.raw").delete()) {
                CloudManager.log("\tCleaned up legacy zstorage file");
            }
            // The build id is recorded whether or not the delete succeeded. The cleanup therefore
            // runs once per build id and is not retried.
            context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit().putString("LAST_BUILDID", "9708").apply();
        }

        // The state is set to RUNNING before native detection is started.
        cloud.updateDetectionState(ZCloudState.RUNNING, null, ZErrorState.NO_ERROR);
        //Start detection on login success.
        cloud.startNativeDetection();

        // Both rogue Wi-Fi BSSID stats are cleared before KarmaDetector runs, so values from
        // before this login do not carry over.
        StatsStore.setStringStat("STAT_ROGUE_NEARBY_WIFI_BSSID", "");
        StatsStore.setStringStat("STAT_ROGUE_CONNECTED_WIFI_BSSID", "");

        new KarmaDetector(context).detect(true);

        if (!Constants.defaultFlag) {
            ThreatUtil.printThreatsInstalled();
        }
        //No malware date recorded yet
        if (StatsStore.getLongStat("STAT_MALWARE_DATE") == 0) {
            // A zero malware date means none was ever recorded. In that case a stop is scheduled
            // 30 s (30000 ms) out.
            CloudManager.getInstance().scheduleStop(TimeUnit.SECONDS.toMillis(30));
        }
    }

    @Override
    public void onLoginError(final Context context, final Exception e) {
        CloudManager.log("onException(): " + e.toString());
        ZDetection2.logMessage(ZLogLevel.WARNING, "Login exception: " + e);
        // The cloud state argument is passed as null. A LicenseException maps to LICENSE_INVALID
        // and anything else to CONNECTION_ERROR. The exception text is passed along as detail.
        cloud.updateDetectionState(null, null,
                e instanceof LicenseException
                        ? ZErrorState.LICENSE_INVALID
                        : ZErrorState.CONNECTION_ERROR,
                e.toString());
        cloud.client.reset();
    }

    @Override
    public void onLoginRejected(final Context context, final LoginHandler.LoginType type) {
        CloudManager.log("onAuthFailed(" + type + ")");
        ZDetection2.logMessage(ZLogLevel.WARNING, "Auth Failed: " + type.name());
        // A rejected login clears the acceptor and both stored device IDs and stops detection.
        cloud.setAcceptor(context, "");
        cloud.stopNativeDetection();
        DeviceIdHelper.getInstance().saveUniqueDeviceID(context, "");
        DeviceIdHelper.getInstance().saveUniqueMdmID(context, "");
        cloud.client.reset();

        if (type == LoginHandler.LoginType.AUTO_HASH) {
            cloud.updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.LOGIN_CANCELLED);
        } else {
            cloud.updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.AUTH_FAILED);
        }
    }

    @Override
    public void onLoginDenied(final Context context, final LoginHandler.LoginType type) {
        CloudManager.log("onLicenseExpired()");
        ZDetection2.logMessage(ZLogLevel.WARNING, "License Expired: " + type.name());

        // AUTO_HASH denial reports NO_ERROR. In both cases detection is restarted, with no license
        // check here.
        if (type == LoginHandler.LoginType.AUTO_HASH) {
            cloud.updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.NO_ERROR);
        } else {
            cloud.updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.LICENSE_EXPIRED);
        }
        cloud.startNativeDetection();
        cloud.client.reset();
    }

    @Override
    public void onLoginBlocked(final Context context, final LoginHandler.LoginType type) {
        CloudManager.log("onLicenseLimitExceeded");
        cloud.updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.LICENSE_LIMIT_EXCEEDED);
        cloud.client.reset();
    }
}
