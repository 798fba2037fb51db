/*
 * Activity that hosts a stack of fragments in main_container and swaps between a dashboard title
 * bar and a sub title bar. The stack lives in a retained BackStackFragment, so it survives
 * recreation. Push, pop and replace run as tasks on the UI thread. Each one removes the shown
 * fragment, adds the new top under the "ZFragment" tag, and calls updateTitle, which cross-fades
 * the title bars. The activity registers itself in currentNavigator from onCreate to onDestroy.
 */
package com.prinevia.zips.framework;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.prinevia.logging.Logger;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.ui.dashboard.DashboardFragment;

import java.util.Stack;

public class ZFrameworkFragmentActivity extends AppCompatActivity implements FragmentNavigator
{
        /**
         * Static so FrameworkUtils can reach the live activity. It is cleared in onDestroy only
         * while it still points at that activity.
         */
        static FragmentNavigator currentNavigator;

        /**
         * The same object as the retained BackStackFragment's backStack, assigned in onCreate. Its
         * top is the fragment on screen.
         */
        Stack<Fragment> fragmentStack;

        View baseTitleBar;
        View subTitleBar;

        private TextView baseTitleText;
        private TextView subTitleText;



        public enum AnimationDirection {FROM_LEFT, FROM_RIGHT, NONE}


        /**
         * Removes whichever fragment the manager finds under the "ZFragment" tag, unless it is the
         * one the caller removes itself. This avoids queuing two removals of the same fragment.
         */
        void removeExistingFragment(FragmentTransaction transaction, Fragment fragmentToBeRemoved) {
                Fragment oldFragment = null;

                oldFragment = getSupportFragmentManager().findFragmentByTag("ZFragment");

                if (oldFragment != null && oldFragment != fragmentToBeRemoved) {
                        transaction.remove(oldFragment);
                }
        }


        private void crossFade(View showMe, View hideMe)
        {
                log("  crossFade(): ");

                // Runs when the view is hidden or only partly faded in, for example mid-fade. A
                // view already fully visible is left untouched.
                if (showMe != null && (showMe.getVisibility() != View.VISIBLE || showMe.getAlpha() < 1f))
                {
                        FocusAfterFadeListener showAnimationListener = null;
                        if (ZipsApp.getInstance().isAccessibilityEnabled())
                        {
                                showAnimationListener = new FocusAfterFadeListener(this, showMe);
                        }
                        // Drop any pending fade-out so its end listener cannot hide this view.
                        showMe.animate().setListener(null).cancel();
                        showMe.setAlpha(0f);
                        showMe.setVisibility(View.VISIBLE);
                        // The fade runs 150 ms from alpha 0 to 1. The listener is null without
                        // accessibility, which also clears any earlier listener.
                        showMe.animate().alpha(1f).setDuration(150).setListener(showAnimationListener);
                }

                if (hideMe != null && hideMe.getVisibility() == View.VISIBLE)
                {
                        // Fades only a visible view, and sets it to GONE when the fade ends, so an
                        // already hidden bar gets no animation.
                        hideMe.animate().alpha(0f).setDuration(150).setListener(new HideOnAnimationEndListener(this, hideMe));
                }
        }

        private static void log(String fmt, Object... args)
        {
                Logger.logInfo("ZFrameworkFragmentActivity: " + fmt, args);
        }


        // Returns true when there is nothing left to pop
        boolean popTop(boolean animated)
        {
                // With [A, B], this pops B, shows A and returns false. With [A] or an empty stack,
                // nothing changes and it returns true.
                if (fragmentStack.size() <= 1)
                {
                        return true;
                }
                Fragment fragmentToBeRemoved = fragmentStack.pop();
                Fragment newTop = fragmentStack.peek();

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // These are the push animations reversed, so the old screen slides back in from
                // the side it left.
                if (animated) {
                        transaction.setCustomAnimations(
                                R.anim.z_slide_in_start,
                                R.anim.z_slide_out_end,
                                R.anim.z_slide_in_end,
                                R.anim.z_slide_out_start);
                }
                else {
                        transaction.setCustomAnimations(
                                R.anim.z_fade_in_fast,
                                R.anim.z_fade_out_fast,
                                R.anim.z_fade_in_fast,
                                R.anim.z_fade_out_fast);
                }
                removeExistingFragment(transaction, fragmentToBeRemoved);
                transaction.remove(fragmentToBeRemoved);
                // newTop was removed from the container when it was covered, so it is added again
                // here.
                transaction.add(R.id.main_container, newTop, "ZFragment");
                transaction.commitAllowingStateLoss();

                // updateTitle does not read the direction argument, so FROM_LEFT has no effect.
                updateTitle(newTop, AnimationDirection.FROM_LEFT);
                return false;
        }

        @Override
        public int getFragmentCount()
        {
                if (fragmentStack != null)
                {
                        return fragmentStack.size();
                }
                return 0;
        }

        @Override
        public void pushFragment(Fragment fragment)
        {
                pushFragment(fragment, true);
        }

        /**
         * Fragments that are not TitleProvider get an empty title.
         */
        protected void updateTitle(Fragment fragment, ZFrameworkFragmentActivity.AnimationDirection ignored)
        {
                CharSequence frgTitle = "";
                if (fragment instanceof TitleProvider)
                {
                        TitleProvider fragTitleProv = (TitleProvider) fragment;
                        frgTitle = fragTitleProv.getTitle(this);
                }

                // Only a DashboardFragment shows the base title bar. Every other fragment, and a
                // null one, shows the sub title bar.
                boolean isDash = fragment instanceof DashboardFragment;
                log("setTitle(): title=" + frgTitle + " isDash=" + isDash);

                View showMe = null;
                View hideMe = null;
                if (isDash)
                {
                        showMe = baseTitleBar;
                        hideMe = subTitleBar;

                        if (baseTitleText != null)
                        {
                                baseTitleText.setText(frgTitle);
                        }
                }
                else
                {
                        showMe = subTitleBar;
                        hideMe = baseTitleBar;

                        if (subTitleText != null)
                        {
                                subTitleText.setText(frgTitle);
                        }
                }

                crossFade(showMe, hideMe);
        }

        @Override
        public void pushFragment(Fragment fragment, boolean animated)
        {
                // runOnUiThread runs the task at once on the UI thread and posts it from any other
                // thread.
                runOnUiThread(new PushFragmentTask(this, fragment, animated));
        }


        @Override
        public void popFragment(boolean animated)
        {
                runOnUiThread(new PopFragmentTask(this, animated));
        }

        @Override
        public void addToStack(Fragment fragment)
        {
                // Puts the fragment on top of the stack with no transaction or title update.
                // getCurrentFragment and back handling see it even though nothing displays it.
                fragmentStack.add(fragment);
        }

        public void replaceFragment(Fragment fragment, boolean animated)
        {
                runOnUiThread(new ReplaceFragmentTask(this, animated, fragment));
        }

        public void navigateTo(Fragment fragment) {
                // Animates only when a fragment is already on top, so the first fragment appears
                // without a slide.
                replaceFragment(fragment, getCurrentFragment() != null);
        }

        public Fragment getCurrentFragment() {
                return fragmentStack.isEmpty() ? null : fragmentStack.peek();
        }

        @Override
        public void onBackPressed()
        {
                Fragment topFragment = getCurrentFragment();
                // The top fragment gets the first chance at the back press. When it returns true,
                // the stack is left as is.
                if (topFragment != null && topFragment instanceof BackPressHandler)
                {
                        BackPressHandler handler = (BackPressHandler) topFragment;
                        if (handler.handleBackPress())
                        {
                                return;
                        }
                }
                // Called directly, not posted, since back presses arrive on the UI thread. Only
                // when nothing is left to pop does the default back behaviour run.
                if(popTop(true))
                {
                        super.onBackPressed();
                }

        }



        @Override()
        public void onCreate(Bundle savedInstanceState)
        {
                super.onCreate(savedInstanceState);

                currentNavigator = this;

                // A retained BackStackFragment from before recreation is found again under
                // "backstack". Otherwise a new one is added without a view.
                BackStackFragment backstackAttacher = (BackStackFragment) getSupportFragmentManager().findFragmentByTag("backstack");
                if (backstackAttacher == null) {
                        backstackAttacher = new BackStackFragment();
                        getSupportFragmentManager().beginTransaction().add(backstackAttacher, "backstack").commitAllowingStateLoss();
                }
                // The stack is taken from the instance immediately, so it is usable even though
                // the add above commits later.
                fragmentStack = backstackAttacher.backStack;

                // The layout must contain base_title and sub_title, since their text views are
                // looked up without a null check.
                setContentView(R.layout.zframework_container);

                baseTitleBar = findViewById(R.id.base_title);
                baseTitleText = (TextView) baseTitleBar.findViewById(R.id.base_title_text);
                subTitleBar  = findViewById(R.id.sub_title);
                subTitleText = (TextView) subTitleBar.findViewById(R.id.sub_title_text);
        }

        @Override
        protected void onDestroy() {
                super.onDestroy();

                // Only clear the current instance if it still refers to this activity
                if (currentNavigator == this)
                {
                        // Leaves a newer activity that has already registered itself untouched.
                        currentNavigator = null;
                }
        }

        @Override
        protected void onResume()
        {
                super.onResume();
                // On an empty stack this is null, which updateTitle treats like any non-dashboard
                // fragment: it shows the sub title bar with an empty title.
                Fragment currentFragment = fragmentStack.isEmpty() ? getCurrentFragment() : fragmentStack.peek();
                updateTitle(currentFragment, ZFrameworkFragmentActivity.AnimationDirection.NONE);
        }

}
