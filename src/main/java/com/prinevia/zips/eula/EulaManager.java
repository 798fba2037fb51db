/*
 * Stores the user's EULA decision in the private eula_status preferences and answers whether
 * acceptance is still required or a notification should be shown. Accept and decline events arrive
 * from the bus on the posting thread, and each one rewrites both the accepted and declined flags.
 * When the app has no EULA body, acceptance defaults to true and is never required. The
 * constructor registers the instance on the bus, so creating one is enough to start recording
 * decisions.
 */
package com.prinevia.zips.eula;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.logging.Logger;
import com.prinevia.zips.R;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events.messages.EulaAcceptedEvent;
import com.prinevia.zips.events.messages.EulaDeclinedEvent;
import com.prinevia.zips.ui.util.FeatureFlags;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EulaManager implements EulaTextProvider {
    private Context context;

    public EulaManager(Context context) {
        this.context = context;
        ZipsBus.register(this);
    }

    private void log(String string) {
        Logger.logInfo("EulaManager(): " + string);
    }

    private void saveAcceptedState(boolean accepted) {
        log("saveEulaAcceptedState: " + accepted);
        SharedPreferences prefs = context.getSharedPreferences("eula_status", Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so
        // reads right after this see the new value.
        prefs.edit().putBoolean("eula_accepted", accepted).apply();
        // eula_declined is kept in a separate edit: accepting resets it, declining sets it.
        prefs.edit().putBoolean("eula_declined", !accepted).apply();

    }


    @Override
    public String getEulaText(Context context) {
        // Joins the two body strings with nothing in between and uses the passed context, not the
        // stored one.
        return context.getString(R.string.eula_body) + context.getString(R.string.eula_body_2);
    }

    public boolean isEulaAccepted() {
        SharedPreferences prefs = context.getSharedPreferences("eula_status", Context.MODE_PRIVATE);
        // With no stored value, this returns true when there is no EULA body and false when there
        // is one.
        return prefs.getBoolean("eula_accepted", !FeatureFlags.hasEulaBody(context));
    }

    public boolean isEulaDeclined() {
        SharedPreferences prefs = context.getSharedPreferences("eula_status", Context.MODE_PRIVATE);
        boolean isDeclined = prefs.getBoolean("eula_declined", false);
        log("getSavedEulaDeclinedState():" + isDeclined);
        return isDeclined;
    }

    public boolean requiresEulaAcceptance() {
        // Example: with a EULA body and no stored decision, isEulaAccepted() is false, so this
        // returns true.
        boolean required = FeatureFlags.hasEulaBody(context) && !isEulaAccepted();
        log("requiresEulaAcceptance(): " + required);
        return required;
    }

    public boolean shouldShowEulaNotification() {
        // Example: after a decline, accepted is false and declined is true, so acceptance is still
        // required but no notification is shown.
        boolean shouldShow = requiresEulaAcceptance() && !isEulaDeclined();
        log("shouldShowEulaNotification():" + shouldShow);
        return shouldShow;
    }

    /**
     * Priority 1 puts this ahead of default-priority POSTING subscribers, so the state is saved
     * before they handle the event.
     */
    @Subscribe(priority = 1, threadMode = ThreadMode.POSTING)
    public void onEvent(EulaAcceptedEvent event) {
        log("onEvent:" + event.toString());
        saveAcceptedState(true);
    }

    @Subscribe(priority = 1, threadMode = ThreadMode.POSTING)
    public void onEvent(EulaDeclinedEvent event) {
        log("onEvent:" + event.toString());
        saveAcceptedState(false);
    }
}
