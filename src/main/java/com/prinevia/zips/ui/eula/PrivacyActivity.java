/*
 * Activity that shows the privacy text, read from a string resource and rendered as HTML, with a
 * close button that finishes the activity.
 */
package com.prinevia.zips.ui.eula;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.prinevia.zips.R;

public class PrivacyActivity extends AppCompatActivity {

    View.OnClickListener closeListener = new PrivacyCloseListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_long_form);

        // The close button uses the license screen's view id, so the privacy layout has to define
        // a view with that id.
        findViewById(R.id.eula_close).setOnClickListener(closeListener);

        ((TextView) findViewById(R.id.privacy_body)).setText(Html.fromHtml(getString(R.string.privacy_body)));

    }

}
