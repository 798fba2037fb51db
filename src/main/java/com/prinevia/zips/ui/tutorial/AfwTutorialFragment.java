/*
 * Shows the three-page AFW personal tutorial inside the tutorial pager. onCreateView looks up the
 * pages and wires the skip buttons on pages one and two to one skip listener. The next, show-me
 * and got-it buttons all share one AfwNextClickListener. It then fills the app name into each
 * page's text. The next listener reads the page fields' visibility to tell which page is showing,
 * so those fields must be set before any button can be tapped.
 */
package com.prinevia.zips.ui.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinevia.logging.Logger;
import com.prinevia.zips.R;

/**
 * Handles displaying the AFW tutorial.
 */
public class AfwTutorialFragment extends Fragment {

    View page1;
    View page2;
    View page3;
    /**
     * Field initialisers run before onCreateView, so both listeners already exist when they are
     * wired there. The page fields they read are only set inside onCreateView.
     */
    private final View.OnClickListener skipClickListener = new AfwSkipClickListener(this);
    private final View.OnClickListener nextClickListener = new AfwNextClickListener(this);

    static void log(final String text) {
        Logger.logInfo("AfwTutorialFragment: " + text);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.afw_tutorial, container, false);
        page1 = view.findViewById(R.id.afw_page1);
        page2 = view.findViewById(R.id.afw_page2);
        page3 = view.findViewById(R.id.afw_page3);
        // The skip id appears on both page one and page two, so each lookup is scoped to its own
        // page view; page three has no skip button wired.
        page1.findViewById(R.id.skip_afw).setOnClickListener(skipClickListener);
        page2.findViewById(R.id.skip_afw).setOnClickListener(skipClickListener);
        page1.findViewById(R.id.next).setOnClickListener(nextClickListener);
        page2.findViewById(R.id.show_me).setOnClickListener(nextClickListener);
        page3.findViewById(R.id.got_it).setOnClickListener(nextClickListener);
        bindTexts();

        return view;
    }

    // Fills the app name into the texts of each page
    private void bindTexts() {
        // Each string resource takes the app name as its format argument through getString(id,
        // args).
        final String appName = getString(R.string.app_name);
        ((TextView) page1.findViewById(R.id.afw_tutorial_intro)).setText(
                getString(R.string.afw_tutorial_intro, appName));
        ((TextView) page2.findViewById(R.id.afw_tutorial_download)).setText(
                getString(R.string.afw_tutorial_download, appName));
        ((TextView) page3.findViewById(R.id.afw_tutorial_google_play)).setText(
                getString(R.string.afw_tutorial_google_play, appName));
    }
}
