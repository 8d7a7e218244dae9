package com.lorvevel.android.lib.util.ota;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The OTA log: each line goes to logcat and, once a directory is set, to LorvevelOta.log in it.
 */
public class LorvevelOtaLog {
    public static final String LOG_FILE_NAME = "LorvevelOta.log";
    private static final String TAG = "LorvevelOta";

    private static File sDir;

    public static synchronized void setLogDir(File dir) {
        sDir = dir;
    }

    public static synchronized void LogToFile(String message) {
        Log.d(TAG, message);
        if (sDir == null)
            return;
        try (FileWriter w = new FileWriter(new File(sDir, LOG_FILE_NAME), true)) {
            w.write(message);
        } catch (IOException e) {
            Log.d(TAG, "log write failed: " + e.getMessage());
        }
    }
}
