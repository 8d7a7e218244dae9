/*
 * Dialog button handler that copies a saved app crash report to the clipboard through
 * CrashAppUtils, then clears the flag that keeps a second crash dialog from being queued.
 */
package com.velnenor.android.hostapp.sbh56.util;

import android.app.Activity;
import android.content.DialogInterface;

final class CopyCrashListener implements DialogInterface.OnClickListener {

    final Activity activity;

    final String crashContent;

    CopyCrashListener(Activity activity, String s) {
        this.activity = activity;
        crashContent = s;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CrashAppUtils.handleCopyMsgToClipboard(activity, crashContent);

        CrashAppUtils.sIsDisplayingDialog = false;
    }

}
