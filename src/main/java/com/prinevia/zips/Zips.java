/*
 * Exposes native detection, scan and counter functions, plus two Java checks that answer whitelist
 * questions as ints. Its static block loads Zcloud first, so the zcloud library is in memory
 * before any native method here is called.
 */
package com.prinevia.zips;

import com.prinevia.logging.Logger;
import com.prinevia.alerts.SignatureWhitelist;

public class Zips {

  static {
    Zcloud.no_op_load();
  }

  public static int validateUser(int uid){
    boolean isSafe = SignatureWhitelist.isUidWhitelisted(uid);
    Logger.logInfo("validatingUser", "uid", uid, "isSafe", isSafe);
    // Returns 1 when SignatureWhitelist accepts the uid and 0 otherwise; for example, a
    // whitelisted uid yields 1 after the result is logged.
    return (isSafe ? 1 : 0);
  }

  public static int validateProcess(String process){
    boolean isSafe = SignatureWhitelist.isPackageWhitelisted(process);
    Logger.logInfo("validatingProcess", "process", process, "isSafe", isSafe);
    // This uses the same 1 or 0 convention as validateUser, keyed on the process name instead of a
    // uid.
    return (isSafe ? 1 : 0);
  }

  public native static void setEntitlements(String psn);

  public native static void checkDeviceIntegrity(boolean evademode);
  public native static int isRootedOrJailbroken();

  public native static boolean runPhishingScan(String url);

  public native static void startDetection();
  public native static void stopDetection();
  public native static int isDetectionRunning();

  public native static int isFileOnBlacklist(String path);
  public native static int isFileOnWhitelist(String path);

  public native static boolean isNetworkWhitelisted(String hostCipher,String ip, int port);
  public native static int isSignatureOnWhitelist(byte[] signature, boolean checkVersion);

  public native static long getDeviceCounter(int detection);
  public native static long getNetworkCounter(int detection);
  public native static long getAppsCounter(int detection);

  public native static int getPrivacyScoreApk(String path);
  public native static byte[] scanApk(String path);
  public native static String[] runQuickScan(String[] excluded_app_paths, String[] safe_file_paths);

  public native static void zantiScanStarted();
  public native static void zantiScanStopped();

  public native static void addScannedAppCount(int count);

}
