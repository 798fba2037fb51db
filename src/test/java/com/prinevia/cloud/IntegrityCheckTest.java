package com.prinevia.cloud;

import static com.prinevia.zips.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.widget.TextView;

import com.prinevia.logging.StatsStore;
import com.prinevia.standin.Console;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.AppStart;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsActivity;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/** The engine's integrity check, run when detection starts and when the app asks. */
@RunWith(RobolectricTestRunner.class)
public class IntegrityCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A test-keys build at login is rooted on the Dashboard and at the console; a later check without root mitigates it. */
    @Test
    public void integrityCheckRunsAtStartAndWhenAsked() throws Exception {
        ShadowBuild.setTags("release-keys,test-keys");
        shadowOf((KeyguardManager) app.getSystemService(Application.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        ZipsActivity activity = AppStart.toDashboard();
        TextView status = activity.findViewById(R.id.sheild_item).findViewById(R.id.status_text);
        String detected = app.getString(R.string.threats_detected, 1);
        await(() -> detected.equals(status.getText().toString()));
        assertEquals(ThreatUtil.getActiveThreats(ThreatType.DEVICE_ROOTED).size() + " rooted", detected, status.getText().toString());
        assertEquals(1, ThreatUtil.getActiveThreats(ThreatType.DEVICE_ROOTED).size());
        assertTrue(Console.events().stream().anyMatch(e ->
                e.getZipsEvent().getThreatDetected().getType() == ZipsZcloud.threat_type.DEVICE_ROOTED));
        assertTrue(ShadowLog.getLogsForTag("zIPS").stream().anyMatch(l -> l.msg.startsWith("SELinuxDisabled: \tselinuxDisabled=")));
        long checks = StatsStore.getDeviceScanCount(7);

        ShadowBuild.setTags("release-keys");
        ZDetection.checkDeviceIntegrity(app, null);
        Console.awaitIdle();
        assertEquals(0, ThreatUtil.getActiveThreats(ThreatType.DEVICE_ROOTED).size());
        assertEquals(checks + 1, StatsStore.getDeviceScanCount(7));
    }
}
