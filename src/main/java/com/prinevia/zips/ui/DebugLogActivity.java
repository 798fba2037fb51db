/*
 * Hosts the debug log screen. start launches it from any context and adds FLAG_ACTIVITY_NEW_TASK,
 * which a non-activity context requires. onCreate inflates the layout, adds a DebugLogFragment to
 * the log container, wires the close button, and binds the activity to the Blackberry manager when
 * that manager is supported.
 */
package com.prinevia.zips.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.prinevia.logging.Logger;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;

public class DebugLogActivity extends AppCompatActivity {

    public static void start(Context context) {
        log("displayLogs():");
        Intent intent = new Intent(context, DebugLogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void log(String format, Object... args) {
        Logger.logInfo("DebugLogActivity: " + format, args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate();");

        setContentView(R.layout.display_logs_activity);

        // The container check lets a layout without log_container skip the fragment setup.
        if (findViewById(R.id.log_container) != null) {
            // On recreation the fragment manager restores the existing fragment, so adding another
            // would duplicate it; this early return also skips the close button and manager
            // binding below.
            if (savedInstanceState != null) {
                return;
            }
            DebugLogFragment fragment = new DebugLogFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.log_container, fragment)
                    .commit();
        }

        View view = findViewById(R.id.logs_close);
        if (view != null) {
            view.setOnClickListener(new DebugLogFinishClickListener(this));
        }

        if (ZipsApp.getInstance().getBlackberryManager().isSupported()) {
            ZipsApp.getInstance().getBlackberryManager().bindActivity(DebugLogActivity.this);
        }
    }

}
