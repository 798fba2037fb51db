package com.prinevia.zips.ui.activation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.framework.BaseFragment;
import com.prinevia.zips.framework.FrameworkUtils;

/**
 * The domain login: asks for the work e-mail address and hands it to the locator, then goes back
 * to the activation screen. ZipsApp logs in with what the locator finds.
 */
public class StatusRequest extends BaseFragment {

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.work_email);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.domain_login, container, false);
        final EditText email = (EditText) layout.findViewById(R.id.domain_login_email);
        layout.findViewById(R.id.domain_login_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = email.getText().toString().trim();
                if (!TextUtils.isEmpty(address)) {
                    ZipsApp.getInstance().getLocatorManager().requestLocator(address);
                    FrameworkUtils.getNavigator().popFragment(true);
                }
            }
        });
        return layout;
    }
}
