/*
 * Shows a firmware crash log that was stored earlier and lets the user copy it. The log is read
 * once in onCreate, and the dialog can only be closed with Yes. Pressing Yes puts the text on the
 * clipboard, removes the stored log and finishes the activity. The activity sets no content view
 * of its own, so the dialog is all the user sees.
 */
package com.velnenor.android.hostapp.sbh56.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velnenor.android.hostapp.sbh56.util.CrashFWUtils;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;

public class FWCrashCopyActivity extends AppCompatActivity {
    private static final String TAG = "[FWCrashCopyActivity] ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String crashContent = CrashFWUtils.getCrashContent(getApplicationContext());
        LogUtil.debug(TAG + "confirmDialogIfHaveCrashLastTime>> Crash FW content: " + crashContent);
        LogUtil.debug(TAG + "confirmDialogIfHaveCrashLastTime>> " + crashContent);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage("Crash log(FW) is Copied.");
        // Because the dialog cannot be cancelled, the copy and the removal both happen whenever
        // the user leaves this dialog.
        dialog.setCancelable(false);
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id){
                handleCopyMsgToClipboard(FWCrashCopyActivity.this, crashContent);
                finish();
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    /**
     * Puts the log on the clipboard as plain text with an empty label. The stored log is removed
     * only after the clip has been set, so it is cleared only once it has been copied.
     */
    private void handleCopyMsgToClipboard(Activity activity, String crashContent) {
        ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("",crashContent);
        clipboard.setPrimaryClip(clip);
        CrashFWUtils.removeCrashContent(getApplicationContext());
    }
}
