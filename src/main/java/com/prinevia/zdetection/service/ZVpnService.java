/*
 * Runs an Android VPN that routes all IPv4 and IPv6 traffic into a tun interface, whose descriptor
 * is handed to native code over JNI together with JSON config commands. Java adds phishing and
 * sinkhole support around it. Static helpers bind to an already running service with flags 0 and
 * run a VpnServiceAction on it. Callback methods drop repeated hosts or URLs and post user-visible
 * work to a Handler created in onCreate. Fetches, phishing checks and sinkhole reloads run on a
 * four-thread pool. Lifecycle state that other threads read (IsRunning and the sinkhole flags) is
 * static and volatile, and onDestroy sends a shutdown command to native code before closing the
 * interface and the pool.
 */
package com.prinevia.zdetection.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.prinevia.JsonException;
import com.prinevia.JsonObject;
import com.prinevia.zips.R;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.logging.PermissionChecker2;
import com.prinevia.logging.StatsStore;
import com.prinevia.logging.VpnSettings;
import com.prinevia.siteinsight.PhishingApi;
import com.prinevia.zdetection.api.v1.ZThreatReporter;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZVpnService extends VpnService {

  static Timer permissionCheckTimer;
  //Mock permission name, not a real Android permission.
  public static final String VPN_ANDROID_PERMISSION = "prinevia.mock.permission.localvpn";
  private static final String TAG = "ZVpnService";
  private static final String VPN_ADDRESS = "10.0.0.2";
  private static final String IPv6_ROUTE = "::";
  private static final String IPv4_ROUTE = "0.0.0.0";
  private static final long GET_OP_DELAY = 5000L; // 5 sec

  static void info(String format, Object... msgParams){
    Logger.logInfo(TAG+": " +format, msgParams);
  }

  /**
   * Registered for locale-change broadcasts in onCreate and unregistered in onDestroy.
   */
  private BroadcastReceiver mLangReceiver = new SinkholeSettingsReceiver(this);

  /**
   * Returned from every onBind call, so clients in the same process can reach this instance
   * through getService.
   */
  private final IBinder mBinder = new LocalBinder();
  private ParcelFileDescriptor vpnInterface = null;

  public class LocalBinder extends Binder {

    public ZVpnService getService() {
      // Return this instance of LocalService so clients can call public methods
      return ZVpnService.this;
    }

    /**
     * VpnService reports revocation as a transaction with code LAST_CALL_TRANSACTION. Because
     * onBind returns this binder instead of the superclass one, it has to route that code to
     * onRevoke itself.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code == IBinder.LAST_CALL_TRANSACTION) {
        onRevoke();
        return true;
      }

      return super.onTransact(code, data, reply, flags);
    }
  }

  /**
   * Work to run against the live service once a bind succeeds; see runOnVpnService.
   */
  public interface VpnServiceAction {
    void run(ZVpnService vpnService);
  }

  /**
   * Opened by VpnThread and reloadPhishingDBs, and closed by reloadPhishingDBs, stopVpn and
   * onDestroy.
   */
  PhishingApi phishingApi = new PhishingApi();
  /**
   * Created in onCreate and shut down in onDestroy; reloadSinkholeSettings checks it for null,
   * while the other submitters do not.
   */
  private ExecutorService fixedThreadPool;
  /**
   * Static and volatile so any thread can read the sinkhole state without binding;
   * enableNetworkSinkhole sets these fields and disableNetworkSinkhole clears them.
   */
  public static volatile String sinkholeOriginalThreatUUID = null;
  public static volatile boolean IsRunning = false;
  public static volatile boolean WasStartedBySinkhole = false;

  private Handler handler;
  /**
   * Shared by notifyPhishing and notifyBlacklisted, so a string passed to either is acted on at
   * most once per service instance. Neither set is ever cleared.
   */
  private Set<String> alreadyNotified = new HashSet<>();
  private Set<String> alreadyReported = new HashSet<>();

  /**
   * Read by VpnThread when it builds the config commands, so it decides whether the first config
   * sent to native code includes the sinkhole.
   */
  boolean isNetworkSinkholeEnabled = false;
  /**
   * Starts at 0, so the first getOP call always passes the delay check.
   */
  private long lastGetOPDate = 0L;

  /**
   * Starts from the config flag, defaulting to false. Only when user control is on does the stored
   * override apply: "on" forces true, "off" forces false, and any other value keeps the config
   * result. onRevoke writes "off", so after a revoke this returns false whenever user control is
   * on.
   */
  public static boolean isPhishingVpnEnabled() {

    boolean ret = StatsStore.getBooleanStat("STAT_PHISHING_LOCAL_VPN", false);

    //Do we have custom user settings?
    if (StatsStore.getBooleanStat("STAT_PHISHING_LOCAL_VPN_USER_CONTROL", false)) {
      //This is the override set by the user. We should use it in favor of the settings from the config.json
      String localUserValue =
        StatsStore.getStringStat(
          "STAT_PHISHING_LOCAL_USER_VPN_OVERRIDE");
      if (localUserValue.equals("on")) {
        ret = true;
      } else if (localUserValue.equals("off")) {
        ret = false;
      }
    }
    return ret;
  }

  /**
   * Requests the mock local VPN permission; the result handler gets the action and the intent.
   */
  public static void enableLocalVpnAndAskPermission(final Context context, final VpnServiceAction serviceAction, final Intent vpnIntent) {
    info("enableLocalVpnAndAskPermission");

    // The checker gets a list holding only the mock permission.
    List<String> permission = new ArrayList<>();
    permission.add(VPN_ANDROID_PERMISSION);
    PermissionChecker2 checker2 =
      new PermissionChecker2(context, false);
    checker2.checkPermissions(new PermissionResultHandler(context, serviceAction, vpnIntent), permission);

  }

  public static void reloadPhishingDBsIfRunning(Context context) {
    // We only want to reload the databases if the vpn is actually running.
    if (ZVpnService.IsRunning) {
      runOnVpnService(context, new PhishingDbReloadAction());
    }
  }

  /**
   * Flags 0 means the bind never creates the service, so the action can only run once a service
   * instance is running.
   */
  public static void runOnVpnService(Context context, VpnServiceAction serviceAction) {
    VpnServiceConnection serviceConnection = new VpnServiceConnection(serviceAction, context);
    try {
      boolean bindResult = context.bindService(new Intent(context, ZVpnService.class), serviceConnection, 0);
      if (!bindResult) {
        //We failed, but we need to unbind as we still got the connection
        context.unbindService(serviceConnection);
      }
    } catch (Exception e) {
      // A bind or unbind exception is logged and the action is not run.
      Logger.logError("Error binding/unbinding vpn service", e);
    }
  }

  /**
   * Unlike the helpers around it, this binds without checking IsRunning.
   */
  public static void whitelistUrl(Context context, String url) {
    runOnVpnService(context, new WhitelistAction(url));
  }

  public static void stopVpnIfRunning(Context context) {
    // We only want to stop the vpn if it is actually running.
    if (ZVpnService.IsRunning) {
      runOnVpnService(context, new StopVpnAction());
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    Logger.logInfo("ZVpnService onBind(): "+intent);
    return mBinder;
  }

  public void reportPhishing(final String sessionKey, final String url, boolean isVisited) {
    Logger.logInfo(TAG+" reportPhishing(): " + url + " visited:"+isVisited);

    String key = url+"#"+isVisited;
    if (alreadyReported.contains(key)) {
      return;
    }

    alreadyReported.add(key);

    if (isVisited) {
      new ZThreatReporter().maliciousUrlOpened(url);
    } else {
      new ZThreatReporter().maliciousUrlVisited(url);
    }
  }

  /**
   * Throttles fetches to at most one every GET_OP_DELAY ms. For example, with the last fetch at
   * 10000 a call at 13000 gives delta 3000 and returns, while a call at 15000 gives delta 5000,
   * updates the timestamp and submits the fetch.
   */
  public void getOP() {
    long now = System.currentTimeMillis();
    long delta = now - lastGetOPDate;
    if (delta < GET_OP_DELAY) {
      Logger.logInfo("getOP Called too soon");
      return;
    }

    lastGetOPDate = now;

    fixedThreadPool.submit(new OpenPhishFetcher(this));
  }

  /**
   * Returns at once; the check runs on the pool.
   */
  public void runPhishingCheck(final String sessionKey, final String url) {
    Logger.logInfo(TAG+" zphish check on " + url + " with key " + sessionKey);
    fixedThreadPool.submit(new PhishingCheckTask(this, url, sessionKey));
  }

  /**
   * Sends a PHISHING_CHECK_RESULT command to native code as a JSON string. JSON and JNI failures
   * are only logged, and the result is not resent.
   */
  final void notifyPhishingCheckComplete(final String sessionKey, final String baseUrl, boolean isPhishing) {
    Logger.logInfo(TAG+" remote zphish check on " + baseUrl + " with key " + sessionKey + " complete. Result: " + isPhishing);
    try {
      //Send the result back to native
      JsonObject jsonCommand = new JsonObject();
      jsonCommand.putValue("Type", VpnSettings.VpnCommand.PHISHING_CHECK_RESULT.getCode());
      jsonCommand.put("SessionKey", sessionKey);
      jsonCommand.put("Url", baseUrl);
      jsonCommand.put("IsPhishing", isPhishing);

      //Invoke the JNI call
      String result = runApiCommandbyJNI(jsonCommand.toString());

      Logger.logInfo(TAG+" jni result: " + result);
    } catch (Exception e) {
      Logger.logErrorException(TAG+" remote zphish error", e);
    }
  }

  /**
   * Drops a base URL already seen here or in notifyBlacklisted, then runs ServiceCommandTask on
   * the handler thread.
   */
  public void notifyPhishing(String sessionId, final String baseUrl, boolean postBack) {
    Logger.logInfo(TAG+" notifyPhishing(): " + baseUrl + " allowContinue:"+postBack);
    if (alreadyNotified.contains(baseUrl)) {
      return;
    }
    alreadyNotified.add(baseUrl);

    handler.post(new ServiceCommandTask(this, baseUrl));
  }


  /**
   * Adds the host to the persisted "zvpn_whitelist" set and then reloads the sinkhole settings.
   */
  public void notifyWhitelisted(String urlCaused) {
    Logger.logInfo(TAG+" notifyWhitelisted(): " + urlCaused);

    SharedPreferences prefs = getSharedPreferences("zvpn_whitelist", Context.MODE_PRIVATE);
    Set<String> oldSet = prefs.getStringSet("whitelist", new HashSet<String>());
    // The set returned by getStringSet must not be modified, so a copy is edited and written back.
    Set<String> newSet = new HashSet<>(oldSet);

    String host = urlCaused;
    if (host.startsWith("http")) {
      host = URI.create(urlCaused).getHost();
    }

    newSet.add(host);
    prefs
      .edit()
      .putStringSet("whitelist", newSet)
      .apply();

    // The posted SinkholeReloader calls reloadSinkholeSettings, which moves the work to the pool.
    handler.post(new SinkholeReloader(this));
  }

  @Override
  public void onCreate() {
    super.onCreate();

    Logger.logInfo(TAG+" onCreate()");

    fixedThreadPool = Executors.newFixedThreadPool(4);

    IsRunning = true;

    // Bound to the looper of the thread running onCreate, which is where posted toasts and tasks
    // run.
    handler = new Handler();

    // Create the builder with the service context
    Builder builder = new Builder();
    // A single /32 address, plus routes of prefix length 0 for both families, so all device
    // traffic enters the interface.
    builder.addAddress(VPN_ADDRESS,32);
    builder.addRoute(IPv4_ROUTE, 0);
    builder.addRoute(IPv6_ROUTE, 0);

    try {
      this.vpnInterface = builder
        .setSession("VPN Service")
        .setConfigureIntent(null)
        .establish();
    } catch (Exception e) {
      Logger.logInfo(TAG+" Error getting vpnInterface.");
      Logger.logErrorException("Error getting vpnInterface", e);
    }
    // A null interface, whether from establish or from an exception, stops the service; the
    // receiver is still registered below, and onDestroy removes it.
    if (this.vpnInterface == null) {
      Logger.logInfo(TAG+" vpnInterface not able to be created, stopping..");
      stopSelf();
    } else {

      // Start a new session by creating a new thread.
      Thread vpnThread = new VpnThread(vpnInterface.getFd());
      vpnThread.start();
      Logger.logInfo(TAG+" Starting..");
    }

    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
    registerReceiver(mLangReceiver, intentFilter);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    info("Sending zvpn shutdown json command");
    //Regardless of how you "stopped" the thread ensure it is sent the shutdown command
    try {
      // Native code is told to shut down before the descriptor it was handed is closed below.
      String shutDownCommand = VpnSettings.createShutdownCommand().toString();
      String result = runApiCommandbyJNI(shutDownCommand);
      Logger.logInfo(TAG, "jni result", result);
    } catch (JsonException e) {
      Logger.logErrorException("Error sending shutdown", e);
    }

    Logger.logInfo(TAG+" onDestroy");

    IsRunning = false;

    if (vpnInterface != null) {
      try {
        vpnInterface.close();
      } catch (IOException e) {
        Logger.logErrorException(TAG+" Error closing vpnInterface", e);
      }
    }

    // Queued tasks still finish, but any later submit is rejected.
    fixedThreadPool.shutdown();

    phishingApi.closeResources();

    // unregisterReceiver throws for a receiver that is not registered; that error is ignored.
    try {
      unregisterReceiver(mLangReceiver);
    } catch (Exception e) {
    }
  }

  @Override
  public void onRevoke() {
    super.onRevoke();

    Logger.logInfo(TAG+" onRevoke");

    //Remember the local VPN as switched off
    StatsStore.setStringStat("STAT_PHISHING_LOCAL_USER_VPN_OVERRIDE", "off");
    //And stop
    stopVpn();
  }

  /**
   * Copies an asset to a file path, replacing each placeholder with its localized string. IO
   * errors are logged and leave no exception for the caller.
   */
  final void generatePhishingHtml(String from, String to) {
    try (
      InputStream inputStream = getAssets().open(from)
    ) {
      //Read and replace in string
      try (
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(to));
        ByteArrayOutputStream bout = new ByteArrayOutputStream()
      ) {

        // Reads the whole asset into memory in chunks of 1024 bytes before any replacement, so a
        // placeholder is never split across a chunk boundary.
        byte[] buf = new byte[1024];

        int len;
        while ((len = inputStream.read(buf, 0, buf.length)) != -1) {
          bout.write(buf, 0, len);
        }

        // Decoding and encoding use the platform default charset, which is UTF-8 on Android.
        String data = new String(bout.toByteArray());

        data = data.replace("#title#", getString(R.string.phishingHtmlTitle));
        data = data.replace("#body#", getString(R.string.phishingHtmlBody));
        data = data.replace("#button.back#", getString(R.string.phishingHtmlButtonBack));
        data = data.replace("#button.continue#", getString(R.string.phishingHtmlButtonContinue));
        data = data.replace("#checkbox#", getString(R.string.phishingHtmlCheckbox));
        data = data.replace("#img.shield#", getString(R.string.phishingHtmlImgShield));

        bos.write(data.getBytes());

      }
    } catch (IOException e) {
      Logger.logErrorException("generatePhishingHtml", e);
    }
  }

  /**
   * Clears IsRunning first so the static helpers stop binding. Any failure while closing is
   * logged, and stopSelf runs in every case.
   */
  public void stopVpn() {
    Logger.logInfo(TAG+" Stopping..");
    try {
      IsRunning = false;
      vpnInterface.close();

      phishingApi.closeResources();

    } catch (Exception e) {
      Logger.logErrorException(TAG+" Error stopping zVPN", e);
    }
    stopSelf();
  }

  /**
   * Close comes before open so the same PhishingApi instance reloads from the files directory.
   */
  public void reloadPhishingDBs() {
    info("Reloading phishing dbs...");
    phishingApi.closeResources();
    phishingApi.openResources(getFilesDir().getAbsolutePath());
  }

  final void getPT(Set<String> offendingUrls) {
    fixedThreadPool.submit(new PhishTankFetcher(this, offendingUrls));
  }

  public native String runApiCommandbyJNI(String apiCommand);
  public native void sendFDbyJNI(int fd, String filesDir, String commands);

  /**
   * Performs the blocking setup for a new session off the thread that ran onCreate.
   */
  private class VpnThread extends Thread {
    private final int fd;

    private VpnThread(int fd) {
      this.fd = fd;
    }

    @Override
    public void run() {
      try {
        // Order matters: the intercept page and phishing databases are prepared before native code
        // receives the descriptor. A JsonException from building the config means the descriptor
        // is never sent.
        generatePhishingHtml("zwall/phishing_intercept.html", new File(getFilesDir(),
          "phishing_intercept.html").getAbsolutePath());
        phishingApi.openResources(getFilesDir().getAbsolutePath());
        getOP();
        //Pass the file descriptor to the native code
        sendFDbyJNI(fd, getFilesDir().getAbsolutePath(), new VpnSettings(ZDetection2.getAppContext()).buildConfigCommands(isNetworkSinkholeEnabled).toString());

      } catch (JsonException e) {
        Logger.logErrorException("ZVpnService Error creating json commands", e);
      }
    }
  }

  /**
   * The reload runs on the pool; it is skipped if called before onCreate has created the pool.
   */
  public void reloadSinkholeSettings() {
    SinkholeReloader2 reloader = new SinkholeReloader2(this);
    if(fixedThreadPool != null){
      fixedThreadPool.submit(reloader);
    }

  }

  /**
   * If WasStartedBySinkhole is set, the whole VPN stops; otherwise the VPN keeps running and only
   * reloads its settings without the sinkhole.
   */
  public void disableNetworkSinkhole() {
    sinkholeOriginalThreatUUID = null;
    isNetworkSinkholeEnabled = false;
    if (WasStartedBySinkhole) {
      stopVpn();
    } else {
      reloadSinkholeSettings();
    }
  }

  public void enableNetworkSinkhole(String originalZThreatUuid) {
    sinkholeOriginalThreatUUID = originalZThreatUuid;
    isNetworkSinkholeEnabled = true;
    reloadSinkholeSettings();
  }

  /**
   * Drops a host already seen here or in notifyPhishing, then shows SinkholeToast on the handler
   * thread.
   */
  public void notifyBlacklisted(String blockedHost) {
    Logger.logInfo(TAG+" notifyBlacklisted(): " + blockedHost);
    if (alreadyNotified.contains(blockedHost)) {
      return;
    }

    alreadyNotified.add(blockedHost);
    handler.post(new SinkholeToast(this, blockedHost));
  }

  /**
   * Step 0 counts into STAT_PHISHING_STATS_URLS; any other value gets its own counter, for example
   * 3 gives STAT_PHISHING_STATS_STEP_3.
   */
  public void increasePhishingStat(int step) {

    String statName = "STAT_PHISHING_STATS_URLS";
    if (step != 0) {
      statName = "STAT_PHISHING_STATS_STEP_"+step;
    }

    StatsStore.incLongStat(statName, 1L);
  }

  public void deviceLog(String message) {
    ZDetection2.logMessage(ZLogLevel.DEBUG, message);
  }
}
