/*
 * Opens the system input-method picker when it receives the SHOW_KEYBOARD_SETTING action, after
 * first asking system dialogs to close.
 */
package com.velnenor.android.hostapp.sbh56.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

public class ShowKeyboardReceiver extends BroadcastReceiver {

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(intent.getAction(), "com.velnenor.android.hostapp.sbh56.SHOW_KEYBOARD_SETTING")) {
            // ACTION_CLOSE_SYSTEM_DIALOGS is broadcast first, so open system dialogs such as the
            // notification shade are dismissed before the picker appears.
            Intent closeDialogsIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(closeDialogsIntent);
            InputMethodManager imeManager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imeManager.showInputMethodPicker();
        }
    }
}
