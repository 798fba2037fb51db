/*
 * Runnable posted by popFragment so that popTop runs on the UI thread. Its result is discarded, so
 * a pop on a stack of one or fewer does nothing.
 */
package com.prinevia.zips.framework;

class PopFragmentTask implements Runnable
{
        final ZFrameworkFragmentActivity host;
        final boolean animated;

        PopFragmentTask(ZFrameworkFragmentActivity host, boolean animated) {
                this.host = host;
                this.animated = animated;
        }

        @Override
        public void run()
        {
                host.popTop(animated);
        }
}
