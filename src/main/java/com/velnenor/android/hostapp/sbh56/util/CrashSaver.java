package com.velnenor.android.hostapp.sbh56.util;

import android.content.Context;
import android.os.SystemClock;

/**
 * This is the one be attached as {@link java.lang.Thread.UncaughtExceptionHandler} for the crash
 * handling.
 */
final class CrashSaver implements Thread.UncaughtExceptionHandler {

    /**
     * The previous handler. It is called last so the usual crash handling still runs.
     */
    final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    final Context context;

    CrashSaver(Context context, Thread.UncaughtExceptionHandler handler) {
        this.context = context;
        uncaughtExceptionHandler = handler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // save the crash data so we can get the crash record at the next launch
        PreferenceUtils.writeBoolean(context, "com.velnenor.android.hostapp.sbh56.util.KEY_HAS_CRASH", true);
        PreferenceUtils.writeString(context, "com.velnenor.android.hostapp.sbh56.util.KEY_CRASH_CONTENT",
                CrashAppUtils.toString(throwable));

        // sleep for a while so the crash data in PrefUtils can be made sure
        // to write to disk correctly
        SystemClock.sleep(200L);

        // finally handle exception normally
        uncaughtExceptionHandler.uncaughtException(thread, throwable);
    }

}
