/*
 * Handles crash data from the headset firmware. readCrashIfNeed, while the Bluetooth link is up
 * and needToReadLog allows, sends a local broadcast asking for the crash log. handleCrashContent
 * filters raw debug bytes and opens the copy screen for new crashes. The hex string stored under
 * KEY_FW_CRASH_CONTENT is shared state: handleCrashContent compares against and writes it,
 * getCrashContent reads it and removeCrashContent clears it.
 */
package com.velnenor.android.hostapp.sbh56.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.velnenor.android.hostapp.sbh56.activity.FWCrashCopyActivity;

/**
 * Utility for requesting the FW crash log and keeping the last stored crash content.
 */
public class CrashFWUtils {

    private CrashFWUtils() {

    }

    private static final String KEY_FW_CRASH_CONTENT = "com.velnenor.android.hostapp.sbh56.util.KEY_FW_CRASH_CONTENT";

    private static final String TAG = "[CrashFWUtils] ";

    /**
     * The link is checked first; when it is down a toast is shown and needToReadLog is never
     * consulted.
     */
    public static void readCrashIfNeed(final Context context) {

        boolean connected = BluetoothUtils.isConnected(context);
        if (!connected) {
            showToastMessage(context, "Please connect to device to get FW crash log.");
            return;
        }

        boolean needToRead = needToReadLog();
        if (!needToRead) {
            return;
        }

        Utils.sendLocalBroadcast(context, new Intent(
                "com.velnenor.android.hostapp.sbh56.bluetooth.REQUEST_READ_CRASH"));

    }

    /**
     * Logs every byte, then reports true only if all bytes are zero: {0,0,0} gives true, {0,4,0}
     * gives false, and an empty array also gives true because no byte is checked.
     */
    private static boolean isNoError(byte[] rawDebugMsgs) {
        for (int i = 0; i < rawDebugMsgs.length; i++) {
            LogUtil.info(TAG + "isNoError>> message[" + i + "]: " + rawDebugMsgs[i]);
        }
        for (byte rawDebugMsg : rawDebugMsgs) {
            if (rawDebugMsg != 0) {
                return false;
            }
        }

        LogUtil.info(TAG + "isNoError>> All is zero => no Crash here");
        // all data are zero => NO ERROR
        return true;
    }

    /**
     * The headset's assert message, when it holds an error that differs from the last one saved,
     * is saved and shown for copying by FWCrashCopyActivity.
     */
    public static void handleCrashContent(Context context, byte[] rawDebugMsgs) {
        if (rawDebugMsgs == null || isNoError(rawDebugMsgs)) {
            return;
        }
        String crashInfo = com.lorvevel.android.lib.util.Converter.byte2HexStr(rawDebugMsgs);
        // Compares with the hex text saved by an earlier call; an equal string returns here, so
        // the same crash opens the copy screen only once until removeCrashContent clears the saved
        // text.
        if (theSameLast(context, crashInfo)) {
            LogUtil.info(TAG + "handleCrashContent>> The same as the last crash, not shown again");
            return;
        }
        saveCrashFWLog(context, crashInfo);
        Intent intent = new Intent(context, FWCrashCopyActivity.class);
        // Needed because the context passed in may be an application or service context rather
        // than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void showToastMessage(final Context context, final String message) {
        // Posting to the main looper lets callers on any thread show the toast.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static boolean theSameLast(Context context, String lastCrashInfo) {
        String lastSavedContent = getCrashContent(context);
        return TextUtils.equals(lastCrashInfo, lastSavedContent);
    }

    public static void removeCrashContent(Context context) {
        PreferenceUtils.remove(context, KEY_FW_CRASH_CONTENT);
    }

    public static String getCrashContent(Context context) {
        return PreferenceUtils.getString(context, KEY_FW_CRASH_CONTENT);
    }

    private static boolean needToReadLog() {
        LogUtil.info(TAG + "needToReadLog>> not need because it is not used for this Crash Mode");

        return false;
    }

    private static void saveCrashFWLog(Context context, String crashFWLog) {
        //Save the crash so we can have record
        PreferenceUtils.writeString(context, KEY_FW_CRASH_CONTENT, crashFWLog);
    }


}
