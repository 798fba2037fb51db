/*
 * Sets a view to GONE when its animation ends, the same result as HideOnAnimationEndAdapter but
 * written against the full listener interface with empty start, repeat and cancel methods.
 */
package com.prinevia.zips.ui.util;

import android.animation.Animator;
import android.view.View;

final class HideViewListener implements Animator.AnimatorListener {
    final View view;

    HideViewListener(View view) {
    this.view = view;
  }

  public void onAnimationCancel(Animator animation) {
  }

  public void onAnimationEnd(Animator animation) {
    this.view.setVisibility(View.GONE);
  }

  public void onAnimationRepeat(Animator animation) {
  }

  public void onAnimationStart(Animator animation) {
  }
}
