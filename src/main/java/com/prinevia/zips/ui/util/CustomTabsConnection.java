/*
 * Receives the Custom Tabs service connection for a UrlHelper and writes the results straight into
 * that helper's package-visible fields. On connect it stores the client, warms it up, opens a
 * session, builds the one CustomTabsIntent the helper reuses for every tab, and then replays any
 * URL queued while the service was still binding. On disconnect it clears connected and client, so
 * launchChromeTab goes back to queueing.
 */
package com.prinevia.zips.ui.util;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.prinevia.logging.Logger;
import com.prinevia.zips.R;

class CustomTabsConnection extends CustomTabsServiceConnection {

  final UrlHelper helper;

  CustomTabsConnection(UrlHelper helper) {
    this.helper = helper;
  }

  @Override public void onCustomTabsServiceConnected(ComponentName componentName,
      CustomTabsClient customTabsClient) {
    Logger.logInfo("URLHelper: onCustomTabsServiceConnected");
    helper.connected = true;
    helper.client = customTabsClient;
    helper.client.warmup(0L);
    // The session gets helper.callback, which is the caller's callback when one was given to
    // UrlHelper, otherwise a TabNavigationCallback.
    helper.session = helper.client.newSession(helper.callback);

    CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder(helper.session);
    if (helper.showBackArrow) {
      Bitmap backArrow = BitmapFactory.decodeResource(helper.context.getResources(),
          R.drawable.icon_back_arrow);
      intentBuilder.setCloseButtonIcon(backArrow);
    }

    // Both branches set the same toolbar colour, title and URL-bar hiding; only the start and exit
    // animations differ, slide resources versus the fast fade pair.
    if (helper.useSlideAnimation) {
      intentBuilder.setToolbarColor(ContextCompat.getColor(helper.context, R.color.top_bar_color));
      intentBuilder.setShowTitle(true);
      intentBuilder.enableUrlBarHiding();
      intentBuilder.setStartAnimations(helper.context, R.anim.z_slide_in_end, R.anim.z_slide_out_start);
      intentBuilder.setExitAnimations(helper.context, R.anim.z_slide_in_start, R.anim.z_slide_out_end);
    } else {
      intentBuilder.setToolbarColor(ContextCompat.getColor(helper.context, R.color.top_bar_color));
      intentBuilder.setShowTitle(true);
      intentBuilder.enableUrlBarHiding();
      intentBuilder.setStartAnimations(helper.context, R.anim.z_fade_in_fast, R.anim.z_fade_out_fast);
      intentBuilder.setExitAnimations(helper.context, R.anim.z_fade_in_fast, R.anim.z_fade_out_fast);
    }

    helper.customTabsIntent = intentBuilder.build();
    // Pinning the package makes every launch open in the browser that resolveChromePackage chose
    // and the service is bound to.
    helper.customTabsIntent.intent.setPackage(helper.chromePackage);

    // Open a url that was requested before the service was connected
    if (!TextUtils.isEmpty(helper.pendingUrl)) {
      // Runs after connected is set, so launchChromeTab launches instead of queueing again;
      // clearing pendingUrl afterwards keeps a later reconnect from reopening it.
      helper.launchChromeTab(helper.pendingUrl);
      helper.pendingUrl = "";
    }
  }

  @Override public void onServiceDisconnected(ComponentName componentName) {
    Logger.logInfo("URLHelper: onServiceDisconnected");
    // session and customTabsIntent are left in place; with connected false they go unused until
    // the next connect rebuilds them.
    helper.connected = false;
    helper.client = null;
  }
}
