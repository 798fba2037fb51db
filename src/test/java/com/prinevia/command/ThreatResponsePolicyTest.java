package com.prinevia.command;

import static com.prinevia.zips.AppStart.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.prinevia.standin.Console;
import com.prinevia.zdetection.service.ZPermissionCheckActivity;
import com.prinevia.zips.AppStart;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A threat-response policy the console sends after the login one sets the responses a reported
 * attack carries: an ARP_MITM it answers with NETWORK_SINKHOLE has the app bring up its VPN
 * (it asks for the VPN permission).
 */
@RunWith(RobolectricTestRunner.class)
public class ThreatResponsePolicyTest {

    @Test
    public void aPolicySentLaterSetsTheResponses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.toDashboard();
        while (shadowOf(app).getNextStartedActivity() != null) { }
        ZipsZcloud.threat_type arp = ZipsZcloud.threat_type.ARP_MITM;
        Console.send(ZipsZcloud.zips_command_names.COMMAND_SET_THREAT_RESPONSE, ZipsZcloud.zIPSCommand.newBuilder()
                .setTrmUpdate(ZipsZcloud.TRMUpdate.newBuilder()
                        .addThreatCollect(ZipsZcloud.ThreatCollect.newBuilder().setThreat(arp).setCollect(true))
                        .addThreatResponses(ZipsZcloud.ThreatResponse.newBuilder().setThreat(arp)
                                .addResponses(ZipsZcloud.response_type.NETWORK_SINKHOLE))).build());
        Console.awaitIdle();

        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ZipsZcloud.zIPSEvent.newBuilder()
                .setThreatDetected(ZipsZcloud.zEventThreatDetected.newBuilder().setType(arp)).build());
        Console.awaitIdle();
        List<String> started = new ArrayList<>();
        await(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(i.getComponent().getClassName());
            return started.contains(ZPermissionCheckActivity.class.getName());
        });
        assertTrue(started.toString(), started.contains(ZPermissionCheckActivity.class.getName()));
    }
}
