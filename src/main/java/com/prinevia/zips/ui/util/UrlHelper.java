/*
 * Opens web addresses for the app, either in a Custom Tab of a browser that offers the Custom Tabs
 * service or, when that is off or unavailable, through a plain VIEW intent. The constructor
 * decides which path openUrl takes: it resolves a supporting browser package and, if one is found,
 * binds the service. Because binding completes later, launchChromeTab parks a URL in pendingUrl
 * until CustomTabsConnection reports the connection, builds customTabsIntent and replays it. The
 * package-visible fields are the state shared with CustomTabsConnection and TabNavigationCallback,
 * which read and write them directly.
 */
package com.prinevia.zips.ui.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.text.TextUtils;

import com.prinevia.logging.Logger;
import com.prinevia.zips.framework.FrameworkUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UrlHelper {

  /**
   * Set only by the constructor: true just when a supporting package was found and binding was
   * requested.
   */
  private boolean useChromeTabs = false;
  /**
   * Memo for resolveChromePackage; null means not yet resolved or nothing found, so a null result
   * is recomputed on each call.
   */
  private String cachedChromePackage;
  /**
   * Empty unless the constructor resolves it; becomes null when no installed browser supports
   * Custom Tabs.
   */
  String chromePackage = "";
  Context context;
  private CustomTabsServiceConnection connection;
  /**
   * Written only by CustomTabsConnection; launchChromeTab queues instead of launching while this
   * is false.
   */
  boolean connected = false;
  CustomTabsSession session;
  CustomTabsClient client;
  CustomTabsCallback callback;
  /**
   * Each call made before connecting overwrites this, so only the latest URL is opened on connect.
   */
  String pendingUrl;
  /**
   * Built once per connect and reused, so each launch changes its data and flags in place.
   */
  CustomTabsIntent customTabsIntent;
  boolean useSlideAnimation = true;
  boolean showBackArrow = true;

  /**
   * Binds to the Custom Tabs service when a supporting browser is installed
   * and Chrome tabs are enabled.
   *
   * @param context the context to use to open a browser or chrome tabs.
   */
  public UrlHelper(Context context, CustomTabsCallback callback, boolean useSlideAnimation, boolean
      usesChromeTabs) {
    logDebug("URLHelper(" + context + "," + callback + ") -- constructed.");
    connection = new CustomTabsConnection(this);
    // The default callback is stored before the caller's one, so a non-null caller callback
    // replaces it.
    this.callback = new TabNavigationCallback(this);
    setContext(context);
    if (callback != null) {
      setCustomTabsCallback(callback);
    }
    this.useSlideAnimation = useSlideAnimation;
    if (FeatureFlags.usesChromeTabs(context) || usesChromeTabs) {
      chromePackage = resolveChromePackage(context);
      logDebug("\tChrome package:" + chromePackage);
      // A null or empty package means no browser supports Custom Tabs, so openUrl will use
      // launchBrowser.
      if (!TextUtils.isEmpty(chromePackage)) {
        useChromeTabs = true;
        // Bound through the application context, which outlives the screen, so that the binding
        // can be released when the tab is hidden.
        CustomTabsClient.bindCustomTabsService(context.getApplicationContext(), chromePackage, connection);
      } else {
        useChromeTabs = false;
      }
    } else {
      useChromeTabs = false;
    }
  }

  public UrlHelper(Context context, boolean useSlideAnimation, boolean usesChromeTabs) {
    this(context, null, useSlideAnimation, usesChromeTabs);
  }

  private void setCustomTabsCallback(CustomTabsCallback callback) {
    logDebug("setCustomTabsCallback: " + callback);
    this.callback = callback;
  }

  /** Releases the Custom Tabs service once the tab it opened is hidden; later URLs still open. */
  void unbindCustomTabsService() {
    // Nulling connection after the first unbind makes any later call do nothing.
    if (connection != null) {
      context.getApplicationContext().unbindService(connection);
      connection = null;
    }
  }

  private static void logDebug(String message, Object... args) {
    Logger.logInfo("URLHelper: " + message, args);
  }

  /**
   * Finds a browser package that supports Custom Tabs, preferring the default
   * browser, then Chrome.
   * @param context context used to query the package manager
   * @return package name, or null if no browser supports Custom Tabs
   */
  public String resolveChromePackage(Context context) {
    if (cachedChromePackage != null) {
      return cachedChromePackage;
    }

    PackageManager pm = context.getPackageManager();
    // The address is only a sample web link used to find which apps handle web views; it is never
    // opened.
    Intent activityIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.example.com"));
    ResolveInfo defaultBrowser = pm.resolveActivity(activityIntent, 0);
    String defaultBrowserPackage = defaultBrowser != null ? defaultBrowser.activityInfo.packageName : null;

    List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, 0);
    List<String> packagesSupportingCustomTabs = new ArrayList();
    Iterator i = resolvedActivityList.iterator();

    // The outer loop body always ends in return, so the package scan runs a single time.
    while(true) {
      while(i.hasNext()) {
        ResolveInfo info = (ResolveInfo)i.next();
        Intent serviceIntent = new Intent();
        serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
        serviceIntent.setPackage(info.activityInfo.packageName);
        // A web handler counts only if it also resolves the Custom Tabs service action in its own
        // package.
        if (pm.resolveService(serviceIntent, 0) != null) {
          packagesSupportingCustomTabs.add(info.activityInfo.packageName);
        }
      }

      // Example: with two supporting packages where one is the default browser, that default is
      // chosen; with several supporting packages and none of the listed ones among them, no branch
      // matches and the result stays null.
      if (packagesSupportingCustomTabs.isEmpty()) {
        cachedChromePackage = null;
      } else if (packagesSupportingCustomTabs.size() == 1) {
        cachedChromePackage = packagesSupportingCustomTabs.get(0);
      } else if (!TextUtils.isEmpty(defaultBrowserPackage) && packagesSupportingCustomTabs.contains(defaultBrowserPackage)) {
        cachedChromePackage = defaultBrowserPackage;
      } else if (packagesSupportingCustomTabs.contains("com.android.chrome")) {
        cachedChromePackage = "com.android.chrome";
      } else if (packagesSupportingCustomTabs.contains("com.google.android.apps.chrome")) {
        cachedChromePackage = "com.google.android.apps.chrome";
      }

      return cachedChromePackage;
    }
  }

  boolean launchBrowser(String url) {
    logDebug("launchBrowser: " + url);
    // A null context or empty url skips the launch, but the method still returns true.
    if (context != null && !TextUtils.isEmpty(url)) {
      Intent browserIntent = new Intent("android.intent.action.VIEW");
      browserIntent.setData(Uri.parse(url));

      // With no current activity on Jelly Bean or later, the stored context starts the intent with
      // an added flag; otherwise the current activity starts it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && FrameworkUtils.getActivity() == null) {
        browserIntent.addFlags(268435456);
        this.context.startActivity(browserIntent);
      } else {
        FrameworkUtils.getActivity().startActivity(browserIntent);
      }
    }

    return true;
  }

  protected void setContext(Context context) {
    this.context = context;
  }

  boolean launchChromeTab(String url) {
    logDebug("launchChromeTab: " + url);
    if (TextUtils.isEmpty(url)) {
      return false;
    } else {
      // Before connecting, customTabsIntent may not exist, so the URL is queued and the method
      // still returns true.
      if (!connected) {
        pendingUrl = url;
      } else {
        customTabsIntent.intent.setData(Uri.parse(url));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          // With an activity, setFlags replaces earlier flags with NO_HISTORY and launchUrl opens
          // the tab; without one, the stored context starts it with the start animation bundle.
          if (FrameworkUtils.getActivity() != null) {
            customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            customTabsIntent.launchUrl(FrameworkUtils.getActivity(), Uri.parse(url));
          } else {
            customTabsIntent.intent.addFlags(268435456);
            this.context.startActivity(customTabsIntent.intent, customTabsIntent.startAnimationBundle);
          }

        } else {
          FrameworkUtils.getActivity().startActivity(customTabsIntent.intent);
        }

      }

      return true;
    }
  }

  /**
   * Opens the url in a Custom Tab when available, otherwise in the browser.
   * @param url the address to open; "http://" is prepended when it has no scheme
   */
  public boolean openUrl(String url) {
    boolean success = false;

    // Normalizing first makes whitespace-only input empty, so it opens nothing and returns false.
    String normalizedUrl = normalizeUrl(url);
    logDebug("openUrl : " + normalizedUrl);

    if (!TextUtils.isEmpty(normalizedUrl)) {
      if (useChromeTabs) {
        success = launchChromeTab(normalizedUrl);
        return success;
      } else {
        success = launchBrowser(normalizedUrl);
        return success;
      }
    }
    return success;
  }

  String normalizeUrl(String url) {
    if (url != null) {
      url = url.trim();
    }
    if (!TextUtils.isEmpty(url) && !url.startsWith("http"))
      url = "http://" + url;
    return url;
  }
}
