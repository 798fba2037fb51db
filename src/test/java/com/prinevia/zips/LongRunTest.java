package com.prinevia.zips;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.ui.ThreatPopupActivity;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * A longer run: the debug build's StrictMode policy limits ThreatPopupActivity to 5 instances and
 * checks the counts from a main-looper idle handler every 30 s of uptime.
 */
@RunWith(RobolectricTestRunner.class)
public class LongRunTest {

    @Test
    public void mainLooperRunsOnWhileStrictModeCountsThePopups() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(ZipsActivity.class).setup();
        for (int i = 1; i <= 6; i++) {
            Threat threat = Threat.create(app, ZipsInternal.zEventReportAttack.newBuilder()
                    .setExternalThreat(ZipsZcloud.zEventThreatDetected.newBuilder()
                            .setType(ZipsZcloud.threat_type.ARP_MITM)
                            .setNetworkThreat(ZipsZcloud.zEventThreatDetected.zNetworkAttack.newBuilder().setAttackerIp("10.0.0." + i)))
                    .build());
            ThreatPopupActivity.showThreatPopup(app, threat);
            Intent popup = shadowOf(app).getNextStartedActivity();
            Robolectric.buildActivity(ThreatPopupActivity.class, popup).setup();
            ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        }
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        Robolectric.buildActivity(ZipsActivity.class).setup();
        boolean counted = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StrictMode")) {
            counted |= item.msg.contains(ThreatPopupActivity.class.getName() + "; instances=6; limit=5");
        }
        assertTrue(counted);
    }
}
