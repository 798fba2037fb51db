package com.prinevia.zdetection.service;

import static com.prinevia.zips.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.prinevia.standin.Console;
import com.prinevia.standin.ShadowZVpnService;
import com.prinevia.zips.AppStart;
import com.prinevia.zips.R;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Future;

/**
 * The VPN filter: a URL on the console's phishing list, requested through the tunnel, is looked up by
 * the app and raises the phishing alert (a notification with whitelist and OK), and the browser gets the
 * app's blocked page; after "whitelist" the same URL passes.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnPhishingFilterTest {

    private static final String PHISH = "http://phish.standin.test/login";

    @Test
    public void phishingUrlAlertsAndPassesOnceWhitelisted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Console.set("phishing.revision", "1");
        Console.set("phishing.blacklist", PHISH);
        AppStart.toDashboard();
        // the user unlocks the device: the app fetches the console's phishing databases
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        await(() -> new File(app.getFilesDir(), "phishing_blacklist.zmini").exists());

        // the policy turns the local VPN on, the user gives the VPN consent, Android creates the service
        while (shadowOf(app).getNextStartedActivity() != null) { }
        Console.send(ZipsZcloud.zips_command_names.COMMAND_UPDATE_PHISHING_POLICY, ZipsZcloud.zIPSCommand.newBuilder()
                .setUpdatePhishingPolicy(ZipsZcloud.UpdatePhishingPolicy.newBuilder().setLocalVpn(true)).build());
        Console.awaitIdle();
        AppStart.grantVpn();
        await(() -> ShadowZVpnService.filter() != null);

        ShadowZVpnService.Answer blocked = answer(PHISH);
        assertEquals("PHISHING", blocked.verdict);
        assertTrue(blocked.page, blocked.page.contains("<title>" + app.getString(R.string.phishingHtmlTitle) + "</title>"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(notifications).getNotification(2875) != null);
        Notification alert = shadowOf(notifications).getNotification(2875);
        assertNotNull(alert);
        assertEquals(app.getString(R.string.site_insight_whitelist), alert.actions[0].title.toString());
        assertEquals(app.getString(R.string.ok), alert.actions[1].title.toString());

        alert.actions[0].actionIntent.send();
        await(() -> shadowOf(notifications).getNotification(2875) == null);
        assertEquals("PASS", answer(PHISH).verdict);
    }

    private static ShadowZVpnService.Answer answer(String url) throws Exception {
        Future<ShadowZVpnService.Answer> answer = ShadowZVpnService.request(url);
        await(answer::isDone);
        return answer.get();
    }
}
