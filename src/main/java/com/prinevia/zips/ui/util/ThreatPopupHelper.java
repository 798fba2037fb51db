package com.prinevia.zips.ui.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.prinevia.logging.FileUtil;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zips.framework.FrameworkUtils;

import java.io.File;

/**
 * Reads the extras ThreatPopupActivity.showThreatPopup writes into a popup intent, and the tests
 * it makes on a threat to pick the popup's action.
 */
public class ThreatPopupHelper {

    private static final String[] EXTRAS = {"bg_title", "bg_threat_type", "bg_threat_category", "bg_detail",
            "bg_severity", "bg_show_uninstall", "bg_show_delete", "bg_url", "bg_button_title"};

    public static String getTitle(Intent intent) {
        return intent.getStringExtra("bg_title");
    }

    public static String getThreatType(Intent intent) {
        return intent.getStringExtra("bg_threat_type");
    }

    /**
     * The ThreatCategory's name.
     */
    public static String getThreatCategory(Intent intent) {
        return intent.getStringExtra("bg_threat_category");
    }

    public static String getDetail(Intent intent) {
        return intent.getStringExtra("bg_detail");
    }

    public static String getAdminUrl(Intent intent) {
        return intent.getStringExtra("bg_url");
    }

    public static String getAdminButtonTitle(Intent intent) {
        return intent.getStringExtra("bg_button_title");
    }

    /**
     * The package to uninstall, or null.
     */
    public static String getShowUninstall(Intent intent) {
        return intent.getStringExtra("bg_show_uninstall");
    }

    /**
     * The file to delete, or null.
     */
    public static String getShowDelete(Intent intent) {
        return intent.getStringExtra("bg_show_delete");
    }

    public static boolean getShowDisconnectWifi(Intent intent) {
        return intent.getBooleanExtra("bg_show_disconnect_wifi", false);
    }

    /**
     * Two popup intents are equal when they carry the same popup extras; two nulls are equal.
     */
    public static boolean intentsEqual(Intent a, Intent b) {
        if (a == null || b == null) {
            return a == b;
        }
        for (String extra : EXTRAS) {
            if (!TextUtils.equals(a.getStringExtra(extra), b.getStringExtra(extra))) {
                return false;
            }
        }
        return getShowDisconnectWifi(a) == getShowDisconnectWifi(b);
    }

    /**
     * True when the threat is about an installed app: it names a package and its file is not a
     * downloaded one.
     */
    public static boolean isPackageInstalled(Threat threat) {
        return !TextUtils.isEmpty(threat.getPackageName())
                && !(hasMalwareFile(threat) && FileUtil.isDownloadedFilePath(threat.getMalwarePath()));
    }

    /**
     * True while the threat's package is still installed, or its malware file still exists.
     */
    public static boolean isThreatInstalled(Threat threat) {
        if (!TextUtils.isEmpty(threat.getPackageName())) {
            Context context = FrameworkUtils.getContext();
            try {
                context.getPackageManager().getPackageInfo(threat.getPackageName(), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed: the file may still be there
            }
        }
        return hasMalwareFile(threat) && new File(threat.getMalwarePath()).exists();
    }

    public static boolean hasMalwareFile(Threat threat) {
        return !TextUtils.isEmpty(threat.getMalwarePath());
    }
}
