/*
 * Tracks sign-in with an Intune-managed account through ADAL and holds the resulting token and its
 * decoded claims. The constructor calls loadAdal, which enables the feature only when the broker
 * is supported and an active device admin package starts with the Intune prefix. In that case
 * loadAdal builds the ADAL context and starts TokenAccountsLoader, which fetches broker users in
 * the background and sets the state to IDLE. requestToken moves the state from IDLE to REQUESTING
 * and launches InTuneTokenActivity, whose callbacks end in onTokenResult or restoreStoredToken
 * with COMPLETE or ERROR. Each setState call posts the state as a sticky bus event, and the raw
 * token is mirrored in the intune_token preference.
 */
package com.prinevia.zips.intune;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;

import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.AuthenticationSettings;
import com.microsoft.aad.adal.IDispatcher;
import com.microsoft.aad.adal.PromptBehavior;
import com.microsoft.aad.adal.Telemetry;
import com.microsoft.aad.adal.UserInfo;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.ZipsPreferences;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.ui.util.FeatureFlags;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class InTuneManager {

  private Context context;

  /**
   * Normally changed through setState so the change is posted; reset writes it directly and posts
   * no event.
   */
  private InTuneStateEvent.State state;

  /**
   * Null until TokenAccountsLoader finishes. requestToken waits while it is null, and
   * InTuneTokenActivity relies on it being set.
   */
  ArrayList<UserInfo> accounts = null;

  AuthenticationContext authContext;

  private boolean intuneEnabled = false;

  private String token = "";

  private String deviceId = "";

  private String displayName = "";

  private String errorMessage = "";

  /**
   * Milliseconds, converted in setToken from the token's exp claim; 0 when there is no token.
   */
  private long tokenExpiration = 0;

  public InTuneManager(Context context) {
    this.context = context;

    log("InTuneManager()");

    loadAdal();

    // loadAdal must run first because it decides intuneEnabled; on devices where Intune is not
    // enabled, any stored token is blanked.
    this.state = intuneEnabled ? InTuneStateEvent.State.IDLE : InTuneStateEvent.State.NOT_SUPPORTED;

    if (!intuneEnabled) {
      ZipsPreferences.setString("intune_token", "");
    }
  }

  /**
   * Builds the msauth redirect URI the broker uses to return to this app, from the package name
   * and a signature hash that differs between debug and release builds.
   */
  private String buildRedirectUri(Context context) {
    String redirectUri;

    if (FeatureFlags.isDebugBuild()) {

      // Signature hash of the debug signing certificate
      redirectUri =
          "msauth://" + context.getPackageName() + "/" + "rSiyvLN%2BVvyUhNjiZ77jDjyBghw%3D";

    } else {

      redirectUri =
          "msauth://" + context.getPackageName() + "/" + context.getString(R.string.intune_signature);
    }

    return redirectUri;
  }

  void setState(InTuneStateEvent.State state) {

    this.state = state;

    ZipsBus.postSticky(InTuneStateEvent.of(state));
  }

  static void log(String msg, Object... items) {
    Logger.logInfo("InTuneManager: " + msg, items);
  }

  /**
   * Returns the JWT payload, which is the second dot-separated part, decoded from URL-safe Base64
   * as UTF-8 text. For example, "h.p.s" yields the decoded "p", while a token with no dot yields
   * "", which makes the JSON parse in setToken fail.
   */
  private String decodeTokenBody(String encodedToken) throws Exception {

    log("decodeTokenBody()");

    String decodedJWT = "";

    try {

      String[] split = encodedToken.split("\\.");

      if (split.length >= 2) {

        byte[] decodedBytes = Base64.decode(split[1], Base64.URL_SAFE);

        decodedJWT = new String(decodedBytes, "UTF-8");
      } else {
        log("\tInvalid token body.");
      }
    } catch (UnsupportedEncodingException e) {
      log("\tException: " + e);
    }

    log("\tBody=" + decodedJWT);

    return decodedJWT;
  }

  /**
   * Acts only when a token was stored, and then also drops the zCloud auth token through
   * ZDetection2.
   */
  private void clearTokens() {
    log("clearTokens()");

    // If we had a token clear it.
    if (!TextUtils.isEmpty(ZipsPreferences.getString("intune_token"))) {

      log("\tWe had a TOKEN, clearing it out and the zCloud token.");

      ZipsPreferences.setString("intune_token", "");

      ZDetection2.clearAuthToken(context);
    }
  }

  private void loadAdal() {

    boolean autoBroker = true;

    log("loadAdal()");

    // See if we support intune.
    if (!FeatureFlags.supportsInTuneBroker(context)) {

      log("\tInTune is not supported on this device.");

      this.intuneEnabled = false;
      return;
    }

    AuthenticationSettings.INSTANCE.setUseBroker(true);

    try {
      // A key is derived only if ADAL has none yet, using 100 iterations and a 256-bit length, and
      // is set as an AES key. A failure is only logged, and setup continues.
      if (AuthenticationSettings.INSTANCE.getSecretKeyData() == null) {
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBCQohuQJA076Ddo992UnhNDE-GGL-SY");
        SecretKey tmp = keyFactory.generateSecret(new PBEKeySpec("PLACEHOLDER_PASSWORD".toCharArray(), "PLACEHOLDER_SALT".getBytes("UTF-8"), 100, 256));
        SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");
        AuthenticationSettings.INSTANCE.setSecretKey(secret.getEncoded());
      }
    } catch (NoSuchAlgorithmException | InvalidKeySpecException | UnsupportedEncodingException e) {
      log("\tFailed to generate secret key:" + e.getMessage());
    }

    ApplicationInfo info = context.getApplicationInfo();

    log("\tApp info:" + info.uid + " package:" + info.packageName);

    DevicePolicyManager devicePolicyManager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

    List<ComponentName> admins = devicePolicyManager.getActiveAdmins();

    // Reset before the scan, so only a matching active admin found in this pass enables Intune.
    this.intuneEnabled = false;

    if (admins != null) {

      for (ComponentName admin : admins) {

        String packageName = admin.getPackageName();

        log("Device Admin: " + packageName);

        if (packageName != null) {

          packageName = packageName.toLowerCase();
        }

        // Check for an Intune device admin.
        if (packageName != null && packageName.startsWith("com.microsoft.windowsintune")) {
          this.intuneEnabled = true;
        }
      }
    }

    if (this.intuneEnabled) {

      this.authContext = new AuthenticationContext(context, "https://login.microsoftonline.com/common/", autoBroker);

      IDispatcher cb = new TelemetryLogger();

      Telemetry.getInstance().registerDispatcher(cb, autoBroker);

      // Account loading runs on another thread, so accounts stays null and requestToken does
      // nothing until the loader finishes.
      new TokenAccountsLoader(this, admins).start();

      log("\tADAL is enabled. Querying Brokered Users in background. ");

    } else {

      log("\tADAL is not enabled. Clearing any existing tokens..");
      // Intune not found, clear any stored token.
      clearTokens();
    }
  }

  public String getToken() {
    return token;
  }

  /**
   * Valid only when Intune is enabled, since authContext is created only then; ADAL needs this
   * result to finish an interactive request.
   */
  public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    authContext.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Interactive sign-in; PromptBehavior.Auto prompts only when needed, and the result arrives on
   * the given callback.
   */
  void acquireToken(AppCompatActivity activity, AuthenticationCallback<AuthenticationResult> callback) {
    log("callAcquireToken()");

    authContext.acquireToken(
        activity,
        //use the resource ID for InTune
        "YOUR_INTUNE_RESOURCE_ID",
        "YOUR_CLIENT_ID",
        buildRedirectUri(activity),
        "",
        PromptBehavior.Auto,
        null,
        callback);
  }

  /**
   * COMPLETE only when the returned access token parses into the expected claims; otherwise ERROR
   * with a fixed message.
   */
  void onTokenResult(AuthenticationResult authenticationResult) {

    InTuneStateEvent.State newState;

    if (setToken(authenticationResult.getAccessToken())) {

      newState = InTuneStateEvent.State.COMPLETE;

    } else {
      errorMessage = "JWT is invalid.";

      newState = InTuneStateEvent.State.ERROR;
    }

    setState(newState);
  }

  /**
   * Runs without UI; on error, SilentTokenCallback falls back to acquireToken.
   */
  void acquireSilentToken(UserInfo user, AuthenticationCallback<AuthenticationResult> callback) {

    log("callSilentTokenToken(): " + user);

    // Make a silent login call to get the token
    authContext.acquireTokenSilentAsync(
        "YOUR_INTUNE_RESOURCE_ID",
        "YOUR_CLIENT_ID",
        user.getUserId(),
        callback);
  }

  /**
   * Used when a fresh token could not be obtained. A stored token counts only while the device is
   * activated and the token still parses, which also reloads its claims; otherwise the given
   * message becomes the error message.
   */
  public void restoreStoredToken(String errorMessage) {

    String storedToken = ZipsPreferences.getString("intune_token");

    InTuneStateEvent.State newState;

    if (ZDetection2.isActivated(ZipsApp.getInstance().getApplicationContext())
        && !TextUtils.isEmpty(storedToken)
        && setToken(storedToken)) {

      setToken(storedToken);
      newState = InTuneStateEvent.State.COMPLETE;
    } else {
      this.errorMessage = errorMessage;
      newState = InTuneStateEvent.State.ERROR;
    }

    setState(newState);
  }

  public String getDeviceId() {
    return deviceId;
  }

  /**
   * Persists the token only when it differs from the one held, then decodes its claims. It returns
   * true only if deviceid, unique_name and exp all parse; on a parse failure the token stays
   * stored, and an empty token clears the claims.
   */
  public boolean setToken(String encodedToken) {

    log("setToken()");

    if (!TextUtils.equals(this.token, encodedToken)) {

      ZipsPreferences.setString("intune_token", encodedToken);
    }

    this.token = encodedToken;

    if (!TextUtils.isEmpty(this.token)) {

      try {

        JSONObject jsonObj = new JSONObject(decodeTokenBody(token));

        this.deviceId = jsonObj.getString("deviceid");

        this.displayName = jsonObj.getString("unique_name");
        this.tokenExpiration = jsonObj.getLong("exp");
        // exp is in seconds; multiplying gives milliseconds, so 1500 becomes 1500000, comparable
        // with System.currentTimeMillis.
        this.tokenExpiration *= 1000;

        log("\tdeviceID: " + deviceId);
        log("\tdisplayName: " + displayName);
        log("\texpirationDate: " + tokenExpiration);
        log("\tcurrentDate: " + System.currentTimeMillis());

        return true;
      } catch (Exception e) {
        log("\tException: " + e);

        // There was an issue parsing — let's return false.
        return false;
      }
    }
    log("\tEncoded token is empty.");

    this.displayName = "";
    this.deviceId = "";
    this.tokenExpiration = 0;

    return false;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public InTuneStateEvent.State getState() {
    return state;
  }

  protected List<UserInfo> getAccounts() {
    return accounts;
  }

  public boolean isIntuneEnabled() {
    return this.intuneEnabled;
  }

  /** Kick off a 'Sign in' for InTune */
  public void requestToken() {

    //let's make sure we are in IDLE state
    if (state == InTuneStateEvent.State.IDLE) {

      // Accounts are loaded on a background thread; wait until they are.
      if (accounts == null) {

        log("\tWaiting to user info to populate -- from background thread.");

      } else {

        // Switching to REQUESTING first makes repeated calls do nothing until the state returns to
        // IDLE.
        setState(InTuneStateEvent.State.REQUESTING);

        Intent tokenActivity = new Intent(context, InTuneTokenActivity.class);
        // NEW_TASK is required because the stored context may not be an activity.
        tokenActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(tokenActivity);
      }
    }
  }

  /** Reset back into IDLE state. */
  public void reset() {
    // Clears the token and claims in memory and in preferences without posting an event;
    // NOT_SUPPORTED is kept so an unsupported device never looks ready.
    log("reset()");

    // Don't reset the state of NOT_SUPPORTED.
    if (state != InTuneStateEvent.State.NOT_SUPPORTED) {
      this.state = InTuneStateEvent.State.IDLE;
    }

    ZipsPreferences.setString("intune_token", "");
    this.displayName = "";
    this.deviceId = "";
    this.tokenExpiration = 0;
    this.token = "";
  }

  /**
   * Logs each ADAL telemetry entry as its own key:value line.
   */
  private class TelemetryLogger implements IDispatcher {

    @Override
    public void dispatchEvent(Map<String, String> events) {
      for (Map.Entry<String, String> event : events.entrySet()) {
        log("ZipsTelemetry: " + event.getKey() + ":" + event.getValue());
      }
    }
  }
}
