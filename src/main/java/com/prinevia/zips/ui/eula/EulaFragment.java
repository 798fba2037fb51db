/*
 * Fragment that shows the license text as rendered HTML with accept and decline buttons, and hides
 * the top bar. Tapping the text opens the full-screen license activity. Each button listener holds
 * this fragment, which lets the decline path reach the hosting activity.
 */
package com.prinevia.zips.ui.eula;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinevia.logging.Logger;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.framework.BaseFragment;

/**
 * Shows the license agreement with accept and decline buttons
 */
public class EulaFragment extends BaseFragment {

    // Logging helper
    protected void logDebug(String message, Object... args) {
        Logger.logInfo("LoginFragment:" + message, args);
    }

    @Override
    public boolean isTopBarShown() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logDebug("onCreateView");

        // With a null root, layout parameters on the layout's root element are not resolved
        // against the container; the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.eula_fragment, null);

        ((TextView) view.findViewById(R.id.eula_body)).setText(Html
                .fromHtml(ZipsApp.getInstance().getEulaManager().getEulaText(getContext())));

        // The body text is also a link: tapping it opens the same license text in its own
        // activity.
        view.findViewById(R.id.eula_body).setOnClickListener(new EulaOpenListener(this));

        // Accept and decline post bus events; decline then leaves as Back does.
        view.findViewById(R.id.eula_accept).setOnClickListener(new EulaAcceptListener(this));

        view.findViewById(R.id.eula_decline).setOnClickListener(new EulaDeclineListener(this));

        return view;
    }

}
