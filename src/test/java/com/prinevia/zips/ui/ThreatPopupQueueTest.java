package com.prinevia.zips.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A threat popup started while one is open waits in that popup and shows after a back press. */
@RunWith(RobolectricTestRunner.class)
public class ThreatPopupQueueTest {

    private static Intent popup(Context ctx, String title) {
        return new Intent(ctx, ThreatPopupActivity.class).putExtra("bg_title", title).putExtra("bg_severity", "CRITICAL")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void secondPopupIsQueued() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ActivityController<ThreatPopupActivity> open = Robolectric.buildActivity(ThreatPopupActivity.class, popup(ctx, "Rogue access point")).setup();

        // Android hands a start of the activity on top to its onNewIntent when the manifest makes it singleTop
        ActivityInfo info = ctx.getPackageManager().getActivityInfo(new ComponentName(ctx, ThreatPopupActivity.class), 0);
        if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            open.newIntent(popup(ctx, "Malicious app"));
        }

        open.get().onBackPressed();
        assertFalse(open.get().isFinishing());
        assertEquals("Malicious app", open.get().getIntent().getStringExtra("bg_title"));
        open.get().onBackPressed();
        assertTrue(open.get().isFinishing());
    }
}
