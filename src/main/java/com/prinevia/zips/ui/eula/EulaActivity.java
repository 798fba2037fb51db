/*
 * Full-screen activity that shows the license text, taken from the app's license manager and
 * rendered as HTML, with a close button that finishes the activity.
 */
package com.prinevia.zips.ui.eula;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;

public class EulaActivity extends AppCompatActivity {

    View.OnClickListener closeListener = new EulaCloseListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eula_long_form);

        findViewById(R.id.eula_close).setOnClickListener(closeListener);

        ((TextView) findViewById(R.id.eula_body_long)).setText(Html
                .fromHtml(ZipsApp.getInstance().getEulaManager().getEulaText(getApplicationContext())));

        // Platform-specific binding runs only when the app's manager reports support; otherwise
        // the activity is left unbound.
        if (ZipsApp.getInstance().getBlackberryManager().isSupported()) {
            ZipsApp.getInstance().getBlackberryManager().bindActivity(this);
        }
    }

}
