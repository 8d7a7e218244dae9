/*
 * Writes app log messages to the Android log under the single tag SBH56. The info, debug, warning
 * and error helpers attach a Level code, print passes it on to printToDevice, and that maps the
 * code to an android.util.Log priority. The error overloads taking a Throwable or stack frames
 * first render them as text through the toString helpers.
 */
package com.velnenor.android.hostapp.sbh56.util;

import android.util.Log;

/**
 * A logging util with level-based helpers.
 */
public class LogUtil {

    private static final String TAG = "SBH56";

    private static final String SEPARATE_LINE = "-----------------------------------------------";

    /**
     * Internal level codes; printToDevice maps any value outside 1 to 4, VERBOSE included, to
     * Log.VERBOSE.
     */
    interface Level {
        int INFO = 1;

        int DEBUG = 2;

        int WARNING = 3;

        int ERROR = 4;

        int VERBOSE = 5;
    }

    public static void info(String message) {
        print(Level.INFO, message);
    }

    public static void debug(String message) {
        print(Level.DEBUG, message);
    }

    public static void warning(String message) {
        print(Level.WARNING, message);
    }

    public static void error(Throwable e) {
        String content = toString(e);
        error(content);
    }

    public static void error(String message, Throwable e) {
        String content = message + "\n" + toString(e);
        error(content);
    }

    public static void error(String message, StackTraceElement[] elements) {
        String content = message + "\n" + toString(elements);
        error(content);
    }

    /**
     * Writes the tag followed by a dashed line at ERROR priority.
     */
    public static void logSeparateLine(String tag) {
        error(tag + SEPARATE_LINE);
    }

    public static void error(String message) {
        print(Level.ERROR, message);
    }

    static void print(int level, String message) {
        printToDevice(level, message);
    }

    /**
     * Each line of the message goes to the Android log at the level's priority.
     */
    static void printToDevice(final int level, final String message) {
        int priority;
        switch (level) {
            case Level.INFO:
                priority = Log.INFO;
                break;

            case Level.DEBUG:
                priority = Log.DEBUG;
                break;

            case Level.WARNING:
                priority = Log.WARN;
                break;

            case Level.ERROR:
                priority = Log.ERROR;
                break;

            default:
                priority = Log.VERBOSE;
                break;
        }
        // String.valueOf turns a null message into the text null instead of throwing, and each
        // line of a multi-line message becomes its own log entry with the same tag and priority.
        for (String line : String.valueOf(message).split("\n")) {
            Log.println(priority, TAG, line);
        }
    }

    private static String levelString(int level) {
        String levelStr = "";
        switch (level) {
            case Level.INFO:
                levelStr = "I";
                break;

            case Level.DEBUG:
                levelStr = "D";
                break;

            case Level.WARNING:
                levelStr = "W";
                break;

            case Level.ERROR:
                levelStr = "E";
                break;

            default:
                break;
        }
        return levelStr;
    }

    static String toString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        builder.append(throwable.toString()).append("\n");
        builder.append(toString(throwable.getStackTrace()));

        Throwable cause = throwable.getCause();
        if (cause != null) {
            // Recurses down the cause chain: an IOException caused by an EOFException gives the
            // IOException line and frames, then Caused by: with the EOFException line and its
            // frames.
            builder.append("Caused by: ").append(toString(cause));
        }

        return builder.toString();
    }

    static String toString(StackTraceElement[] elements) {
        StringBuilder builder = new StringBuilder();
        // One tab-indented at line per frame, each ending in a newline; an empty array yields no
        // text.
        for (int i = 0; i < elements.length; i++) {
            builder.append("\tat ").append(elements[i].toString()).append("\n");
        }

        return builder.toString();
    }

}
