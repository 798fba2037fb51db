package com.prinevia.zips.ui.scanner;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinevia.logging.StatsStore;
import com.prinevia.zdetection.threats.AppThreatClassification;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.ThreatEvent;
import com.prinevia.zips.framework.BaseFragment;
import com.prinevia.zips.framework.FrameworkUtils;
import com.prinevia.zips.ui.util.PackageFileLookup;
import com.prinevia.zips.ui.util.StatusUIHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail screen for the apps: the apps status panel, the installed malware and the sideloaded apps
 * the user has not ignored, the last scan date and the way to the app scanner. Bus events reach it
 * only while resumed.
 */
public class DetailAppFragment extends BaseFragment {

    private StatusUIHelper statusPanel;
    private TextView malwareText;
    private TextView sideloadedText;
    private TextView lastScanText;

    public DetailAppFragment() {
    }

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.apps_safety);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.detail_apps, container, false);
        statusPanel = new StatusUIHelper(rootView.findViewById(R.id.status_container));
        statusPanel.setIconVisible(true);
        malwareText = (TextView) rootView.findViewById(R.id.apps_detail_malware);
        sideloadedText = (TextView) rootView.findViewById(R.id.apps_detail_sideloaded);
        lastScanText = (TextView) rootView.findViewById(R.id.apps_detail_last_scan);
        rootView.findViewById(R.id.apps_detail_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FrameworkUtils.getNavigator().pushFragment(new ScannerFragment());
            }
        });
        return rootView;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(ThreatEvent event) {
        statusPanel.updateStatus(StatusUIHelper.ThreatScope.APPS, event.getThreatStatus());
        statusPanel.updateStatusText(StatusUIHelper.ThreatScope.APPS, event.getThreatStatus());
        AppThreatClassification apps = event.getThreatStatus().getAppThreats();
        malwareText.setText(labels(apps.getInstalledMalware()));
        List<String> sideloaded = new ArrayList<>();
        for (String pkg : apps.getInstalledSideLoaded()) {
            if (!ZipsApp.getInstance().isIgnored(pkg)) {
                sideloaded.add(pkg);
            }
        }
        sideloadedText.setText(labels(sideloaded));
    }

    /**
     * One app label a line; an empty list shows "none".
     */
    private String labels(List<String> packages) {
        List<String> labels = new ArrayList<>();
        for (String pkg : packages) {
            labels.add(PackageFileLookup.getAppLabel(getActivity(), pkg));
        }
        return labels.isEmpty() ? getString(R.string.none) : TextUtils.join("\n", labels);
    }

    @Override
    public void onResume() {
        super.onResume();
        // No scan yet shows "not yet scanned" instead of an empty date.
        String lastScan = StatsStore.formatStatDate(getActivity(), "STAT_MALWARE_DATE");
        lastScanText.setText(lastScan.isEmpty() ? getString(R.string.not_yet_scanned) : lastScan);
        ZipsBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ZipsBus.unregister(this);
    }
}
