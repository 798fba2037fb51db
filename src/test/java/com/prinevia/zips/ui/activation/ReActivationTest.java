package com.prinevia.zips.ui.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zips.Launch;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Logged in through the README's link, the user opens an activation token link: Activation warns
 * that the device is activated already, and accepting logs out and logs in with the new link,
 * whose licence no vendor key verifies.
 */
@RunWith(RobolectricTestRunner.class)
public class ReActivationTest {

    @Test
    public void acceptedWarningLogsInWithTheNewLink() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ZipsActivity activity = Launch.start("zips://fgnaqva-npgvingvba-8?rh-8");
        Launch.await("logged in", ZDetection2::isCloudRunning);

        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zips://x/activation?token=standin-licence")));
        Launch.await("warning", () -> activity.getCurrentFragment() instanceof ActivationFragment && activity.getCurrentFragment().isResumed());
        ActivationFragment screen = (ActivationFragment) activity.getCurrentFragment();
        assertNotEquals("Activation warning", screen.messageView.getText().toString());
        assertNotEquals("Activation warning button", screen.activateButtonText.getText().toString());

        screen.activateButton.performClick();
        Launch.await("refused", () -> ZDetection2.getCurrentState().errorState == ZErrorState.LICENSE_INVALID);
        assertEquals(ZCloudState.NOT_RUNNING, ZDetection2.getCurrentState().cloudState);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView error = activity.findViewById(R.id.error_text);
        assertEquals(context.getString(R.string.activationInvalid), error.getText().toString());
        assertTrue(error.isShown());
    }
}
