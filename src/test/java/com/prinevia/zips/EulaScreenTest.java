package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.prinevia.zdetection.service.ZPermissionCheckActivity;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.eula.EulaManager;
import com.prinevia.zips.events2.SetUIEvent;
import com.prinevia.zips.ui.activation.ActivationFragment;
import com.prinevia.zips.ui.eula.EulaFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start of a fresh install: the EULA screen, whose Accept and Decline buttons reach EulaManager
 * and ZipsApp; accepted, the app moves on to Activation.
 */
@RunWith(RobolectricTestRunner.class)
public class EulaScreenTest {

    private ZipsActivity startOnEula() {
        ZipsActivity activity = Robolectric.buildActivity(ZipsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof EulaFragment);
        return activity;
    }

    @Test
    public void acceptingIsRememberedAndMovesOnToActivation() throws InterruptedException {
        // The permission step is answered beforehand, as a user who granted them already would.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        ZipsActivity activity = startOnEula();

        activity.findViewById(R.id.eula_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        EulaManager eula = eulaManager();
        assertTrue(eula.isEulaAccepted());
        assertFalse(eula.requiresEulaAcceptance());
        assertNotSame(SetUIEvent.EULA, ZipsBus.getSticky(SetUIEvent.class));
        assertFalse(activity.getCurrentFragment() instanceof EulaFragment);

        // The permission check finds everything granted; with no credentials the login path is then
        // cancelled on a worker thread, and the user lands on Activation.
        Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(ZPermissionCheckActivity.class, check).setup();
        for (int i = 0; i < 100 && !(activity.getCurrentFragment() instanceof ActivationFragment); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.getCurrentFragment() instanceof ActivationFragment);
    }

    /** Decline is recorded and leads out of the app as Back does: the exit confirmation shows. */
    @Test
    public void decliningIsRecordedAndAsksToLeave() {
        ZipsActivity activity = startOnEula();

        activity.findViewById(R.id.eula_decline).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        EulaManager eula = eulaManager();
        assertTrue(eula.isEulaDeclined());
        assertTrue(eula.requiresEulaAcceptance());
        // Once declined, the pending-EULA notification is no longer offered on stop/locale change.
        assertFalse(eula.shouldShowEulaNotification());

        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals(activity.getString(R.string.eula_decline_title),
                ((TextView) confirm.findViewById(R.id.dialog_title)).getText().toString());
    }

    private static EulaManager eulaManager() {
        return ((ZipsApp) RuntimeEnvironment.getApplication()).eulaManager;
    }
}
