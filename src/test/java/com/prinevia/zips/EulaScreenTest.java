package com.prinevia.zips;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.eula.EulaManager;
import com.prinevia.zips.events2.SetUIEvent;
import com.prinevia.zips.ui.eula.EulaFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The EULA screen of a fresh install: its Accept and Decline buttons reach EulaManager and ZipsApp.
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
    public void acceptingIsRememberedAndMovesOn() {
        ZipsActivity activity = startOnEula();

        activity.findViewById(R.id.eula_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        EulaManager eula = eulaManager();
        assertTrue(eula.isEulaAccepted());
        assertFalse(eula.requiresEulaAcceptance2());
        assertNotSame(SetUIEvent.EULA, ZipsBus.getSticky(SetUIEvent.class));
        assertFalse(activity.getCurrentFragment() instanceof EulaFragment);
    }

    @Test
    public void decliningIsRecorded() {
        ZipsActivity activity = startOnEula();

        activity.findViewById(R.id.eula_decline).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        EulaManager eula = eulaManager();
        assertTrue(eula.isEulaDeclined());
        assertTrue(eula.requiresEulaAcceptance2());
        // Once declined, the pending-EULA notification is no longer offered on stop/locale change.
        assertFalse(eula.shouldShowEulaNotification2());
    }

    private static EulaManager eulaManager() {
        return ((ZipsApp) RuntimeEnvironment.getApplication()).eulaManager;
    }
}
