/*
 * Handles the SEND_GA_KEY_COMMAND broadcast, and logs and ignores any other action. When Bluetooth
 * is connected it sends the local REQUEST_GA_KEY broadcast right away and clears the pending
 * send-on-connect state through GoogleAnalyticsUtils. When not connected it cancels and re-creates
 * the alarm and marks the request to be sent once a connection is established.
 */
package com.velnenor.android.hostapp.sbh56.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.velnenor.android.hostapp.sbh56.util.BluetoothUtils;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.StringUtil;
import com.velnenor.android.hostapp.sbh56.util.Utils;

/**
 * {@link GoogleAnalyticsRequestCountingReceiver} processes the request for sending the GA key command.
 */
public class GoogleAnalyticsRequestCountingReceiver extends BroadcastReceiver {

    public static final String TAG = "[GoogleAnalyticsRequestCountingReceiver] ";

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onReceive(Context context, Intent intent) {
        // Guards against the receiver being triggered by any other action.
        if (StringUtil.isNotEqual(intent.getAction(), "com.velnenor.android.hostapp.sbh56.SEND_GA_KEY_COMMAND")) {
            LogUtil.info(TAG + "onReceive>> This is not SEND_GA_KEY_COMMAND. We don't care it!!!");
            return;
        }

        if (BluetoothUtils.isConnected(context)) {
            LogUtil.info(TAG + "Connected! Send Now!");
            Utils.sendLocalBroadcast(context, new Intent("com.velnenor.android.hostapp.sbh56.bluetooth.REQUEST_GA_KEY"));
            // The request has just gone out, so any earlier wait-for-connection mark is reset to
            // keep it from being sent again on the next connection.
            GoogleAnalyticsUtils.resetWaitToSendGaWhenConEstablish(context);
        } else {
            LogUtil.info(TAG + "Not connect now! Delay for next day! Before that, pending this event when 1st connection is established!");
            // The alarm is cancelled before it is set up again, so rescheduling starts from an
            // alarm that is no longer pending.
            GoogleAnalyticsUtils.cancelAlarm(context);
            GoogleAnalyticsUtils.setupAlarm(context);
            // Two routes for a later attempt now exist: the alarm just scheduled and the first
            // connection to be established.
            GoogleAnalyticsUtils.waitToSendGaWhenConnEstablish(context);
        }
    }

}
