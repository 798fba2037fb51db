/*
 * Sets up site insight at start and answers questions about installed browsers. start enables or
 * disables the SIUrlCheckActivity URL handler according to the feature flag. It then reloads,
 * starts or stops the local phishing VPN, depending on whether protection is enabled and the
 * service is already running. The browser helpers query the package manager with view intents for
 * a fixed test address. getHttpBrowserPackages disables the app's own handler during its query,
 * and isZipsDefaultBrowser compares the resolved default browser with this app's package.
 */
package com.prinevia.zips.insight;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.prinevia.logging.Logger;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.ui.util.ActivityOrientation;
import com.prinevia.zips.ui.util.FeatureFlags;

import java.util.ArrayList;
import java.util.List;

public class SiteInsightManager {

  /**
   * Used by the browser helpers for package manager lookups and passed by start to
   * initializeSiteInsight.
   */
  private Context context;

  public SiteInsightManager(Context context) {
    this.context = context;
  }

  private void initializeSiteInsight(Context context) {

    log("initialize()");

    if (FeatureFlags.supportsSiteInsight(context)) {

      log("\tEnabled.");

      ActivityOrientation.setActivityEnabled(SIUrlCheckActivity.class, false);
      ActivityOrientation.setActivityEnabled(SIUrlCheckActivity.class, true);
      ActivityOrientation.setActivityEnabled(SIUrlCheckActivity.class, false);
      ActivityOrientation.setActivityEnabled(SIUrlCheckActivity.class, true);

    } else {

      log("\tDisabled.");

      ActivityOrientation.setActivityEnabled(SIUrlCheckActivity.class, false);
    }

    log("Check phishing VPN");

    // Protection needs both the site insight resource flag and the VPN service's phishing flag; if
    // either is off, any running VPN is stopped.
    if (isPhishingProtectionEnabled(context)) {
      if (ZVpnService.IsRunning) {
        // reload the rules if VPN service is running.
        ZVpnService.runOnVpnService(
            context,
            (ZVpnService service) -> {
              service.reloadSinkholeSettings();
            });
      } else {
        // With no running service the VPN is started, and the app's justification intent is passed
        // for the case where VPN permission must be requested.
        ZVpnService.enableLocalVpnAndAskPermission(
            context,
            null,
            ZipsApp.getInstance()
                .getJustificationIntent());
      }
    } else {
      ZVpnService.stopVpnIfRunning(context);
    }
  }

  private void log(String message) {
    Logger.logInfo("SiteInsightManager: " + message);
  }

  /**
   * Checks the compiled-in R.bool.supportsSiteInsight resource first and returns false without
   * asking the VPN service when it is off.
   */
  private static boolean isPhishingProtectionEnabled(Context context) {

    boolean featureFlagEnabled =
        context.getResources().getBoolean(R.bool.supportsSiteInsight);

    if (!featureFlagEnabled) {
      return false;
    }
    return ZVpnService.isPhishingVpnEnabled();
  }

  /**
   * Returns the package name of the default browser as a String.  If there is no browser installed
   * this will return "".
   */
  String getDefaultBrowser() {

    // If you have multiple apps installed, without default
    //  set for browser we can't resolve what it is.  This is OK.

    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://browser-check.example"));
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // When several browsers are installed and none is the default, the resolver returns the system
    // chooser, whose package is "android".
    ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);

    log("getDefaultBrowser(): ");
    log("\tResolveInfo=" + resolveInfo);

    if (resolveInfo != null) {
      log("\tActivityInfo=" + resolveInfo.activityInfo);

      if (resolveInfo.activityInfo != null) {
        log("\tActivity package: " + resolveInfo.activityInfo.packageName);
      }
    }

    String defaultViewHandlerPackageName = "";

    // The chooser's package "android" counts as no default, so with two browsers and no default
    // set the result is "".
    if (resolveInfo != null && resolveInfo.activityInfo != null && !TextUtils.equals(
        resolveInfo.activityInfo.packageName, "android")) {

      defaultViewHandlerPackageName = resolveInfo.activityInfo.packageName;
    }

    log("\tbrowser=" + defaultViewHandlerPackageName);

    return defaultViewHandlerPackageName;
  }

  /**
   * Checks to see if a package is installed
   */
  boolean isPackageInstalled(String packageName) {
    boolean installed;

    try {
      // getPackageInfo reports a missing package by throwing NameNotFoundException, which is
      // mapped to false.
      PackageInfo packageInfo =
          context.getPackageManager().getPackageInfo(packageName, 0);

      installed = (packageInfo != null);

    } catch (PackageManager.NameNotFoundException e) {
      installed = false;
    }
    return installed;
  }

  List<String> getHttpBrowserPackages() {

    log("getHttpPackages()");

    // The browsable category limits matches to apps that open web links.
    Intent intent =
        new Intent(
            "android.intent.action.VIEW",
            Uri.parse("http://browser-check.example"));

    intent.addCategory(Intent.CATEGORY_BROWSABLE);

    List<String> packages = new ArrayList<String>();

    PackageManager packageManager = context.getPackageManager();

    if (packageManager != null) {

      // Disable our own URL handler so it is not listed.
      ActivityOrientation.setActivityEnabled(SIUrlCheckActivity.class, false);

      // From Marshmallow on, MATCH_ALL lists every matching activity, not only the default ones;
      // older releases use GET_RESOLVED_FILTER.
      List<ResolveInfo> list =
          packageManager.queryIntentActivities(
              intent,
              Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                  ? PackageManager.MATCH_ALL
                  : PackageManager.GET_RESOLVED_FILTER);

      // A browser with several matching activities is listed once, in first-seen order; activities
      // from packages a, b, a give [a, b].
      for (ResolveInfo ri : list) {
        ActivityInfo activityInfo = ri.activityInfo;

        if (!packages.contains(activityInfo.applicationInfo.packageName)) {
          packages.add(activityInfo.applicationInfo.packageName);
          log("\tPackage: " + activityInfo.applicationInfo.packageName);
        }
      }
      // Re-enable our own URL handler.
      ActivityOrientation.setActivityEnabled(SIUrlCheckActivity.class, true);
    }

    return packages;
  }

  /** Kick off our local VPN, we need to ask for permission so pass in the intent. */
  public void start() {

    initializeSiteInsight(context);
  }

  /**
   * Checks to see if the current Default Browser is ZIPS.
   */
  boolean isZipsDefaultBrowser() {
    // An empty default never equals a package name, so with no default browser set this returns
    // false.
    String defaultBrowser = getDefaultBrowser();

    log("isZipsDefaultBrowser: ");
    log("\tdefaultBrowser: " + defaultBrowser);
    log("\tmyPackage: " + context.getPackageName());

    return TextUtils.equals(context.getPackageName(), defaultBrowser);
  }
}
