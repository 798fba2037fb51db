/*
 * Handles a tap on one browser icon in the chooser built by SIUrlCheckActivity.findBrowser. If the
 * shared "use as default" box is checked, the intent's target package is saved as the default
 * browser preference. The activity then opens the URL in that package.
 */
package com.prinevia.zips.insight;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.prinevia.zips.ZipsPreferences;

class BrowserChoiceClickListener implements View.OnClickListener {
    final SIUrlCheckActivity activity;
    final CheckBox checkBox;
    final Intent intent;

    BrowserChoiceClickListener(SIUrlCheckActivity activity, CheckBox checkBox, Intent intent) {
        this.activity = activity;
        this.checkBox = checkBox;
        this.intent = intent;
    }

    @Override
    public void onClick(View view) {
        if (checkBox.isChecked()) {
            SIUrlCheckActivity.log("\tSetting default: " + intent.getPackage());
            ZipsPreferences.setString("default_browser", intent.getPackage());
        }

        activity.launchBrowser(intent.getPackage());
    }
}
