package com.lorvevel.android.lib.logger;

/**
 *
 * Android Diary Logger.
 * Logging to a diary file is currently a no-op.
 *
 */
public class DiaryLogger{
    /**
     * Synchronized on the class, so concurrent callers wait on each other, though both arguments
     * are ignored.
     */
    public synchronized static void LogToFile(String message, boolean append){}
}
