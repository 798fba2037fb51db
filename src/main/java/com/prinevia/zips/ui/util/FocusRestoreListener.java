/*
 * Makes a view focusable again, both normally and in touch mode, once the animation it listens to
 * ends; start, repeat and cancel do nothing.
 */
package com.prinevia.zips.ui.util;

import android.animation.Animator;
import android.view.View;

final class FocusRestoreListener implements Animator.AnimatorListener {
    final View view;

    FocusRestoreListener(View view) {
    this.view = view;
  }

  public void onAnimationCancel(Animator animation) {
  }

  public void onAnimationEnd(Animator animation) {
    this.view.setFocusable(true);
    this.view.setFocusableInTouchMode(true);
  }

  public void onAnimationRepeat(Animator animation) {
  }

  public void onAnimationStart(Animator animation) {
  }
}
