/*
 * Shows the two-page site-insight tutorial and reports its outcome on the bus. onCreateView finds
 * both pages and wires skip on each. It also sets the share-link, long-press and show-me
 * listeners, fills the app name into the step-three text, and registers for sticky TutorialEntry
 * events. A SITE_INSIGHT entry arriving while page two is visible makes the fragment unregister
 * and post a COMPLETED entry, so it reacts at most once.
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
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.tutorial.TutorialEntry;
import com.prinevia.zips.tutorial.TutorialState;
import com.prinevia.zips.tutorial.TutorialType;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Displays the tutorial for site insight.
 */
public class SiteInsightTutorialFragment extends Fragment {

    View page1;
    View page2;
    private final View.OnClickListener skipClickListener = new SiteInsightSkipClickListener(this);

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.site_insight_tutorial, container, false);
        page1 = view.findViewById(R.id.phish_page1);
        page1.findViewById(R.id.skip_site_insight).setOnClickListener(skipClickListener);

        page2 = view.findViewById(R.id.phish_page2);
        page2.findViewById(R.id.skip_site_insight).setOnClickListener(skipClickListener);
        ((TextView) page2.findViewById(R.id.afw_step_three_message)).setText(
                getString(R.string.afw_step_three_message, getString(R.string.app_name)));
        page2.findViewById(R.id.share_link).setOnClickListener(
                new SiteInsightShareClickListener(this));
        ((TextView) page2.findViewById(R.id.afw_try_now_message)).setOnLongClickListener(
                new ShareDialogLongClickListener(this));

        view.findViewById(R.id.show_me).setOnClickListener(new SiteInsightShowMeClickListener(this));
        // Registered here and unregistered in onDestroy rather than onStop, so entries still reach
        // it while the fragment is alive but off screen.
        ZipsBus.register(this);
        return view;
    }

    @Override
    public void onDestroy() {
        ZipsBus.unregister(this);
        super.onDestroy();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(final TutorialEntry event) {
        // Registration happens only in onCreateView, after page2 is set, so page2 is non-null
        // here. isAdded drops entries that arrive once the fragment is no longer attached.
        if (isAdded() && event.getType() == TutorialType.SITE_INSIGHT && page2.getVisibility() == View.VISIBLE) {
            // the second page is showing, so complete the site insight tutorial
            ZipsBus.unregister(this);
            ZipsBus.post(TutorialEntry.of(TutorialType.SITE_INSIGHT,
                            TutorialState.COMPLETED));
        }
    }

    static void log(final String text) {
        Logger.logInfo("SiteInsightTutorialFragment: " + text);
    }
}
