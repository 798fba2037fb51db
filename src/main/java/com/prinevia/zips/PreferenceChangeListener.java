/*
 * Reacts to changes in the app's shared preferences. The danger-zone key reinitialises that
 * feature, and the three phishing keys restart the insight manager. The download-date key shows
 * the tutorial screen, posts a tutorial notification or cancels that notification. Every changed
 * key is then posted on ZipsBus as a statistics event: a count when stored as a long, otherwise a
 * detail when stored as a string.
 */
package com.prinevia.zips;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.SetUIEvent;
import com.prinevia.zips.events2.ZipsStatisticsEvent;

class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener
{
    final ZipsApp app;

    PreferenceChangeListener(ZipsApp app)
    {
        this.app = app;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key)
    {
        ZipsApp.logDebug("onSharedPreferenceChanged(): " +  key);

        try
        {
            if (TextUtils.equals(key, "STAT_DANGERZONE_ENABLED"))
            {
                app.initializeDangerZone();
            }
            else if (TextUtils.equals(key, "STAT_PHISHING_URL_SHARING") ||
                    TextUtils.equals(key, "STAT_PHISHING_LOCAL_VPN") ||
                    TextUtils.equals(key, "STAT_PHISHING_LOCAL_VPN_USER_CONTROL"))
            {
                app.insightManager.start();
            }
            else if (TextUtils.equals(key, "STAT_TRM_DOWNLOAD_DATE"))
            {
                if (app.tokenStore.getPendingTutorials(app.getApplicationContext()).size() > 0)
                {
                    ZipsApp.logDebug("\tNeeds Tutorial");
                    SetUIEvent event = ZipsBus.getSticky(SetUIEvent.class);
                    // On the visible dashboard the UI switches straight to the tutorial. Otherwise
                    // a notification is posted, unless the tutorial is already the sticky UI
                    // state.
                    if (app.isAppShowing() && event == SetUIEvent.DASHBOARD)
                    {
                        ZipsBus.post(SetUIEvent.TUTORIAL);
                    }
                    else
                    {
                        if (event != SetUIEvent.TUTORIAL)
                        {
                            Intent intent = app.tokenStore.createIntent(app.getApplicationContext());
                            app.showTutorialNotification(intent);
                        }
                    }
                }
                else
                {
                    // With no pending tutorials, any notification posted under the tutorial layout
                    // id is removed.
                    app.cancelNotification(R.layout.zips_tutorial);
                }
            }

            // SharedPreferences.getLong throws ClassCastException when the stored value is not a
            // long, which moves control to the string attempt below; a removed key yields -1.
            long value = sharedPreferences.getLong(key, -1L);
            ZipsStatisticsEvent event = ZipsStatisticsEvent.ofCount(key, value);
            ZipsBus.post(event);
        }
        catch (ClassCastException e)
        {
            try
            {
                String value = sharedPreferences.getString(key, "");
                ZipsStatisticsEvent event = ZipsStatisticsEvent.ofDetail(key, value);
                ZipsBus.post(event);
            }
            catch (ClassCastException e2)
            {
                // Values that are neither long nor string, such as booleans, are only logged.
                ZipsApp.logDebug("\tkey:" + key + " is an unknown type of ZipsStatistics.");
            }
        }
    }
}
