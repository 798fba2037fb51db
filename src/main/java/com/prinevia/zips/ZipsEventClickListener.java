package com.prinevia.zips;

import android.view.View;

import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.bus.events.ExitAppEvent;

/**
 * Posts an ExitAppEvent on ZipsBus for every click, whatever the view.
 */
class ZipsEventClickListener implements View.OnClickListener {
   final ZipsActivity activity;

   ZipsEventClickListener(ZipsActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View paramView) {
      ZipsBus.post(new ExitAppEvent());
   }
}
