package com.prinevia.zips;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.standin.Console;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zips.ui.dashboard.DashboardFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;

/**
 * A new process of an app that logged in before (start.data): it logs in with its saved token, which
 * the console issued, and the launcher start ends on the Dashboard with the engine detecting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.Device.class)
public class AutoLoginTest {

    /** What the last run left: the console's record of the token it issued, and the app's data. */
    @BeforeClass
    public static void keptFromTheLastRun() throws Exception {
        File kept = Files.createTempDirectory("kept").toFile();
        String token = UUID.randomUUID().toString();
        File console = new File(kept, "console");
        console.mkdirs();
        Files.write(new File(console, "tokens").toPath(), Collections.singletonList(token));
        File prefs = new File(kept, "data/shared_prefs");
        prefs.mkdirs();
        prefs(prefs, "zcloud", "<string name=\"AUTH_TOKEN\">" + token + "</string>");
        prefs(prefs, "eula_status", "<boolean name=\"eula_accepted\" value=\"true\" />");
        // the customer name the console's policy gave, which the app sends as its default tenant
        prefs(prefs, "zcore_stats", "<string name=\"STAT_CUSTOMER_NAME\">" + Console.setting("customer", "") + "</string>");
        Files.write(new File(kept, "permissions").toPath(), new byte[0]);
        System.setProperty("console.dir", console.getPath());
        System.setProperty("start.data", kept.getPath());
    }

    private static void prefs(File dir, String name, String entry) throws Exception {
        Files.write(new File(dir, name + ".xml").toPath(), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n    "
                + entry + "\n</map>\n").getBytes("UTF-8"));
    }

    @Test
    public void savedTokenLogsInAndTheLauncherStartStaysOnTheDashboard() throws Exception {
        ZipsActivity activity = Launch.start(null);
        Launch.await("dashboard, detecting", () -> activity.getCurrentFragment() instanceof DashboardFragment
                && ZDetection2.getCurrentState().engineState == ZEngineState.DETECTING);
    }
}
