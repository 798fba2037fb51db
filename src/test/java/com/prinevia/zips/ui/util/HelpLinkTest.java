package com.prinevia.zips.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;

import com.prinevia.zips.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A help link opened in a Custom Tab of the device's browser, which offers the Custom Tabs service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.Device.class)
public class HelpLinkTest {

    @Test
    public void theCustomTabsServiceIsReleasedWhenTheTabIsHidden() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName tabs = new ComponentName("com.android.chrome", "com.android.chrome.CustomTabsService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(tabs);
        shadowOf(app.getPackageManager()).addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        UrlHelper helper = new UrlHelper(screen, false, true);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        helper.callback.onNavigationEvent(6, null); // the user leaves the tab
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
