package com.velnenor.android.hostapp.sbh56.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Utility for handling app crashes: copies the crash content to the clipboard and clears the
 * stored crash record.
 */
public class CrashAppUtils {

    /**
     * CrashSaver writes this key and the one below as literal strings. Change both places
     * together.
     */
    private static final String KEY_HAS_CRASH = "com.velnenor.android.hostapp.sbh56.util.KEY_HAS_CRASH";

    private static final String KEY_CRASH_CONTENT = "com.velnenor.android.hostapp.sbh56.util.KEY_CRASH_CONTENT";

    private static final String TAG = "[CrashAppUtils] ";

    /**
     * Same 200 as the sleep in CrashSaver.
     */
    private static final int DELAY_CRASH_TIME = 200;

    private CrashAppUtils() {
    }

    /**
     * Records the app's crashes through CrashSaver, which hands each one on to the handler that
     * was in place before.
     */
    public static void setup(Context context) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof CrashSaver) {
            previous = ((CrashSaver) previous).uncaughtExceptionHandler;
        }
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashSaver(context.getApplicationContext(), previous));
    }

    /**
     * CopyCrashListener resets this to false after the copy.
     */
    static boolean sIsDisplayingDialog = false;

    /**
     * Preference records are removed only after the clipboard is set, so a copy that throws keeps
     * the crash record.
     */
    static void handleCopyMsgToClipboard(Activity activity, String crashContent) {
        ClipboardManager clipboard = (ClipboardManager)
                activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", crashContent);
        clipboard.setPrimaryClip(clip);

        // remove the crash record out from Preference
        // because we are accepting the copy
        PreferenceUtils.remove(activity.getApplicationContext(), KEY_CRASH_CONTENT);
        PreferenceUtils.remove(activity.getApplicationContext(), KEY_HAS_CRASH);
    }

    /**
     * Offers a crash recorded at an earlier run for copying, once: the dialog is shown shortly
     * after the screen resumes, and its button copies the record and clears it.
     */
    public static void confirmDialogIfHaveCrashLastTime(final Activity activity) {
        if (sIsDisplayingDialog
                || !PreferenceUtils.getBoolean(activity.getApplicationContext(), KEY_HAS_CRASH)) {
            return;
        }
        final String crashContent = PreferenceUtils.getString(activity.getApplicationContext(),
                KEY_CRASH_CONTENT);
        LogUtil.debug(TAG + "confirmDialogIfHaveCrashLastTime>> Crash content: " + crashContent);
        sIsDisplayingDialog = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setMessage("Crash log(App) is Copied.");
                dialog.setCancelable(false);
                dialog.setPositiveButton("Yes", new CopyCrashListener(activity, crashContent));
                dialog.create().show();
            }
        }, DELAY_CRASH_TIME);
    }

    /**
     * Delegates to LogUtil, which returns an empty string for null.
     */
    static String toString(Throwable throwable) {
        return LogUtil.toString(throwable);
    }

}
