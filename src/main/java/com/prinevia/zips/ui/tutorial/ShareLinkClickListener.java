/*
 * Handles clicks on the share dialog. A view with the share_link id cross-fades from page one to
 * page two, but only if page one is still showing. Any other view cancels the parent's previous
 * toast, if there is one, and shows the step-two message.
 */
package com.prinevia.zips.ui.tutorial;

import android.view.View;
import android.widget.Toast;

import com.prinevia.zips.R;
import com.prinevia.zips.ui.util.ViewAnimator;

class ShareLinkClickListener implements View.OnClickListener {
    final ShareDialogLongClickListener parent;

    ShareLinkClickListener(final ShareDialogLongClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.share_link) {
            if (parent.fragment.page1.getVisibility() == View.VISIBLE) {
                ViewAnimator.crossFade(parent.fragment.page2, parent.fragment.page1);
            }
        } else {
            if (parent.toast != null) {
                parent.toast.cancel();
            }
            parent.toast = Toast.makeText(parent.fragment.getActivity(),
                    R.string.afw_step_two_message, Toast.LENGTH_SHORT);
            parent.toast.show();
        }
    }
}
