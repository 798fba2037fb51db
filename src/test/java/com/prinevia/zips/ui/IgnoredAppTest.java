package com.prinevia.zips.ui;

import static com.prinevia.zips.ui.AppThreatsTest.await;
import static com.prinevia.zips.ui.AppThreatsTest.find;
import static com.prinevia.zips.ui.AppThreatsTest.install;
import static com.prinevia.zips.ui.AppThreatsTest.loginAndScan;
import static com.prinevia.zips.ui.AppThreatsTest.open;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.prinevia.standin.Console;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zips.R;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.RefreshThreatEvent;
import com.prinevia.zips.events2.ThreatEvent;
import com.prinevia.zips.ui.scanner.DetailAppFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Ignore on a sideloaded app's detail takes it off the Apps screen's list. */
@RunWith(RobolectricTestRunner.class)
public class IgnoredAppTest {

    @After
    public void tearDown() {
        Console.set("trm.severity.SIDELOADED_APP", "");
    }

    @Test
    public void ignoredSideloadedAppIsNotListed() throws Exception {
        Console.set("trm.severity.SIDELOADED_APP", "LOW");  // only low-severity sideloaded apps can be ignored
        install("com.example.side");

        loginAndScan();
        await(() -> find(ThreatType.SIDELOADED_APP, "com.example.side") != null);
        ZipsBus.post(RefreshThreatEvent.getInstance());
        await(() -> {
            ThreatEvent event = ZipsBus.getSticky(ThreatEvent.class);
            return event != null && event.getThreatStatus().getAppThreats().getInstalledSideLoaded().contains("com.example.side");
        });
        TextView listed = open(new DetailAppFragment()).getView().findViewById(R.id.apps_detail_sideloaded);
        assertTrue(listed.getText().toString().contains("com.example.side"));

        ThreatDetailFragment detail = open(ThreatDetailFragment.newInstance(find(ThreatType.SIDELOADED_APP, "com.example.side"), "Apps"));
        detail.getView().findViewById(R.id.apps_detail_ignore).performClick();

        listed = open(new DetailAppFragment()).getView().findViewById(R.id.apps_detail_sideloaded);
        assertFalse(listed.getText().toString().contains("com.example.side"));
    }
}
