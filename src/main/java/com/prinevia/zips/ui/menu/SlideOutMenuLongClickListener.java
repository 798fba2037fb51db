/*
 * Opens AdvancedDetailsActivity from the menu's context on a long press. It returns true so the
 * press is consumed and no normal click follows.
 */
package com.prinevia.zips.ui.menu;

import android.content.Intent;
import android.view.View;

class SlideOutMenuLongClickListener implements View.OnLongClickListener {
    final SlideOutMenu menu;

    SlideOutMenuLongClickListener(final SlideOutMenu menu) {
        this.menu = menu;
    }

    @Override
    public boolean onLongClick(final View v) {
        menu.context.startActivity(new Intent(menu.context, AdvancedDetailsActivity.class));
        return true;
    }
}
