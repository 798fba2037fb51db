package com.prinevia.zips;

import static org.junit.Assert.assertEquals;

import com.prinevia.ProtoZcloud;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.standin.Console;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zips.ui.dashboard.DashboardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The console logs the device out; the user opens the README's login link again and is back on the
 * Dashboard with the engine detecting, as after the first login.
 */
@RunWith(RobolectricTestRunner.class)
public class RelinkLoginTest {
    private static final String LINK = "zips://fgnaqva-npgvingvba-8?rh-8";

    @Test
    public void newLinkLoginAfterConsoleLogoutDetects() throws Exception {
        ZipsActivity first = Launch.start(LINK);
        Launch.await("dashboard", () -> first.getCurrentFragment() instanceof DashboardFragment);

        Console.sendGeneric(ProtoZcloud.CommandType.COMMAND_LOGOUT, ProtoZcloud.CommandMessage.newBuilder()
                .setLogout(ProtoZcloud.Logout.newBuilder().setReason("Logged out by the administrator")).build());
        Launch.await("logged out", () -> first.isFinishing());

        ZipsActivity second = Launch.start(LINK);
        Launch.await("dashboard again", () -> second.getCurrentFragment() instanceof DashboardFragment
                && ZDetection2.getCurrentState().engineState != ZEngineState.NOT_DETECTING);
        assertEquals(ZCloudState.RUNNING, ZDetection2.getCurrentState().cloudState);
        assertEquals(ZEngineState.DETECTING, ZDetection2.getCurrentState().engineState);
    }
}
