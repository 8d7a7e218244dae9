/*
 * Reacts to boot, clock-change and time-zone-change broadcasts by resetting an analytics alarm
 * through GoogleAnalyticsUtils. A null intent or any other action is ignored.
 */
package com.velnenor.android.hostapp.sbh56.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velnenor.android.hostapp.sbh56.analytics.GoogleAnalyticsUtils;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;

public class GaReminderReceiver extends BroadcastReceiver {

    private static final String TAG = "[GaReminderReceiver]";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (TextUtils.equals(Intent.ACTION_BOOT_COMPLETED, action)
                    || TextUtils.equals(Intent.ACTION_TIME_CHANGED, action)
                    || TextUtils.equals(Intent.ACTION_TIMEZONE_CHANGED, action)) {
                LogUtil.info(TAG + "onReceive>> action: " + action);
                // Cancel runs first and setup second, so each of the three actions rebuilds the
                // alarm from a cleared state.
                GoogleAnalyticsUtils.cancelAlarm(context);
                GoogleAnalyticsUtils.setupAlarm(context);
            }
        }
    }
}
