/*
 * Default navigation callback that a UrlHelper puts on its Custom Tabs session when the caller
 * supplies none. Event codes 1 to 5 are only logged; code 6 returns the user to the app and
 * releases the service binding through the helper. Extra callbacks are logged by name and
 * otherwise ignored.
 */
package com.prinevia.zips.ui.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;

import com.prinevia.logging.Logger;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.framework.FrameworkUtils;

class TabNavigationCallback extends CustomTabsCallback {

  final UrlHelper helper;

  TabNavigationCallback(UrlHelper helper) {
    this.helper = helper;
  }

  @Override public void onNavigationEvent(int navigationEvent, Bundle extras) {
    Logger.logInfo("URLHelper: onNavigationEvent: " + navigationEvent);
    // Codes not listed here match no case, so only the log line above is written for them.
    switch (navigationEvent) {
      case 1:
        Logger.logInfo("URLHelper: \tNavigation Started");
        break;
      case 2:
        Logger.logInfo("URLHelper: \tNavigation Finished");
        break;
      case 3:
        Logger.logInfo("URLHelper: \tNavigation Failed");
        break;
      case 4:
        Logger.logInfo("URLHelper: \tNavigation Aborted");
        break;
      case 5:
        Logger.logInfo("URLHelper: \tTab shown");
        break;
      // When the tab is hidden, the app's launch intent is started from the application context,
      // which brings the app back to the front, and the Custom Tabs service is released.
      case 6:
        Logger.logInfo("URLHelper: \tTab Hidden");
        Context context = ZipsApp.getInstance().getApplicationContext();
        Intent i = FrameworkUtils.getLaunchIntent(helper.context);
        context.startActivity(i);
        // The helper nulls its connection on the first unbind, so a second hidden event only
        // relaunches the app.
        helper.unbindCustomTabsService();
        break;
    }
  }

  @Override public void extraCallback(String callbackName, Bundle extras) {
    Logger.logInfo("URLHelper: onNavigationEvent: callbackName=" + callbackName);
  }
}
