/*
 * Click handler that starts the full-screen license activity from the held fragment, using the
 * fragment's context for the intent.
 */
package com.prinevia.zips.ui.eula;

import android.content.Intent;
import android.view.View;

class EulaOpenListener implements View.OnClickListener {

    final EulaFragment fragment;

    EulaOpenListener(EulaFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(fragment.getContext(), EulaActivity.class);
        fragment.startActivity(intent);
    }
}
