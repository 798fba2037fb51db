package com.prinevia.zdetection.service;

import static com.prinevia.zips.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.SwitchCompat;

import com.prinevia.standin.Console;
import com.prinevia.standin.ShadowZVpnService;
import com.prinevia.zips.R;
import com.prinevia.zips.AppStart;
import com.prinevia.zips.ZipsActivity;
import com.prinevia.zips.insight.SiteInsightFragment;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local VPN: the console's phishing policy with the local VPN on asks for the VPN consent and
 * starts ZVpnService, whose tunnel and settings reach the engine; the Site Insight switch turned
 * off stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalVpnTest {

    @Test
    public void phishingPolicyStartsTheVpnAndTheSwitchStopsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ZipsActivity activity = AppStart.toDashboard();
        while (shadowOf(app).getNextStartedActivity() != null) { }

        Console.send(ZipsZcloud.zips_command_names.COMMAND_UPDATE_PHISHING_POLICY, ZipsZcloud.zIPSCommand.newBuilder()
                .setUpdatePhishingPolicy(ZipsZcloud.UpdatePhishingPolicy.newBuilder().setLocalVpn(true).setAllowEndUserControl(true)).build());
        Console.awaitIdle();
        AppStart.grantVpn();

        // the app starts the service more than once; Android creates it once: one tunnel, whose settings reach the engine
        await(() -> ShadowZVpnService.filter() != null);
        ShadowZVpnService engine = ShadowZVpnService.filter();
        assertEquals("[10.0.0.2/32]", engine.tunnel().addresses.toString());
        assertEquals(true, engine.settings().get("EnablePhishing"));
        assertTrue(ZVpnService.IsRunning);
        assertEquals(1, RuntimeEnvironment.getTempDirectory().createIfNotExists("tun").toFile().list().length);

        // the user turns Site Insight's continuous protection off: the running service stops itself
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SiteInsightFragment()).commitNow();
        SwitchCompat protection = activity.findViewById(R.id.site_insight_continuous_protection_switch);
        assertTrue(protection.isChecked());
        protection.performClick();
        await(() -> ShadowZVpnService.filter() == null);
        assertFalse(ZVpnService.IsRunning);
        assertNull(engine.tunnel());
    }
}
