/*
 * Navigation contract that ZFrameworkFragmentActivity implements over its fragment stack.
 * NoOpNavigator reports zero fragments and ignores every call. FrameworkUtils.getNavigator returns
 * it when no activity is registered, so callers need no null check.
 */
package com.prinevia.zips.framework;

import android.support.v4.app.Fragment;

public interface FragmentNavigator
{
        int getFragmentCount();

        void pushFragment(Fragment fragment);

        void pushFragment(Fragment fragment, boolean animated);

        void popFragment(boolean animated);

        void addToStack(Fragment fragment);

        static class NoOpNavigator implements FragmentNavigator
        {
                @Override
                public int getFragmentCount()
                {
                        return 0;
                }

                @Override
                public void pushFragment(Fragment fragment)
                {
                }

                @Override
                public void pushFragment(Fragment fragment, boolean animated)
                {
                }

                @Override
                public void popFragment(boolean animated)
                {
                }

                @Override
                public void addToStack(Fragment fragment)
                {

                }
        }

}
