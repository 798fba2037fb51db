package com.prinevia.zips.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.prinevia.zips.AppStart.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.widget.TextView;

import com.prinevia.threat.checks.PasscodeCheck;
import com.prinevia.zips.R;
import com.prinevia.zips.AppStart;
import com.prinevia.zips.ZipsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The open Dashboard follows the stored threats: the provider notifies its threats URI, and the
 * app's observer on the app-threats URI below it refreshes the shield, its text and the tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardThreatsTest {

    @Test
    public void dashboardChangesWhenAThreatArrivesAndWhenItIsMitigated() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Application.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsDeviceSecure(true);
        ZipsActivity activity = AppStart.toDashboard();
        assertTrue(activity.getCurrentFragment() instanceof DashboardFragment);
        TextView status = activity.findViewById(R.id.sheild_item).findViewById(R.id.status_text);
        String protectedText = app.getString(R.string.zips_is_protecting_your_device_);
        assertEquals(protectedText, status.getText().toString());

        // the user removes the screen lock, and later sets one again
        shadowOf(keyguard).setIsDeviceSecure(false);
        new PasscodeCheck().dispatch(app, null);
        String detected = app.getString(R.string.threats_detected, 1);
        await(() -> detected.equals(status.getText().toString()));
        assertEquals(detected, status.getText().toString());

        shadowOf(keyguard).setIsDeviceSecure(true);
        new PasscodeCheck().dispatch(app, null);
        await(() -> protectedText.equals(status.getText().toString()));
        assertEquals(protectedText, status.getText().toString());
    }
}
