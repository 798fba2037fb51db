/*
 * Answers the list-installed-apps event by collecting every package the package manager reports,
 * with its package name, version name and display label, and sending the list back to the cloud as
 * a list-installed-apps command response. buildInstalledAppList does the collecting and stamps the
 * list with the current time; handleEvent calls it and hands the message to Zcloud. Missing or
 * unreadable values become "UNKNOWN", so each entry carries all three fields.
 */
package com.prinevia.command;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.prinevia.ZipsEventHandler;
import com.prinevia.logging.Logger;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;

import java.util.List;

public class ListInstalledAppsHandler implements ZipsEventHandler
{
    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_LIST_INSTALLED_APPS;
    }

    public static ZipsInternal.zCommandListInstalledApps buildInstalledAppList(Context context) {
        PackageManager pkgManager = context.getPackageManager();

        ZipsInternal.InstalledAppList.Builder appListBuilder = ZipsInternal.InstalledAppList.newBuilder();

        // Flags of 0 request the basic PackageInfo for each package, which holds the name, version
        // name and applicationInfo used below.
        List<PackageInfo> apps = pkgManager.getInstalledPackages(0);

        for(PackageInfo app : apps){
            String pkgName = app.packageName;
            if(pkgName == null) pkgName = "UNKNOWN";
            String pkgVersion = app.versionName;
            if(pkgVersion == null) pkgVersion = "UNKNOWN";

            CharSequence pkgTitle;
            // An empty label or any Throwable from the label lookup becomes "UNKNOWN", so one bad
            // package cannot abort the whole listing.
            try{
                pkgTitle = pkgManager.getApplicationLabel(app.applicationInfo);
                // fall back to a known value when there is no label
                if(TextUtils.isEmpty(pkgTitle))
                    pkgTitle = "UNKNOWN";
            }catch (Throwable t){
                pkgTitle = "UNKNOWN";
            }

            ZipsInternal.InstalledAppList.InstalledApp installedApp =
                    ZipsInternal.InstalledAppList.InstalledApp.newBuilder()
                            .setPackageName(pkgName)
                            .setVersion(pkgVersion)
                            .setPackageTitle(pkgTitle.toString())
                            .build();
            appListBuilder.addApps(installedApp);
        }


        ZipsInternal.zCommandListInstalledApps.Builder builder =
                ZipsInternal.zCommandListInstalledApps.newBuilder();

        // The timestamp is taken after the loop, so it marks when the list was finished rather
        // than when it was started.
        builder.setTimestamp(System.currentTimeMillis())
                .setApplist(appListBuilder.build());

        return builder.build();
    }

    @Override
    public void handleEvent(Context ctx, ZipsInternal.zIPSEvent req, String eventTimeStamp) {
        Logger.logInfo("Running command: List installed apps");
        ZipsInternal.zCommandListInstalledApps appList = buildInstalledAppList(ctx);

        Zcloud.notifyZipsCommand(
                ZipsInternal.zips_command_names.COMMAND_LIST_INSTALLED_APPS,
                ZipsInternal.zIPSCommand.newBuilder()
                        .setResponseListInstalledApps(appList)
                        .build());
    }
}
