/*
 * Shows a small dialog-styled activity whose title, body, optional countdown and optional task all
 * come from intent extras. onCreate reads the extras, fills the layout, schedules an automatic
 * close when the timer is positive, and attaches listeners to the OK and override buttons. Closing
 * through finish runs the task once before the activity ends.
 */
package com.prinevia.zips.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prinevia.zips.R;

import java.io.Serializable;

public class BackgroundDialogActivity extends AppCompatActivity {

    /**
     * The task travels inside the intent as an extra, which is why it must be Serializable.
     */
    public abstract static class BackgroundTask implements Runnable, Serializable {
    }

    String titleText;
    String bodyText;
    BackgroundTask task;
    int timerSeconds;

    @Override
    public void finish() {
        // Guards against a second finish call, for example from both the timer and the OK button,
        // so the task never runs twice.
        if (isFinishing()) {
            return;
        }
        // The optional task runs once, right before the dialog closes.
        if (task != null) {
            task.run();
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleText = getIntent().getStringExtra("bg_title_text");
        bodyText = getIntent().getStringExtra("bg_body_text");
        task = (BackgroundTask) getIntent().getSerializableExtra("bg_runnable_task");
        try {
            // The timer arrives as a string extra; a missing or non-numeric value throws here and
            // leaves timerSeconds at 0, so no auto-close is scheduled.
            timerSeconds = Integer.parseInt(getIntent().getStringExtra("bg_timer"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        setContentView(R.layout.bg_dialog);

        TextView tvBody = (TextView) findViewById(R.id.body_text);
        TextView tvTitle = (TextView) findViewById(R.id.title_text);
        tvBody.setText(bodyText);
        tvTitle.setText(titleText);

        if (timerSeconds > 0) {
            Handler handler = new Handler();
            // Converts seconds to milliseconds, e.g. a timer of 5 posts the close 5000 ms later.
            handler.postDelayed(new DialogFinishRunnable(this), timerSeconds * 1000);
        }
        Button ok = (Button) findViewById(R.id.button_ok);
        ok.setOnClickListener(new DialogFinishClickListener(this));
        Button override = (Button) findViewById(R.id.button_override);
        override.setOnClickListener(new DialogDismissClickListener(this));
        // The override button appears only when there is a task.
        if (task == null) {
            override.setVisibility(View.GONE);
        }
    }

}
