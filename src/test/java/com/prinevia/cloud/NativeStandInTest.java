package com.prinevia.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;

import com.prinevia.logging.StatsStore;
import com.prinevia.standin.Console;
import com.prinevia.threat.checks.DeveloperModeCheck;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * The program's own login, policy, check and command paths, run through the native library's and
 * the console's stand-ins (stubs/com/prinevia/standin, settings in console.properties).
 */
@RunWith(RobolectricTestRunner.class)
public class NativeStandInTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** The session ends as the app ends it; the next test starts logged out. */
    @After
    public void tearDown() {
        ZDetection2.logout(context);
        CloudManager.getInstance().updateDetectionState(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.NO_ERROR);
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        Console.awaitIdle();
        ShadowLooper.idleMainLooper();
        if (!done.getAsBoolean()) throw new AssertionError(what);
    }

    private void login(String activationId) {
        // as ZipsApp passes a login link: the activation id, then the acceptor
        ZDetection2.loginWithActivationLink(context, activationId, "https://acceptor.test/srx");
    }

    @Test
    public void knownActivationIdRunsAndDetects() throws InterruptedException {
        login("standin-activation-1");
        await("running", () -> CloudManager.getInstance().getDetectionState().cloudState == ZCloudState.RUNNING
                && CloudManager.getInstance().getDetectionState().engineState == ZEngineState.DETECTING);
    }

    @Test
    public void unknownActivationIdFails() throws InterruptedException {
        login("no-such-id");
        await("auth failed", () -> CloudManager.getInstance().getDetectionState().errorState == ZErrorState.AUTH_FAILED);
        assertEquals(ZCloudState.NOT_RUNNING, CloudManager.getInstance().getDetectionState().cloudState);
    }

    /** Collection is on only through the console's policy; the engine turns the report into a stored threat. */
    @Test
    public void checkDetectionComesBackAsStoredThreat() throws InterruptedException {
        login("standin-activation-1");
        await("policy", () -> StatsStore.getInstance(context).isCollectEnabled(ThreatType.DEVELOPER_OPTIONS_ON));
        Settings.Global.putInt(context.getContentResolver(), "development_settings_enabled", 1);
        new DeveloperModeCheck().dispatch(context, null);
        await("stored", () -> ThreatUtil.getActiveThreats(ThreatType.DEVELOPER_OPTIONS_ON).size() == 1);
        assertEquals(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, Console.events().get(0).getEvent().getZipsEventName());
    }

    @Test
    public void queuedCommandReachesItsHandler() throws InterruptedException {
        ZDetection2.setAppContext(context);
        Console.send(ZipsZcloud.zips_command_names.COMMAND_UPDATE_APP_SETTINGS, ZipsZcloud.zIPSCommand.newBuilder()
                .setUpdateAppSettings(ZipsZcloud.zCommandUpdateAppSettings.newBuilder().setCogitoEnabled(true).setCogitoThreshold(0.75f)).build());
        await("settings", () -> StatsStore.getBooleanStat("STAT_COGITO_ENABLED", false));
    }
}
