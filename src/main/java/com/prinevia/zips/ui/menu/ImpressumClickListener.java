/*
 * Opens the impressum_link URL through UrlHelper on a click, passing browserFlag on as its third
 * argument. There is no in-app fallback.
 */
package com.prinevia.zips.ui.menu;

import android.view.View;

import com.prinevia.zips.R;
import com.prinevia.zips.ui.util.UrlHelper;

class ImpressumClickListener implements View.OnClickListener {
    final AboutFragment fragment;
    final boolean browserFlag;

    ImpressumClickListener(AboutFragment fragment, boolean browserFlag) {
        this.fragment = fragment;
        this.browserFlag = browserFlag;
    }

    @Override
    public void onClick(View view) {
        UrlHelper helper = new UrlHelper(fragment.getActivity(),
                                         false,
                                         browserFlag);

        helper.openUrl(fragment.getString(R.string.impressum_link));
    }
}
