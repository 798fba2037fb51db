package com.prinevia.zips.framework;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.prinevia.logging.Logger;
import com.prinevia.zips.R;

/**
 * Empties the stack and leaves the given fragment as its only entry, so a back press after a
 * replace falls through to the default behaviour.
 */
class ReplaceFragmentTask implements Runnable
{
        final ZFrameworkFragmentActivity host;
        final boolean animated;
        final Fragment fragment;

        ReplaceFragmentTask(ZFrameworkFragmentActivity host, boolean animated, Fragment fragment) {
                this.host = host;
                this.animated = animated;
                this.fragment = fragment;
        }

        @Override
        public void run()
        {
                // The stack's top is removed along with whatever fragment holds the "ZFragment"
                // tag, which misses a top whose add is still pending (as push and pop do).
                Fragment replaceFragment = host.getCurrentFragment();

                FragmentTransaction transaction = host.getSupportFragmentManager().beginTransaction();
                // When not animated, no custom animations are set, unlike push and pop, which
                // fade.
                if (animated)
                {
                        transaction.setCustomAnimations(R.anim.z_slide_in_end, R.anim.z_slide_out_start, R.anim.z_slide_in_start, R.anim.z_slide_out_end);
                }

                // Remove any extra fragments laying around, including the top-most one. Just in case.
                host.removeExistingFragment(transaction, replaceFragment);
                if (replaceFragment != null) transaction.remove(replaceFragment);
                if (!host.fragmentStack.isEmpty()) {
                        host.fragmentStack.pop(); // This way we do not have to remove properly old objects from the transaction
                }

                // Add the newly created fragment
                transaction.add(R.id.main_container, fragment, "ZFragment");
                try {
                        transaction.commitAllowingStateLoss();
                        // The stack is rebuilt only after commit returns. If commit throws, the
                        // exception is logged and the title is left as it was.
                        host.fragmentStack.clear();
                        host.fragmentStack.add(fragment);

                        host.updateTitle(fragment, animated ? ZFrameworkFragmentActivity.AnimationDirection.FROM_RIGHT : ZFrameworkFragmentActivity.AnimationDirection.NONE);
                }
                catch (IllegalStateException e) {
                        Logger.logInfoException("Exception while trying to show " + fragment.getClass().getSimpleName(), e);
                }
        }
}
