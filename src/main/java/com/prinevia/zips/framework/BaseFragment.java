/*
 * Base fragment that adapts the host activity's top bar to each screen. Subclasses override
 * isTopBarShown and isActionContainerVisible. The lifecycle callbacks then apply these to the
 * activity's topbar_bg view and the action_container inside it: onActivityCreated sets both, and
 * onResume sets only the action container. Each instance is retained across configuration changes
 * and reports an options menu. onDetach clears the child fragment manager field, which is looked
 * up by reflection once at class load.
 */
package com.prinevia.zips.framework;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.prinevia.zips.R;

import java.lang.reflect.Field;

public class BaseFragment extends Fragment implements TitleProvider
{

        /**
         * Resolved once in the static block below. It is null when Fragment has no field of that
         * name, and then onDetach skips its reflective step.
         */
        private static final Field childFragmentManagerField;
        static
        {
                Field f = null;
                try
                {
                        // getDeclaredField searches only Fragment itself, not its subclasses, and
                        // setAccessible lets set() write the private field.
                        f = Fragment.class.getDeclaredField("mChildFragmentManager");
                        f.setAccessible(true);
                }
                catch (NoSuchFieldException e)
                {
                        Log.e("ZFragment", "Error getting mChildFragmentManager field", e);
                }
                childFragmentManagerField = f;
        }

        /**
         * Looks the action container up inside topbar_bg rather than the whole activity. If the
         * fragment is detached or either view is missing, nothing changes.
         */
        private void hideActionContainer()
        {
                Activity activity = getActivity();
                if (activity != null)
                {
                        View actionbar = activity.findViewById(R.id.topbar_bg);
                        if (actionbar != null)
                        {
                                View actionView = actionbar.findViewById(R.id.action_container);
                                if (actionView != null)
                                {
                                        actionView.setVisibility(View.GONE);
                                }
                        }
                }
        }

        private void showActionContainer()
        {
                Activity activity = getActivity();
                if (activity != null)
                {
                        View actionbar = activity.findViewById(R.id.topbar_bg);
                        if (actionbar != null)
                        {
                                View actionView = actionbar.findViewById(R.id.action_container);
                                if (actionView != null)
                                {
                                        actionView.setVisibility(View.VISIBLE);
                                }
                        }
                }
        }

        @Override
        public CharSequence getTitle(Context context)
        {
                // Null by default; subclasses override this to give their screen a title.
                return null;
        }

        /**
         * Defaults read by the lifecycle callbacks: the top bar is shown and the action container
         * hidden unless a subclass overrides them.
         */
        public boolean isTopBarShown()  {
                return true;
        }

        public boolean isActionContainerVisible() {
                return false;
        }

        /**
         * Clickability is cleared together with visibility, and showTopBar restores both.
         */
        public void hideTopBar()
        {
                Activity activity = this.getActivity();
                if (activity != null)
                {
                        View actionbar = activity.findViewById(R.id.topbar_bg);
                        if (actionbar != null)
                        {
                                actionbar.setVisibility(View.GONE);
                                actionbar.setClickable(false);
                        }
                }
        }

        public void showTopBar()
        {
                Activity activity = this.getActivity();
                if (activity != null)
                {
                        View actionbar = activity.findViewById(R.id.topbar_bg);
                        if (actionbar != null)
                        {
                                actionbar.setVisibility(View.VISIBLE);
                                actionbar.setClickable(true);
                        }
                }

        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
                super.onActivityCreated(savedInstanceState);

                // Runs once the host activity exists, so findViewById can reach the top bar. After
                // this, the top bar is only changed by explicit hideTopBar or showTopBar calls.
                if (isTopBarShown()) {
                        showTopBar();
                } else {
                        hideTopBar();
                }

                if (isActionContainerVisible()) {
                        showActionContainer();
                } else {
                        hideActionContainer();
                }
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
                super.onCreate(savedInstanceState);
                // Retained instances outlive activity recreation, and BackStackFragment, a
                // subclass, keeps its fragment stack through this.
                setRetainInstance(true);
                setHasOptionsMenu(true);
        }

        @Override
        public void onDetach()
        {
                super.onDetach();
                // Skipped when the static lookup failed. A failure of the reflective write is
                // logged, not rethrown.
                if (childFragmentManagerField != null)
                {
                        try
                        {
                                childFragmentManagerField.set(this, null);
                        }
                        catch (Exception e)
                        {
                                Log.e("ZFragment", "Error setting mChildFragmentManager field", e);
                        }
                }
        }

        @Override
        public void onResume() {
                super.onResume();
                // Re-applied on every resume, unlike the top bar, which is set only in
                // onActivityCreated.
                if (isActionContainerVisible()) {
                        showActionContainer();
                } else {
                        hideActionContainer();
                }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
                if (outState.isEmpty()) {
                        // Keep the saved state bundle non-empty
                        outState.putBoolean("bug:fix", true);
                }
                super.onSaveInstanceState(outState);
        }

}
