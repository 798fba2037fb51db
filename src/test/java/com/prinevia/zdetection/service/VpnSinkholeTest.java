package com.prinevia.zdetection.service;

import static com.prinevia.zips.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.prinevia.standin.Console;
import com.prinevia.standin.ShadowZVpnService;
import com.prinevia.zips.AppStart;
import com.prinevia.zips.R;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Future;

/**
 * The network sinkhole: a threat whose console response is NETWORK_SINKHOLE brings the VPN up with
 * the console's sinkhole settings; the engine's block list holds the address, and a request to it is
 * blocked (the user is told), while another address passes.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnSinkholeTest {

    @Test
    public void sinkholeResponseBlocksTheListedAddress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Console.set("trm.responses.ARP_MITM", "NETWORK_SINKHOLE");
        AppStart.toDashboard();
        while (shadowOf(app).getNextStartedActivity() != null) { }
        Console.send(ZipsZcloud.zips_command_names.COMMAND_SINKHOLE_SETTINGS, ZipsZcloud.zIPSCommand.newBuilder()
                .setSinkholeSettings(ZipsZcloud.SinkholeSettings.newBuilder().addSinkholeIncludedAddresses(
                        ZipsZcloud.SinkholeSettings.AddressRange.newBuilder().setAddress("203.0.113.7").setMask("255.255.255.255"))).build());
        Console.awaitIdle();
        await(() -> app.getSharedPreferences("sinkhole_settings", 0).contains("SinkholeSettings"));

        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ZipsZcloud.zIPSEvent.newBuilder()
                .setThreatDetected(ZipsZcloud.zEventThreatDetected.newBuilder().setType(ZipsZcloud.threat_type.ARP_MITM)).build());
        Console.awaitIdle();
        AppStart.grantVpn();
        await(() -> ShadowZVpnService.filter() != null && !ShadowZVpnService.filter().blocklist().isEmpty());
        assertTrue(ShadowZVpnService.filter().blocklist().contains("203.0.113.7/255.255.255.255"));

        assertEquals("SINKHOLE", verdict("http://203.0.113.7/index.html"));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.network_sinkhole_block_single, "203.0.113.7"), ShadowToast.getTextOfLatestToast());
        assertEquals("PASS", verdict("http://198.51.100.1/"));
    }

    private static String verdict(String url) throws Exception {
        Future<ShadowZVpnService.Answer> verdict = ShadowZVpnService.request(url);
        await(verdict::isDone);
        return verdict.get().verdict;
    }
}
