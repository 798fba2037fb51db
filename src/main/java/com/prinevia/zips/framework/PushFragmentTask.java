/*
 * Runnable posted by pushFragment that shows a new fragment on top of the host's stack on the UI
 * thread.
 */
package com.prinevia.zips.framework;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.prinevia.zips.R;

class PushFragmentTask implements Runnable
{
        final ZFrameworkFragmentActivity host;
        final Fragment fragment;
        final boolean animated;

        PushFragmentTask(ZFrameworkFragmentActivity host, Fragment fragment, boolean animated) {
                this.host = host;
                this.fragment = fragment;
                this.animated = animated;
        }

        @Override
        public void run()
        {
                Fragment replaceFragment = null;

                // With an empty stack, the push becomes navigateTo, which replaces without
                // animation because no current fragment exists. The animated flag is then unused.
                if (host.fragmentStack.isEmpty())
                {
                        host.navigateTo(fragment);
                }
                else
                {
                        Fragment existingFragment = host.fragmentStack.peek();
                        // The fragment goes on the stack before the transaction commits, so
                        // getCurrentFragment returns it at once.
                        host.fragmentStack.add(fragment);
                        replaceFragment = existingFragment;

                        FragmentTransaction transaction = host.getSupportFragmentManager().beginTransaction();
                        if (animated)
                        {
                                transaction.setCustomAnimations(R.anim.z_slide_in_end, R.anim.z_slide_out_start, R.anim.z_slide_in_start, R.anim.z_slide_out_end);
                        } else {
                                transaction.setCustomAnimations(R.anim.z_fade_in_fast, R.anim.z_fade_out_fast, R.anim.z_fade_in_fast, R.anim.z_fade_out_fast);
                        }
                        // Remove any extra fragments laying around, including the top-most one. Just in case.
                        host.removeExistingFragment(transaction, replaceFragment);

                        // The previous top is removed from the container, not detached, but stays
                        // in the stack. popTop adds it back later.
                        transaction.remove(replaceFragment);
                        transaction.add(R.id.main_container, fragment, "ZFragment");
                        transaction.commitAllowingStateLoss();

                        host.updateTitle(fragment, animated ? ZFrameworkFragmentActivity.AnimationDirection.FROM_RIGHT : ZFrameworkFragmentActivity.AnimationDirection.NONE);
                }
        }
}
