package com.prinevia.zips.locator;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.prinevia.standin.Console;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.ui.activation.StatusRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The domain login: the work e-mail typed into StatusRequest goes to the locator (the local
 * stand-in), which finds the tenant for a domain it knows and refuses one it doesn't.
 */
@RunWith(RobolectricTestRunner.class)
public class DomainLoginTest {

    private static LocatorResponse locate(String email) throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        StatusRequest screen = new StatusRequest();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        ((EditText) screen.getView().findViewById(R.id.domain_login_email)).setText(email);
        screen.getView().findViewById(R.id.domain_login_continue).performClick();
        for (int i = 0; i < 400 && ZipsBus.getSticky(LocatorStateEvent.class).getState() != LocatorStateEvent.LocatorState.COMPLETE; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertEquals(LocatorStateEvent.LocatorState.COMPLETE, ZipsBus.getSticky(LocatorStateEvent.class).getState());
        return ZipsApp.getInstance().getLocatorManager().getLastResponse();
    }

    @Test
    public void knownDomainFindsItsTenantAndUnknownIsRefused() throws Exception {
        Console.set("http.standins", "true");
        LocatorResponse found = locate("someone@mail.standin.test");
        assertEquals(200, found.getCode());
        assertEquals("standin-tenant", found.getTenantId());
        assertEquals(LocatorAuthMethod.AuthType.OKTA_IDENTITY, found.getPrimaryAuthMethod().getAuthType());

        ZipsApp.getInstance().getLocatorManager().reset();
        assertEquals(404, locate("someone@elsewhere.test").getCode());
    }
}
