/*
 * Click handler that deletes a file reported by the threat popup, then tells the rest of the app
 * to refresh threat data and moves the popup on. It first tries to delete the given path. Only if
 * that fails and the path contains "downloadTemp" does it retry with the same file name under the
 * public Download directory. Whatever the outcome, it posts a RefreshThreatEvent and calls
 * popQueuedIntent.
 */
package com.prinevia.zips.ui;

import android.os.Environment;
import android.view.View;

import com.prinevia.logging.Logger;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.RefreshThreatEvent;

import java.io.File;

class DeleteFileClickListener implements View.OnClickListener {

    final ThreatPopupActivity activity;
    final String filePath;

    DeleteFileClickListener(ThreatPopupActivity activity, String filePath) {
        this.activity = activity;
        this.filePath = filePath;
    }

    @Override
    public void onClick(View v) {
        boolean res;
        File file = new File(filePath);
        // File.delete reports failure by returning false rather than throwing, so a missing or
        // undeletable file lands in this branch.
        if (!file.delete()) {
            // for files under downloadTemp, try the same name in the public Download directory
            if(filePath.contains("downloadTemp")){
                String fileName = file.getName();
                File downloadDir = new File(Environment.getExternalStorageDirectory(),"Download");
                file = new File(downloadDir, fileName);
                res = file.delete();
                // For the retry, only the file name is kept. The original directory is replaced by
                // the Download folder at the root of external storage.
                Logger.logInfo("Popup downloadTemp File deleted","name",fileName,"success",res);
            }
            else{
                Logger.logInfo("Popup File deletion failed","name",file.getName());
            }
        } else {
            Logger.logInfo("Popup File deleted","name",file.getName());
        }

        // This is posted on every path, including failed deletions, so listeners re-read threat
        // state either way.
        ZipsBus.post(RefreshThreatEvent.getInstance());
        Logger.logInfo("Posting RefreshThreatEvent after File Delete");

        activity.popQueuedIntent();
    }

}
