package com.prinevia.zdetection.service;

import static com.prinevia.zips.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;

import com.prinevia.standin.Console;
import com.prinevia.standin.ShadowZVpnService;
import com.prinevia.zips.R;
import com.prinevia.zips.AppStart;
import com.prinevia.zips.ZipsActivity;
import com.prinevia.zips.insight.SiteInsightFragment;
import com.prinevia.zips.ui.PermissionJustificationActivity;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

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
        Intent consent = new Intent(Settings.ACTION_VPN_SETTINGS);
        ShadowVpnService.setPrepareResult(consent); // no VPN consent yet
        ZipsActivity activity = AppStart.toDashboard();
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            shadowOf(app).getNextStartedActivity(); // what the start opened is done with
        }

        Console.send(ZipsZcloud.zips_command_names.COMMAND_UPDATE_PHISHING_POLICY, ZipsZcloud.zIPSCommand.newBuilder()
                .setUpdatePhishingPolicy(ZipsZcloud.UpdatePhishingPolicy.newBuilder().setLocalVpn(true).setAllowEndUserControl(true)).build());
        Console.awaitIdle();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        ZPermissionCheckActivity check = Robolectric.buildActivity(ZPermissionCheckActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // the justification, its Continue, then the system's VPN consent, which the user gives
        ShadowActivity.IntentForResult justification = shadowOf(check).getNextStartedActivityForResult();
        PermissionJustificationActivity why = Robolectric.buildActivity(PermissionJustificationActivity.class, justification.intent).setup().get();
        why.findViewById(R.id.ok).performClick();
        why.findViewById(R.id.ok).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(why).getNextStartedActivityForResult();
        assertEquals(consent, asked.intent);
        ShadowVpnService.setPrepareResult(null);
        shadowOf(why).receiveResult(asked.intent, Activity.RESULT_OK, null);
        shadowOf(check).receiveResult(justification.intent, shadowOf(why).getResultCode(), shadowOf(why).getResultIntent());

        // Android creates the service the app starts
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<ZVpnService> controller = Robolectric.buildService(ZVpnService.class, start).create().startCommand(0, 1);
        ZVpnService service = controller.get();
        ShadowZVpnService engine = Shadow.extract(service);
        await(() -> engine.tunnel() != null);
        assertNotNull(engine.tunnel());
        assertEquals("[10.0.0.2/32]", engine.tunnel().addresses.toString());
        assertEquals(true, engine.settings().get("EnablePhishing"));
        assertTrue(ZVpnService.IsRunning);

        // the user turns Site Insight's continuous protection off; the running service answers the bind
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZVpnService.class), service.onBind(start));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SiteInsightFragment()).commitNow();
        SwitchCompat protection = activity.findViewById(R.id.site_insight_continuous_protection_switch);
        assertTrue(protection.isChecked());
        protection.performClick();
        await(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(ZVpnService.IsRunning);
        controller.destroy();
        assertNull(engine.tunnel());
    }
}
