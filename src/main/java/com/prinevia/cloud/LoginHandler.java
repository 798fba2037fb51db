package com.prinevia.cloud;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.prinevia.alerts.WifiHelper;
import com.prinevia.logging.DeviceIdHelper;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.net.PinnedCertStore;
import com.prinevia.license.ConfigController;
import com.prinevia.license.Constants;
import com.prinevia.license.LicenseException;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.Zips;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Queues login requests onto one dedicated looper thread, so native Zcloud calls run one at a time
 * and in posting order. The login* methods only build a Bundle and post it. All process* methods
 * run on that thread. Message.what is always a LoginType ordinal.
 */
@SuppressWarnings("WeakerAccess")
public class LoginHandler {
    /**
     * Bundle keys shared by the login* producers and the process* readers, so both sides must use
     * the same key. AUTH_TOKEN uses the literal "authToken" instead of one of these.
     */
    private interface LoginStatusKey {
        final String acceptorKey = "acceptor";
        final String usernameKey = "username";
        final String passwordKey = "password";
        final String activationIdKey = "activationId";
        final String tokenKey = "token";
        final String emailKey = "email";
        final String idTokenKey = "id_token";
        final String accessTokenKey = "access_token";
        final String providerKey = "provider";
        final String tenantIdKey = "tenantId";
    }
    /**
     * The ordinal is passed to Zcloud.setAgentType, so reordering the constants changes the value
     * sent (ZIPS=0, ZANTI=1, ZIAP=2).
     */
    enum AgentType {
        ZIPS,
        ZANTI,
        ZIAP
    }

    /**
     * Ordinals double as Message.what codes, and processMessage maps them back with
     * values()[what]. The handler must receive no message whose what is outside this range.
     */
    public enum LoginType {
        TERMINATE,
        LOGOUT,
        AUTH_TOKEN,
        CONFIG,
        AUTO_HASH,
        MANUAL,
        INTUNE_TOKEN,
        GOOD_TOKEN,
        IAM_TOKEN,
        ACTIVATION_TOKEN,
        LICENSE_TOKEN,
        TENANT_DEVICE_ID
    }

    private Handler mHandler;
    private String tenantId;
    /**
     * Counts attempts since the last reset or logout. retryDelay reads it when a request is
     * posted.
     */
    private int loginAttempts = 0;
    /**
     * Set on attempt 1; 0 means no attempt has been counted yet.
     */
    private long loginStartTime = 0;
    private boolean loggedIn;
    private Bundle loginBundle;
    private LoginType loginType;
    private String mdmId;
    private String deviceId;
    private String acceptor;
    private String activeAcceptor;
    private Context context;
    private List<LoginListener> listeners = new ArrayList<>();
    private boolean init;
    /**
     * The type now running on the worker thread. isRetryQueued treats it like a pending message.
     * It is cleared by notifyLoginResult and at the end of processMessage.
     */
    private LoginType mCurrentRequest;
    /**
     * -1 means unset. initZcloudNative calls setApp only for values above 0.
     */
    private int appId = -1;

    /**
     * Starts the worker thread. It lives until dispose quits its looper and is never restarted.
     */
    LoginHandler(Context context) {
        mdmId = deviceId = "";
        this.tenantId = "";
        this.init = false;
        this.loggedIn = false;
        this.context = context;
        HandlerThread ht = new HandlerThread("zCloudWorkerThread");
        ht.start();
        mHandler = new ServiceHandler(ht.getLooper());
    }

    public void setDeviceId(String deviceId) {
        log("setDeviceId(" + deviceId + ")");
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setAcceptor(String acceptor) {
        log("setAcceptor: " + acceptor);
        this.acceptor = acceptor;
    }

    String getActiveAcceptor() {
        return activeAcceptor;
    }

    void setDefaultTenantId(String tenantId) {
        log("setDefaultTenantId: " + tenantId);
        this.tenantId = tenantId != null ? tenantId : "";
    }

    public String getDefaultTenantId() {
        return tenantId;
    }

    void setAppId(int appId) {
        log("setAppId: " + appId);
        this.appId = appId;
    }

    public void setMdmId(String mdmId) {
        log("setMdmId(" + mdmId + ")");
        this.mdmId = mdmId;
    }

    public String getMdmId() {
        return mdmId;
    }

    public void addListener(LoginListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LoginListener listener) {
        listeners.remove(listener);
    }

    /**
     * Drops pending logins, then quits the looper. Later posts to mHandler are not delivered, so
     * this instance can't log in again.
     */
    public void dispose() {
        log("dispose()");
        clearQueue();
        mHandler.getLooper().quit();
    }

    /**
     * Re-posts the last attempted bundle with its type, using the attempt-based delay. It does
     * nothing before the first attempt or after a logout, because logout nulls loginBundle. Unlike
     * the login* methods, it does not check isRetryQueued.
     */
    void retryLogin() {
        log("retryLogin():");
        log("\ttype="+loginType);

        if (loginBundle != null) {
            long delay = retryDelay(loginType);
            ZDetection2.logMessage(ZLogLevel.DEBUG,
                    "Retrying in " + TimeUnit.MILLISECONDS.toSeconds(delay) +
                            " seconds.");
            log("\tdelay ("+ TimeUnit.MILLISECONDS.toSeconds(delay)+") seconds. Been trying " +
                    "for " +
                            "("+ TimeUnit.MILLISECONDS.toMinutes(
                    getElapsedLoginTime())+") minutes");
            mHandler.sendMessageDelayed(
                    mHandler.obtainMessage(loginType.ordinal(), loginBundle),
                    delay);
        }else{
            log("\tThere is no value for lastLoginBundle.");
        }
    }

    /**
     * Zero until the first counted attempt. Example: started at t, now t+90000 ms, so it returns
     * 90000.
     */
    long getElapsedLoginTime() {
        return (loginStartTime <= 0) ? 0 : System.currentTimeMillis() - loginStartTime;
    }

    public void reset() {
        log("reset()");
        loginAttempts = 0;
        loginStartTime = 0;
    }

    /**
     * Removes every LoginType code, including queued LOGOUT and TERMINATE messages.
     */
    void clearQueue() {
        log("clearQueue()");
        for (LoginType type : LoginType.values()) {
            mHandler.removeMessages(type.ordinal());
        }
    }

    /**
     * Backoff depends only on loginAttempts. 0 gives no delay. Attempts 1-11 give 30 s each (11 x
     * 30 s = 5.5 min in total). Attempts 12-16 give 5 min, 15 min, 30 min, 1 h and 1.5 h. From 17
     * on the delay is 2 h.
     */
    private long retryDelay(LoginType loginType) {
        long repeat = 0;

        if (loginAttempts > 0) {
            if (loginAttempts <= 11) {
                repeat = TimeUnit.SECONDS.toMillis(30);
            } else if (loginAttempts == 12) {
                repeat = TimeUnit.MINUTES.toMillis(5);
            } else if (loginAttempts == 13) {
                repeat = TimeUnit.MINUTES.toMillis(15);
            } else if (loginAttempts == 14) {
                repeat = TimeUnit.MINUTES.toMillis(30);
            } else if (loginAttempts == 15) {
                repeat = TimeUnit.HOURS.toMillis(1);
            } else if (loginAttempts == 16) {
                repeat = TimeUnit.HOURS.toMillis(1) + TimeUnit.MINUTES.toMillis(30);
            } else {
                repeat = TimeUnit.HOURS.toMillis(2);
            }
        }
        return repeat;
    }

    /**
     * Dedupe guard: a new request of a type is dropped while one of that type is waiting in the
     * queue or running.
     */
    private boolean isRetryQueued(LoginType type) {
        return mHandler.hasMessages(type.ordinal()) || type == mCurrentRequest;
    }

    void loginWithAuthToken(String token) {
        log("loginWithAuthToken: token<hidden>");
        log("\tLogin Attempts: " + loginAttempts);
        log("\tRetry Already Queued: "+ isRetryQueued(LoginType.AUTH_TOKEN));
        // A duplicate is ignored silently, even when its token differs from the queued one.
        if (!isRetryQueued(LoginType.AUTH_TOKEN)) {
            Bundle bundle = new Bundle();
            bundle.putString(LoginStatusKey.acceptorKey, this.acceptor);
            bundle.putString("authToken", token);
            Message msg = mHandler.obtainMessage(LoginType.AUTH_TOKEN.ordinal(), bundle);
            long repeat = retryDelay(LoginType.AUTH_TOKEN);
            log("\tdelay: " + repeat);
            mHandler.sendMessageDelayed(msg, repeat);
        }
    }

    void loginWithConfigFile(String username, String password, String activationId) {
        log("loginWithConfigFile: ");
        log("\tLogin Attempts: " + loginAttempts);
        log("\tRetry Already Queued: " + isRetryQueued(LoginType.CONFIG));
        if (!isRetryQueued(LoginType.CONFIG)) {
            Bundle bundle = new Bundle();
            bundle.putString(LoginStatusKey.acceptorKey, this.acceptor);
            bundle.putString(LoginStatusKey.usernameKey, username);
            bundle.putString(LoginStatusKey.passwordKey, password);
            bundle.putString(LoginStatusKey.activationIdKey, activationId);
            Message msg = mHandler.obtainMessage(LoginType.CONFIG.ordinal(), bundle);
            long repeat = retryDelay(LoginType.CONFIG);
            log("\tdelay: " + repeat);
            mHandler.sendMessageDelayed(msg, repeat);
        }
    }

    /**
     * The license key is stored synchronously on the caller's thread before anything is queued. A
     * LicenseException is reported to listeners here, on the caller's thread, and nothing is
     * posted. Other exceptions, such as one from a null token, propagate to the caller.
     */
    void loginWithLicenseJwt(String token, String subscriberId) {
        log("loginWithLicenseJWT: token=<hidden> ID=" + subscriberId);
        try{
            // getBytes uses the platform default charset.
            ConfigController.setLicenseKey(context, token.getBytes());

            log("\tLogin Attempts: " + loginAttempts);
            log("\tRetry Already Queued: "+
                    isRetryQueued(LoginType.LICENSE_TOKEN));

            if (!isRetryQueued(LoginType.LICENSE_TOKEN)) {
                Bundle bundle = new Bundle();
                // This acceptor comes from ConfigController, not from setAcceptor.
                bundle.putString(
                        LoginStatusKey.acceptorKey,
                        ConfigController.acceptor);
                bundle.putString(LoginStatusKey.tokenKey, token);
                Message msg = mHandler.obtainMessage(
                        LoginType.LICENSE_TOKEN.ordinal(), bundle);
                long repeat = retryDelay(LoginType.LICENSE_TOKEN);
                log("\tdelay: " + repeat);
                mHandler.sendMessageDelayed(msg, repeat);
            }

        } catch(LicenseException e) {
            log("\tException: " + e);
            for (LoginListener listener : listeners) {
                listener.onLoginError(context, e);
            }
        }
    }

    /**
     * The bundle keys are crossed: usernameKey holds token, emailKey holds username, and tokenKey
     * holds acceptor. acceptorKey gets the field set by setAcceptor. processInTuneLogin reads them
     * back the same way, so change both together.
     */
    void loginForInTune(String username, String token, String acceptor) {
        log("loginForInTune: email=" + username + " deviceId=" + token);
        log("\tLogin Attempts: " + loginAttempts);
        log("\tRetry Already Queued: "+ isRetryQueued(LoginType.INTUNE_TOKEN));
        if (!isRetryQueued(LoginType.INTUNE_TOKEN)) {
            Bundle bundle = new Bundle();
            bundle.putString(LoginStatusKey.acceptorKey, this.acceptor);
            bundle.putString(LoginStatusKey.usernameKey, token);
            bundle.putString(LoginStatusKey.emailKey, username);
            bundle.putString(LoginStatusKey.tokenKey, acceptor);
            Message msg = mHandler.obtainMessage(LoginType.INTUNE_TOKEN.ordinal(), bundle);
            long repeat = retryDelay(LoginType.INTUNE_TOKEN);
            log("\tdelay: " + repeat);
            mHandler.sendMessageDelayed(msg, repeat);
        }
    }

    /**
     * Uses the acceptor argument, not the field set by setAcceptor.
     */
    void loginWithActivationToken(String acceptor, String token) {
        log("loginWithActivitationToken: token="+token);
        log("\tLogin Attempts: "+loginAttempts);
        log("\tRetry Already Queued: "+isRetryQueued(LoginType.ACTIVATION_TOKEN));
        if(!isRetryQueued(LoginType.ACTIVATION_TOKEN)){
            Bundle bundle = new Bundle();
            bundle.putString(LoginStatusKey.acceptorKey, acceptor);
            bundle.putString(LoginStatusKey.activationIdKey, token);
            Message msg = mHandler.obtainMessage(
                    LoginType.ACTIVATION_TOKEN.ordinal(), bundle
            );
            long repeat = retryDelay(LoginType.ACTIVATION_TOKEN);
            log("\tdelay: " + repeat);
            mHandler.sendMessageDelayed(msg, repeat);
        }
    }

    /**
     * Use this method to login to cloud with Good Dynamics token.
     * @param token - Good Dynamics Token
     * @param acceptor - is the acceptor id
     */
    void loginForGood(String token, String acceptor, String tenantId) {
        log("loginForGood: username<hidden>");

        log("\tLogin Attempts: "+loginAttempts);
        log("\tRetry Already Queued: "+isRetryQueued(LoginType.GOOD_TOKEN));
        if(!isRetryQueued(LoginType.GOOD_TOKEN)){
            Bundle bundle = new Bundle();
            if (!TextUtils.isEmpty(acceptor)) {
                log("loginForGood: acceptor=" + acceptor);
            }
            bundle.putString(LoginStatusKey.acceptorKey, acceptor);
            // Put only when non-empty. Otherwise processMessage falls back to the default tenant
            // id.
            if (!TextUtils.isEmpty(tenantId)) {
                log("loginForGood: tenantId=" + tenantId);
                bundle.putString(LoginStatusKey.tenantIdKey, tenantId);
            }
            bundle.putString(LoginStatusKey.tokenKey, token);
            Message msg = mHandler.obtainMessage(
                    LoginType.GOOD_TOKEN.ordinal(), bundle
            );
            long repeat = retryDelay(LoginType.GOOD_TOKEN);
            log("\tdelay: " + repeat);
            mHandler.sendMessageDelayed(msg, repeat);
        }
    }

    private String cleanUserName(String username){
        String cleaned = username;
        if(username.endsWith("@test"))
            cleaned = username.substring(0, username.length()-5);
        else
        if(username.endsWith("@dev"))
            cleaned = username.substring(0, username.length()-4);
        else
        if(username.endsWith("@live"))
            cleaned = username.substring(0, username.length()-5);
        else
          if(username.endsWith("@bad"))
              cleaned = username.substring(0, username.length()-4);

        log("\tcleanUserName("+username+"): "+cleaned);
        return cleaned;
    }

    /**
     * The tenant id travels in the bundle, so initZcloudNative applies it before the
     * empty-credential login runs.
     */
    void loginWithTenantDeviceId(String tenantId) {
        log("loginWithTenantDeviceId: tenantId=" + tenantId);
        log("\tLogin Attempts: " + this.loginAttempts);
        log("\tRetry Already Queued: " + this.isRetryQueued(LoginType.TENANT_DEVICE_ID));
        if (!isRetryQueued(LoginType.TENANT_DEVICE_ID)) {
            Bundle bundle = new Bundle();
            bundle.putString(LoginStatusKey.acceptorKey, this.acceptor);
            bundle.putString(LoginStatusKey.tenantIdKey, tenantId);
            Message msg = this.mHandler.obtainMessage(LoginType.TENANT_DEVICE_ID.ordinal(), bundle);
            long repeat = this.retryDelay(LoginType.TENANT_DEVICE_ID);
            log("\tdelay: " + repeat);
            this.mHandler.sendMessageDelayed(msg, repeat);
        }
    }

    void loginWithIdToken(String mAcceptor, String accessToken, String tokenProvider, String identityToken, String email, String tenantId) {
        log("iamTokenLogin: username=" + email);
        log("\tLogin Attempts: "+loginAttempts);
        log("\tRetry Already Queued: "+isRetryQueued(LoginType.IAM_TOKEN));
        if(!isRetryQueued(LoginType.IAM_TOKEN)){
            Bundle bundle = new Bundle();
            bundle.putString(LoginStatusKey.acceptorKey, mAcceptor);
            bundle.putString(LoginStatusKey.accessTokenKey, accessToken);
            bundle.putString(LoginStatusKey.idTokenKey, identityToken);
            bundle.putString(LoginStatusKey.providerKey, tokenProvider);
            bundle.putString(LoginStatusKey.emailKey, email);
            // Stored even when null. A null value falls back to the default tenant, but an empty
            // string replaces it.
            bundle.putString(LoginStatusKey.tenantIdKey, tenantId);
            Message msg = mHandler.obtainMessage(
                    LoginType.IAM_TOKEN.ordinal(), bundle
            );
            final long repeat = retryDelay(LoginType.IAM_TOKEN);
            log("\tdelay: " + repeat);
            mHandler.sendMessageDelayed(msg, repeat);
        }
    }

    /**
     * Not deduplicated, and the queue is not cleared first, so logins queued ahead of it still
     * run. It carries no bundle; processMessage handles TERMINATE before reading msg.obj.
     */
    public void terminate() {
        log("terminate()");
        mHandler.sendEmptyMessage(LoginType.TERMINATE.ordinal());
    }

    /**
     * Cancels every pending request, so no queued login runs after the logout. Skipped when a
     * logout is already queued or running.
     */
    public void logout() {
        log("logout()");
        if (!isRetryQueued(LoginType.LOGOUT)) {
            clearQueue();
            Bundle bundle = new Bundle();
            String acceptor = StatsStore.getStringStat("STAT_CURRENT_ACCEPTOR");
            bundle.putString(LoginStatusKey.acceptorKey, acceptor);
            Message msg = mHandler.obtainMessage(LoginType.LOGOUT.ordinal(), bundle);
            mHandler.sendMessageDelayed(msg, 0);
        }
    }

    private class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            processMessage(msg);
        }
    }

    /**
     * Runs only on the worker thread. Any exception is passed to every listener's onLoginError and
     * leaves loggedIn unchanged.
     */
    void processMessage(Message msg) {
        LoginType type = LoginType.values()[msg.what];
        mCurrentRequest = type;
        log("processMessage("+type+")");
        String acceptor;
        try {
            if(type == LoginType.LOGOUT){
                processLogout();
            } else if(type == LoginType.TERMINATE){
                processTerminate();
            } else {
                // Native init runs once per init cycle. processTerminate clears the flag, so the
                // next login initializes again.
                if(!init) {
                    String app = context.getFilesDir().getAbsolutePath();
                    log("\tCalling the native init().");
                    //Before calling init makes sure the Local path is set.
                    log("\tsetLocalPath: " + app);
                    Zcloud.setLocalPath(app);

                    // An empty string is passed when no external storage directory is returned.
                    String sdcard = "";
                    File sdPath = Environment.getExternalStorageDirectory();
                    if(sdPath!=null)
                        sdcard = sdPath.getAbsolutePath();
                    Zcloud.init2(sdcard, ZDetection2.getInitConfig(), ZDetection2.getInitParams());
                    Zcloud.checkDefaultTRM();

                    PinnedCertStore.getInstance();
                    init = true;
                }

                Bundle bundle = (Bundle) msg.obj;
                acceptor = bundle.getString(LoginStatusKey.acceptorKey);
                // While logged in, further logins return here. No onLoginStarted is sent and no
                // attempt is counted. Only a logout resets loggedIn.
                if(loggedIn){
                    log("\tAlready logged in. Bypass attempt.");
                    mCurrentRequest = null;
                    return;
                }

                for (LoginListener listener : listeners) {
                    listener.onLoginStarted(context, type, acceptor);
                }

                if(ZDetection2.setupEntitlement(context)){
                    log("New entitlement detected. Restart engine.");
                    Zips.stopDetection();
                    Zips.startDetection();
                }

                // Counted before the attempt, so after the first failure a re-post gets retryDelay
                // for attempt 1, which is 30 s.
                loginAttempts++;
                if (loginAttempts == 1) loginStartTime = System.currentTimeMillis();

                // The bundle's tenant id wins. A missing or null one falls back to the value from
                // setDefaultTenantId.
                String newTenantId = bundle.getString(LoginStatusKey.tenantIdKey);
                if (newTenantId == null) newTenantId = tenantId;
                initZcloudNative(acceptor, newTenantId);

                // Copied so that retryLogin can resend the same values.
                loginBundle = (Bundle)bundle.clone();
                loginType = type;

                if(type == LoginType.AUTH_TOKEN) {
                    loggedIn = processAuthTokenLogin(bundle);
                } else if(type == LoginType.CONFIG) {
                    loggedIn = processConfigFileLogin(bundle);
                } else if(type == LoginType.AUTO_HASH){
                    loggedIn = processDeviceHashLogin(bundle);
                } else if(type == LoginType.MANUAL){
                    loggedIn = processManualLogin(bundle);
                } else if(type == LoginType.GOOD_TOKEN){
                    loggedIn = processGoodLogin(bundle);
                } else if(type == LoginType.INTUNE_TOKEN){
                    loggedIn = processInTuneLogin(bundle);
                } else if(type == LoginType.LICENSE_TOKEN){
                    loggedIn = processLicenseJwtLogin(bundle);
                } else if(type == LoginType.IAM_TOKEN){
                    loggedIn = processIamTokenLogin(bundle);
                } else if(type == LoginType.ACTIVATION_TOKEN){
                    loggedIn = processActivationTokenLogin(bundle);
                } else if (type == LoginType.TENANT_DEVICE_ID) {
                    loggedIn = processTenantDeviceIdLogin(bundle);
                }

                // Ids are persisted only on success and only when non-empty. initZcloudNative has
                // already filled in defaults for empty ids.
                if(loggedIn) {
                    activeAcceptor = acceptor;

                    if (!TextUtils.isEmpty(deviceId))
                        DeviceIdHelper.getInstance().saveUniqueDeviceID(context, deviceId);

                    final String mdmdID = mdmId;
                    if(!TextUtils.isEmpty(mdmId))
                        DeviceIdHelper.getInstance().saveUniqueMdmID(context, mdmdID);
                }
            }
        } catch (Exception e) {
            for (LoginListener listener : listeners) {
                listener.onLoginError(context, e);
            }
        }

        mCurrentRequest = null;
    }

    private boolean processLicenseJwtLogin(Bundle bundle) {
        log("processLoginWithLicenseJWT()");

        String token = bundle.getString(LoginStatusKey.tokenKey);
        String acceptor = bundle.getString(LoginStatusKey.acceptorKey);
        String returnCode = Zcloud.loginWithJWT(token);
        log("\treturnCode="+returnCode);

        return notifyLoginResult(
                LoginType.LICENSE_TOKEN,
                acceptor,
                returnCode,
                "Activation");
    }

    /**
     * Maps the native return code to one callback per listener. Null, blank or "-2" gives
     * onLoginNoToken. "-1" gives onLoginRejected. "-3" gives onLoginDenied, except for AUTO_HASH,
     * which gets onLoginRejected. "-4" gives onLoginBlocked. Any other string counts as success
     * and is passed on as the token.
     */
    private boolean notifyLoginResult(
            LoginType loginType,
            String acceptor,
            String token,
            String username) {
        log("notifyLoginTokenResult("+loginType+") username="+username);
        boolean loggedIn = false;
        // Cleared before the callbacks, so a listener may queue the same type again from inside
        // them.
        mCurrentRequest = null;

        for (LoginListener listener : listeners) {
            if (token != null && !token.equals("-2") && !token.trim().equals("")) {
                if (!token.equals("-1") && !token.equals("-3")) {
                    if (token.equals("-4")) {
                        listener.onLoginBlocked(context, loginType);
                    } else {
                        loggedIn = true;
                        listener.onLoginSuccess(
                                context,
                                loginType,
                                acceptor,
                                token,
                                username);
                    }
                } else {
                    if (token.equals("-3") && loginType != LoginType.AUTO_HASH) {
                        listener.onLoginDenied(context, loginType);
                    } else {
                        listener.onLoginRejected(context, loginType);
                    }
                }
            } else {
                listener.onLoginNoToken(context, loginType);
            }
        }
        return loggedIn;
    }

    /**
     * Reads the keys in the crossed order written by loginForInTune. The usernameKey value is the
     * first argument to loginWithInTune.
     */
    private boolean processInTuneLogin(Bundle bundle) {
        log("processLoginWithInTune()");

        String token = bundle.getString(LoginStatusKey.tokenKey);
        String username = bundle.getString(LoginStatusKey.emailKey);
        String acceptor = bundle.getString(LoginStatusKey.usernameKey);
        String returnCode = Zcloud.loginWithInTune(acceptor, token);
        log("\tuser="+acceptor);
        log("\temail="+username);
        log("\ttoken=<hidden>");
        log("\treturnCode="+returnCode);

        return notifyLoginResult(
                LoginType.INTUNE_TOKEN,
                bundle.getString(LoginStatusKey.acceptorKey),
                returnCode,
                username);
    }

    /**
     * Runs before every login attempt and pushes tenant, app, agent type, acceptor, ids and
     * network state into Zcloud each time.
     */
    private void initZcloudNative(String acceptor, String tenantId) {
        int connectionType = WifiHelper.getNetworkType(context);

        log("initZcloudNative:");
        log("\tsetSecureCommunicationChannel: "+acceptor);
        log("\tsetConnectionState: "+connectionType);
        log("\tsetDefaultTenantId: "+tenantId);

        Zcloud.setTenantId(tenantId);

        boolean zipsMode = context.getSharedPreferences("zcloud",
                Context.MODE_PRIVATE).getBoolean("com.prinevia.zips.hostapp", false);

        AgentType agentType;
        // An appId of 0 or the default -1 leaves the native app unset.
        if(appId > 0){
            log("\tsetApp: "+appId);
            Zcloud.setApp(appId);
        }

        if(zipsMode) {
            agentType = AgentType.ZIPS;
        } else {
            agentType = AgentType.ZIAP;
        }
        Zcloud.setAgentType(agentType.ordinal());
        Zcloud.setSecureCommunicationChannel(acceptor, "zKey");

        // Empty ids are replaced with CloudLog defaults, and the fields keep those values
        // afterwards.
        mdmId       = !TextUtils.isEmpty(mdmId) ? mdmId : ZDetection2.getMdmId(context);
        deviceId    = !TextUtils.isEmpty(deviceId) ? deviceId : ZDetection2.getDeviceId(context);

        log("\tsetUniqueDeviceId: "+deviceId);
        log("\tsetUniqueMdmId: "+mdmId);

        // The native unique device id is the MDM id when one is set, otherwise the device id.
        Zcloud.setUniqueDeviceId(!TextUtils.isEmpty(mdmId) ? mdmId : deviceId);
        Zcloud.setUniqueMdmId(mdmId);
        Zcloud.setVerboseLevel(Constants.defaultInt);

        Zcloud.setVersion("4", "10.1", "Multi", "9708");

        Zcloud.setConnectionState(connectionType,
                WifiHelper.getSsid(context),
                WifiHelper.getBssid(context));
    }

    private boolean processIamTokenLogin(Bundle bundle) {
        log("processIamTokenLogin()");

        String iamEmail = bundle.getString(LoginStatusKey.emailKey);
        String iamAccessToken = bundle.getString(LoginStatusKey.accessTokenKey);
        String iamTokenProvider = bundle.getString(LoginStatusKey.providerKey);
        String iamIdentityToken = bundle.getString(LoginStatusKey.idTokenKey);

        log("\tiamAccessToken:<hidden>");
        log("\tiamProvider: " + iamTokenProvider);
        log("\tiamIdentityToken: <hidden>");
        log("\tiamEmail:" + iamEmail);

        String token = Zcloud.loginWithIam(
                iamAccessToken, iamTokenProvider, iamIdentityToken, iamEmail);

        return notifyLoginResult(
                LoginType.IAM_TOKEN,
                bundle.getString(LoginStatusKey.acceptorKey),
                token,
                iamEmail);
    }

    /**
     * cleanUserName strips the username before the native call, and listeners receive the stripped
     * name.
     */
    private boolean processManualLogin(Bundle bundle) {
        log("processManualLogin()");

        String username = bundle.getString(LoginStatusKey.usernameKey);
        String password = bundle.getString(LoginStatusKey.passwordKey);

        username = cleanUserName(username);
        String returnCode = Zcloud.login(username, password);

        return notifyLoginResult(
                LoginType.MANUAL,
                bundle.getString(LoginStatusKey.acceptorKey),
                returnCode,
                username);
    }

    private boolean processGoodLogin(Bundle bundle) {
        log("processLoginWithGood()");

        boolean result;
        String token = bundle.getString(LoginStatusKey.tokenKey);
        String returnCode = Zcloud.loginForGood(token);
        log("\ttoken=<hidden>");
        log("\treturnCode="+returnCode);

        result = notifyLoginResult(
                LoginType.GOOD_TOKEN,
                bundle.getString(LoginStatusKey.acceptorKey),
                returnCode,
                "LoginForGood");
        return result;
    }

    private boolean processAuthTokenLogin(Bundle bundle) {
        log("processAuthTokenLogin()");

        String token = bundle.getString("authToken");
        String returnCode = Zcloud.login(token);
        log("\ttoken=<hidden>");
        log("\treturnCode="+returnCode);

        return notifyLoginResult(
                LoginType.AUTH_TOKEN,
                bundle.getString(LoginStatusKey.acceptorKey),
                returnCode,
                "");
    }

    private static void log(String msg) {
        Logger.logInfo("LoginHandler: " + msg);
    }

    /**
     * Uses empty credentials. The tenant from the bundle was already applied by initZcloudNative.
     */
    private boolean processTenantDeviceIdLogin(Bundle bundle) {
        log("processLoginWithTenantId()");

        String returnCode = Zcloud.login("", "");
        log("\treturnCode=" + returnCode);

        return this.notifyLoginResult(
                LoginType.TENANT_DEVICE_ID,
                bundle.getString(LoginStatusKey.acceptorKey),
                returnCode,
                "");
    }

    private boolean processActivationTokenLogin(Bundle bundle) {
        log("processLoginWithActivationToken()");

        String activationId = bundle.getString(LoginStatusKey.activationIdKey);
        log("\tUsing the [activationId]: " + activationId);
        String returnCode = Zcloud.loginWithActivationId(activationId);

        return notifyLoginResult(
                LoginType.ACTIVATION_TOKEN,
                bundle.getString(LoginStatusKey.acceptorKey),
                returnCode,
                "PRE-SET");
    }

    /**
     * Username and password take priority over activationId. If both are empty, no native call is
     * made and the null code produces onLoginNoToken.
     */
    private boolean processConfigFileLogin(Bundle bundle) {
        log("processLoginWithConfigFile()");

        String username = bundle.getString(LoginStatusKey.usernameKey);
        String password = bundle.getString(LoginStatusKey.passwordKey);
        String activationId = bundle.getString(LoginStatusKey.activationIdKey);

        String returnCode = null;

        if(!TextUtils.isEmpty(username)){
            username = cleanUserName(username);
            log("\tUsing the [user/pass] from the ConfigFile: "+ username);
            returnCode = Zcloud.login(username, password);
        }else if(!TextUtils.isEmpty(activationId)){
            log("\tUsing the [activationId] from the ConfigFile: "+ activationId);
            returnCode = Zcloud.loginWithActivationId(activationId);
        }

        return notifyLoginResult(
                LoginType.CONFIG,
                bundle.getString(LoginStatusKey.acceptorKey),
                returnCode,
                "PRE-SET");
    }

    /**
     * Uses empty credentials. For this type a "-3" result is reported as rejected, not denied.
     */
    private boolean processDeviceHashLogin(Bundle bundle) {
        log("processLoginWithDeviceHash()");

        String returnCode = Zcloud.login("", "");
        log("\treturnCode="+returnCode);
        return notifyLoginResult(
                LoginType.AUTO_HASH,
                bundle.getString(LoginStatusKey.acceptorKey),
                returnCode,
                "AUTO");
    }

    /**
     * Only the init flag is reset. loggedIn and the retry state are kept.
     */
    private void processTerminate() {
        log("processTerminate()");
        Zcloud.terminate();
        init = false;
    }

    /**
     * Sets the type to AUTO_HASH with no bundle, so retryLogin does nothing until the next login.
     * The counters return to zero, as in reset.
     */
    private void processLogout() {
        log("processLogout()");
        Zcloud.logout();
        loggedIn = false;
        loginType = LoginType.AUTO_HASH;
        loginBundle = null;
        activeAcceptor = "";
        loginAttempts = 0;
        loginStartTime = 0;

        for (LoginListener listener : listeners) {
            listener.onLogout(context);
        }
    }

    /**
     * Callbacks run on the worker thread, except onLoginError from loginWithLicenseJwt, which runs
     * on the caller's thread.
     */
    public interface LoginListener {
        void onLoginNoToken(Context context, LoginType loginType);
        void onLoginError(Context context, Exception e);
        void onLoginBlocked(Context context, LoginType loginType);
        void onLoginDenied(Context context, LoginType loginType );
        void onLoginStarted(Context context, LoginType loginType, String acceptor);
        void onLoginRejected(Context context, LoginType loginType);
        void onLoginSuccess(
                Context c,
                LoginType lt,
                String accept, String token, String user);
        void onLogout(Context context);
    }
}
