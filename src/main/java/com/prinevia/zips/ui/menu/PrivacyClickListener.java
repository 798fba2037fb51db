/*
 * Handles a click on the privacy row. It opens the privacy_link URL when openInBrowser is set,
 * otherwise it starts PrivacyActivity.
 */
package com.prinevia.zips.ui.menu;

import android.content.Intent;
import android.view.View;

import com.prinevia.zips.R;
import com.prinevia.zips.ui.eula.PrivacyActivity;
import com.prinevia.zips.ui.util.UrlHelper;

class PrivacyClickListener implements View.OnClickListener {
    final AboutFragment fragment;
    /**
     * AboutFragment passes true here when no privacy body exists.
     */
    final boolean openInBrowser;
    /**
     * Only passed on as the third UrlHelper argument.
     */
    final boolean browserFlag;

    PrivacyClickListener(AboutFragment fragment, boolean openInBrowser, boolean browserFlag) {
        this.fragment = fragment;
        this.openInBrowser = openInBrowser;
        this.browserFlag = browserFlag;
    }

    @Override
    public void onClick(View view) {
        if (openInBrowser)  {

            UrlHelper helper = new UrlHelper(fragment.getActivity(),
                    false,
                    browserFlag);

            helper.openUrl(fragment.getString(R.string.privacy_link));

        } else
            fragment.startActivity(new Intent(fragment.getActivity(), PrivacyActivity.class));
    }
}
