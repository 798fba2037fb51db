package com.prinevia.zdetection.threats;

import static com.prinevia.zips.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.prinevia.standin.Console;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.ZThreatDisposition;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zips.Launch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumSet;
import java.util.Set;

/** Threats the engine reports, as the app classifies them and hands them to its API's listeners. */
@RunWith(RobolectricTestRunner.class)
public class ReportedThreatsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void loggedIn() throws Exception {
        Launch.loggedIn();
    }

    @After
    public void loggedOut() {
        Launch.loggedOut();
    }

    private static void blueBorne(boolean vulnerable) throws InterruptedException {
        Console.send(ZipsZcloud.zips_command_names.COMMAND_BLUEBORNE_VULNERABLE, ZipsZcloud.zIPSCommand.newBuilder()
                .setBlueborneVulnerable(ZipsZcloud.BlueborneVulnerable.newBuilder().setVulnerable(vulnerable)).build());
        Console.awaitIdle();
    }

    /** The console says the device is vulnerable, then that it isn't: the mitigated threat no longer counts. */
    @Test
    public void blueBorneFollowsTheConsole() throws InterruptedException {
        blueBorne(true);
        await(() -> ThreatUtil.getActiveThreats(ThreatType.BLUEBORNE_VULNERABLE).size() == 1);
        assertTrue(new ZThreatDisposition(ctx).isBlueBorneVulnerable());

        blueBorne(false);
        await(() -> ThreatUtil.getActiveThreats(ThreatType.BLUEBORNE_VULNERABLE).isEmpty());
        assertFalse(new ZThreatDisposition(ctx).isBlueBorneVulnerable());
    }

    /** One listener of rogue networks hears each of the four types it registers for. */
    @Test
    public void rogueNetworkListenerHearsEachType() throws InterruptedException {
        Set<ThreatType> heard = EnumSet.noneOf(ThreatType.class);
        ZDetection.detectRogueNetwork(ctx, (uri, threat) -> heard.add(threat.getThreatType()));
        for (ZipsZcloud.threat_type type : new ZipsZcloud.threat_type[]{ZipsZcloud.threat_type.SSL_STRIP,
                ZipsZcloud.threat_type.ROGUE_ACCESS_POINT, ZipsZcloud.threat_type.ARP_MITM, ZipsZcloud.threat_type.ICMP_REDIR_MITM}) {
            Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ZipsZcloud.zIPSEvent.newBuilder()
                    .setThreatDetected(ZipsZcloud.zEventThreatDetected.newBuilder().setType(type)).build());
        }
        await(() -> heard.size() == 4);
        assertEquals(EnumSet.of(ThreatType.SSL_STRIP, ThreatType.ROGUE_ACCESS_POINT, ThreatType.ARP_MITM,
                ThreatType.ICMP_REDIR_MITM), heard);
    }
}
