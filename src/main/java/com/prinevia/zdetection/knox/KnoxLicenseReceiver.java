/*
 * Listens for the Knox license status broadcast and reads its integer error code, which defaults
 * to -1 when the extra is absent. Code 0 sets the shared licenseActive flag. Eleven listed codes
 * show a toast and write a debug log. Any other code, including the -1 default, falls to the
 * default branch, which reads the status string and takes no further action.
 */
package com.prinevia.zdetection.knox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class KnoxLicenseReceiver extends BroadcastReceiver {

    /**
     * The flag is static and is never set back to false in this class, so once any receiver
     * instance sees code 0 it stays true for the life of the process.
     */
    public static boolean licenseActive = false;
    private int defaultErrorCode = -1;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Null intents and null actions return early, so a malformed broadcast leaves the flag
        // unchanged.
        if (intent == null) {
            return;
        }
        String intentStr = intent.getAction();
        if (intentStr == null) {
            return;
        }
        if (intentStr.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
            int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", defaultErrorCode);
            switch (errorCode) {
                case 0:
                    licenseActive = true;
                    break;
                case 101:
                case 102:
                case 201:
                case 301:
                case 401:
                case 601:
                case 501:
                case 502:
                case 203:
                case 204:
                case 205:
                    showToast(context, -1);
                    Log.d("SampleLicenseReceiver", context.getString(-1));
                    break;
                // This branch is reached for unlisted codes and for a missing error-code extra.
                default:
                    String status = intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
                    break;
            }
        }
    }

    private void showToast(final Context context, final int s) {
        Toast toast = Toast.makeText(context, context.getResources().getString(s), Toast.LENGTH_SHORT);
        toast.show();
    }
}
