/*
 * Listener for a title bar fade-in that, once the animation ends, makes the bar focusable and
 * moves focus onto its title text. The activity attaches it only when accessibility is enabled.
 */
package com.prinevia.zips.framework;

import android.animation.Animator;
import android.view.View;
import android.widget.TextView;

import com.prinevia.zips.R;

class FocusAfterFadeListener implements Animator.AnimatorListener
{
        final ZFrameworkFragmentActivity host;
        final View view;

        FocusAfterFadeListener(ZFrameworkFragmentActivity host, View view) {
                this.host = host;
                this.view = view;
        }

        @Override
        public void onAnimationStart(Animator animation)
        {

        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                TextView title = null;

                // Only the host's two title bars map to a title text. For any other view, the
                // listener stops after making the view focusable.
                if (view == host.baseTitleBar) {
                        title = (TextView) view.findViewById(R.id.base_title_text);
                }
                else if (view == host.subTitleBar) {
                        title = (TextView) view.findViewById(R.id.sub_title_text);
                }

                // An empty title is never focused, so focus stays where it was.
                if (title != null && title.getText().length() > 0)
                {
                        title.setFocusable(true);
                        title.setFocusableInTouchMode(true);
                        title.requestFocus();
                }
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {

        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {

        }
}
