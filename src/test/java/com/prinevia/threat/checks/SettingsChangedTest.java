package com.prinevia.threat.checks;

import static com.prinevia.zips.AppStart.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import com.prinevia.standin.Console;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.AppStart;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings the app observes, changed together: the observer runs the checks once per change. */
@RunWith(RobolectricTestRunner.class)
public class SettingsChangedTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Developer options and USB debugging turned on together as the console's policy comes: each condition is stored once. */
    @Test
    public void eachConditionStoredOnce() throws Exception {
        AppStart.toDashboard();
        Console.awaitIdle();
        ZipsZcloud.TRMUpdate.Builder trm = ZipsZcloud.TRMUpdate.newBuilder();
        for (ZipsZcloud.threat_type type : ZipsZcloud.threat_type.values()) {
            trm.addThreatCollect(ZipsZcloud.ThreatCollect.newBuilder().setThreat(type).setCollect(true));
        }
        Console.send(ZipsZcloud.zips_command_names.COMMAND_SET_THREAT_RESPONSE, ZipsZcloud.zIPSCommand.newBuilder().setTrmUpdate(trm).build());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        await(() -> false);
        Console.awaitIdle();
        assertEquals(1, ThreatUtil.getActiveThreats(ThreatType.DEVELOPER_OPTIONS_ON).size());
        assertEquals(1, ThreatUtil.getActiveThreats(ThreatType.USB_DEBUGGING_ON).size());
    }
}
