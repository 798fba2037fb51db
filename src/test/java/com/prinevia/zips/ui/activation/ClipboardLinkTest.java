package com.prinevia.zips.ui.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.prinevia.cloud.ZDetection2;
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
 * A fresh start lands on Activation, which finds an activation token link on the clipboard and
 * logs in with it at once; the link carries a licence, which no vendor key verifies, and the screen
 * shows the refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipboardLinkTest {

    @Test
    public void clipboardLinkShowsItsResult() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setText("zips://x/activation?token=standin-licence");
        ZipsActivity activity = Launch.start(null);
        Launch.await("refused", () -> ZDetection2.getCurrentState().errorState == ZErrorState.LICENSE_INVALID
                && activity.getCurrentFragment() instanceof ActivationFragment);
        // the screen's fades run out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        ActivationFragment screen = (ActivationFragment) activity.getCurrentFragment();
        assertNotEquals("Activation message", screen.messageView.getText().toString());
        TextView error = activity.findViewById(R.id.error_text);
        assertEquals(context.getString(R.string.activationInvalid), error.getText().toString());
        assertTrue(error.isShown());
    }
}
