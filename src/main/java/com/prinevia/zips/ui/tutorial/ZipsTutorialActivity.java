/*
 * Runs the pending tutorials as pages of a ViewPager that cannot be swiped, and ends with an exit
 * dialog. onCreate asks the token store which tutorials are pending and builds one page per known
 * type, site insight first and then AFW. If nothing is pending it finishes at once. Pages report
 * completion or skipping by posting a TutorialEntry. onEvent stores the result, then advances to
 * the next page after a delay or, on the last page, fades in the exit pane and the end dialog,
 * whose OK button finishes the activity. Back always shows that dialog instead of leaving.
 */
package com.prinevia.zips.ui.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.prinevia.logging.Logger;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.tutorial.TutorialEntry;
import com.prinevia.zips.tutorial.TutorialState;
import com.prinevia.zips.tutorial.TutorialType;
import com.prinevia.zips.ui.util.ViewAnimator;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handles the display of the tutorial to guide user through the app.
 */
public class ZipsTutorialActivity extends AppCompatActivity {

    private static void log(final String text, final Object... values) {
        Logger.logInfo("ZipsTutorialActivity: " + text, values);
    }

    /**
     * Also read and advanced by NextPageRunnable.
     */
    ViewPager viewPager;
    private TutorialPagerAdapter pagerAdapter;
    private View endDialog;
    private View exitPane;

    /**
     * The pane is raised before the dialog so the dialog ends up stacked above it. A new OK
     * listener is attached every time the dialog is shown.
     */
    final void showExitDialog() {
        log("showExitDialog()");
        exitPane.bringToFront();
        ViewAnimator.fadeInView(exitPane, 60);
        endDialog.bringToFront();
        ViewAnimator.fadeInView(endDialog, 200);
        endDialog.findViewById(R.id.ok_button).setOnClickListener(
                new FinishActivityClickListener(this));
    }

    @Override
    public void onBackPressed() {
        log("onBackPressed()");
        showExitDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zips_tutorial);
        // The layout id doubles as the id passed to cancelNotification.
        ZipsApp.getInstance().cancelNotification(R.layout.zips_tutorial);

        final List<Fragment> fragments = new ArrayList<>();
        final List<TutorialType> pages =
                ZipsApp.getInstance().getTokenStore().getPendingTutorials(getApplicationContext());
        // Only SITE_INSIGHT and AFW_PERSONAL produce pages. If the list holds only other types,
        // fragments stays empty and the pager is set up with zero pages.
        if (pages.size() > 0) {
            if (pages.contains(TutorialType.SITE_INSIGHT)) {
                fragments.add(new SiteInsightTutorialFragment());
            }
            if (pages.contains(TutorialType.AFW_PERSONAL)) {
                fragments.add(new AfwTutorialFragment());
            }
            pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager(), fragments);
            viewPager = (ViewPager) findViewById(R.id.tutorial_pager);
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(new TutorialPageChangeListener(this));
            // Touches on the pager are swallowed, so swiping cannot change pages.
            viewPager.setOnTouchListener(new ConsumeTouchListener(this));
        } else {
            // we don't have any tutorial pages to display, so complete this activity now.
            finish();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(final TutorialEntry event) {
        log("onEvent:" + event.toString());
        // Relies on viewPager and pagerAdapter, which onCreate sets only when tutorials are
        // pending.
        log("\tcurrent: " + viewPager.getCurrentItem());
        log("\tcount: " + pagerAdapter.getCount());

        // Every entry's result is stored, whatever its state, before deciding whether to move on.
        ZipsApp.getInstance().getTokenStore().reportResult(getApplicationContext(),
                        event.getType(), event.getResult());

        if (event.getResult() == TutorialState.COMPLETED ||
                event.getResult() == TutorialState.SKIPPED) {
            // With two pages, an entry on page 0 passes 0 < 1 and moves to page 1 after 500 ms. On
            // page 1 the check fails and the end-dialog path runs.
            if (viewPager.getCurrentItem() < pagerAdapter.getCount() - 1) {
                viewPager.postDelayed(new NextPageRunnable(this), 500);
            } else {
                // we finished the last page, so display the end dialog
                exitPane.bringToFront();
                // The pane fades in now and the dialog follows 100 ms later through
                // ShowExitDialogRunnable. That runnable calls showExitDialog, which fades the pane
                // in again before raising the dialog.
                ViewAnimator.fadeInView(exitPane, 60);
                endDialog.postDelayed(new ShowExitDialogRunnable(this), 100);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ZipsBus.register(this);
        // Looked up on every start; showExitDialog and the last-page branch of onEvent depend on
        // these two views.
        endDialog = findViewById(R.id.tutorial_end_dialog);
        exitPane = findViewById(R.id.tutorial_exit_pane);
    }

    @Override
    public void onStop() {
        super.onStop();
        // While stopped the activity is unregistered, so entries posted in that time are not
        // delivered to it then.
        ZipsBus.unregister(this);
    }
}
