/*
 * Keeps the device's key counters in shared preferences for Google Analytics, and schedules and
 * gates the requests that fetch them. setupAlarm sets one exact alarm at WAKE_UP_TIME_IN_DAY that
 * broadcasts to GoogleAnalyticsRequestCountingReceiver. updateKeyCounts takes a KeyCounters
 * snapshot, rounds six counters through Utils.getNearestFibonacci and stores each under its own
 * key, which the matching getter reads back. When sending must wait for a connection, a preference
 * flag is set, and sendGaWhenConnEstablishIfNeed later consumes it once. clearAll removes the
 * stored counters and mode.
 */
package com.velnenor.android.hostapp.sbh56.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lorvevel.android.lib.spp.mmi.KeyCounters;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;
import com.velnenor.android.hostapp.sbh56.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A util class can be used to get and update Google Analytics data.
 */
public class GoogleAnalyticsUtils {

    static final private String TAG = "[GoogleAnalyticsUtils]";

    public static GaGtmHelper mGaGtmHelper      = null;
    public static boolean     mGaGtmHelperInit  = false;

    private static final int WAKE_UP_TIME_IN_DAY = 10; // wake up at 10:00 everyday
    /**
     * Each counter and mode getter passes this as the fallback for a key that was never written or
     * was removed by clearAll; it is a default value, not an offset added to stored counts.
     */
    private static final int START_COUNT         = 0;

    private GoogleAnalyticsUtils() {

    }

    /**
     * The key string is shared with updateCameraShutterValue and clearAll, so renaming it in one
     * place alone splits reads from writes.
     */
    public static long getCameraShutterValue(Context context) {
        return PreferenceUtils.getLong(context, "KEY_CAMERA_SHUTTER_ANALYTICS", START_COUNT);
    }

    /**
     * Stored values are whatever Utils.getNearestFibonacci returns rather than raw counts, while
     * BootingMode is stored unchanged as the connection mode. Each write overwrites the previous
     * value, so the preferences hold the latest snapshot, not a running total.
     */
    public static void updateKeyCounts(Context context, KeyCounters counters) {
        LogUtil.debug(TAG + "OnReadKeyCountersInd>> MusicPlay: " + counters.MusicPlay);
        LogUtil.debug(TAG + "OnReadKeyCountersInd>> CameraShutter: " + counters.CameraShutter);
        LogUtil.debug(TAG + "OnReadKeyCountersInd>> LaunchCameraApp: " + counters.LaunchCameraApp);
        LogUtil.debug(TAG + "OnReadKeyCountersInd>> SelfTimer: " + counters.SelfTimer);
        LogUtil.debug(TAG + "OnReadKeyCountersInd>> TalkWithHeadphone: " + counters.TalkWithHeadphone);
        LogUtil.debug(TAG + "OnReadKeyCountersInd>> TalkWithLoudSpeaker: " + counters.TalkWithLoudSpeaker);
        LogUtil.debug(TAG + "OnReadKeyCountersInd>> ConnectionMode: " + counters.BootingMode);

        int dataToWriteMusicPlay = Utils.getNearestFibonacci(counters.MusicPlay);
        int dataToWriteCameraShutter = Utils.getNearestFibonacci(counters.CameraShutter);
        int dataToWriteLaunchCamera = Utils.getNearestFibonacci(counters.LaunchCameraApp);
        int dataToWriteSelfTimer = Utils.getNearestFibonacci(counters.SelfTimer);
        int dataToWriteTalkWithHeadPhone = Utils.getNearestFibonacci(counters.TalkWithHeadphone);
        int dataToWriteTalkWithLoudSpeaker = Utils.getNearestFibonacci(counters.TalkWithLoudSpeaker);

        updateMusicPlay(context, dataToWriteMusicPlay);
        updateCameraShutterValue(context, dataToWriteCameraShutter);
        updateLaunchCamera(context, dataToWriteLaunchCamera);
        updateCameraSelfTimer(context, dataToWriteSelfTimer);
        updateTalkWithHeadPhone(context, dataToWriteTalkWithHeadPhone);
        updateTalkWithLoudSpeaker(context, dataToWriteTalkWithLoudSpeaker);
        updateConnectionPointMode(context, counters.BootingMode);
    }

    /**
     * Writers take an int but store it with writeLong to match the getLong readers; only the
     * connection mode uses writeInt and getInt, so keep each key's type the same in its writer and
     * reader.
     */
    public static void updateCameraShutterValue(Context context, int data) {
        PreferenceUtils.writeLong(context, "KEY_CAMERA_SHUTTER_ANALYTICS", data);
    }

    public static void updateCameraSelfTimer(Context context, int data) {
        PreferenceUtils.writeLong(context, "KEY_CAMERA_SELF_TIME_ANALYTICS", data);
    }

    public static long getCameraSelfTimerValue(Context context) {
        return PreferenceUtils.getLong(context, "KEY_CAMERA_SELF_TIME_ANALYTICS", START_COUNT);
    }

    public static long getLaunchCameraValue(Context context) {
        return PreferenceUtils.getLong(context, "KEY_LAUNCH_CAMERA", START_COUNT);
    }

    public static void updateLaunchCamera(Context context, int data) {
        PreferenceUtils.writeLong(context, "KEY_LAUNCH_CAMERA", data);
    }

    public static long getTalkWithLoudSpeakerValue(Context context) {
        return PreferenceUtils.getLong(context, "KEY_TALK_WITH_LOUD_SPEAKER", START_COUNT);
    }

    public static void updateTalkWithLoudSpeaker(Context context, int data) {
        PreferenceUtils.writeLong(context, "KEY_TALK_WITH_LOUD_SPEAKER", data);
    }

    public static long getTalkWithHeadPhoneValue(Context context) {
        return PreferenceUtils.getLong(context, "KEY_TALK_WITH_HEADPHONE", START_COUNT);
    }

    public static void updateTalkWithHeadPhone(Context context, int data) {
        PreferenceUtils.writeLong(context, "KEY_TALK_WITH_HEADPHONE", data);
    }

    public static long getMusicPlayValue(Context context) {
        return PreferenceUtils.getLong(context, "KEY_MUSIC_PLAY", START_COUNT);
    }

    public static void updateMusicPlay(Context context, int data) {
        PreferenceUtils.writeLong(context, "KEY_MUSIC_PLAY", data);
    }

    public static int getConnectionMode(final Context context) {
        return PreferenceUtils.getInt(context, "KEY_CONNECTION_MODE_POINT_MODE", START_COUNT);
    }

    public static void updateConnectionPointMode(final Context context, final int mode) {
        PreferenceUtils.writeInt(context, "KEY_CONNECTION_MODE_POINT_MODE", mode);
    }

    /**
     * The flag stays set until resetWaitToSendGaWhenConEstablish removes it; clearAll leaves it in
     * place.
     */
    public static void waitToSendGaWhenConnEstablish(final Context context) {
        PreferenceUtils.writeBoolean(context, "KEY_IS_PENDING_GA_UNTIL_CONNECTED_ESTABLISH", true);
    }

    public static boolean needToSendWhenConnEstablish(final Context context) {
        return PreferenceUtils.getBoolean(context, "KEY_IS_PENDING_GA_UNTIL_CONNECTED_ESTABLISH");
    }

    /**
     * If the flag is set, asks for fresh key counters by a local broadcast and then removes the
     * flag, so a second call after that only logs and sends nothing.
     */
    public static void sendGaWhenConnEstablishIfNeed(final Context context) {
        if (needToSendWhenConnEstablish(context)) {
            LogUtil.debug(TAG + "sendGaWhenConnEstablishIfNeed>> Data GA is pending at previous time => Send now");
            // request key counters from device
            Utils.sendLocalBroadcast(context, new Intent("com.velnenor.android.hostapp.sbh56.bluetooth.REQUEST_GA_KEY"));
            // The flag is cleared once the broadcast is sent, not once counters arrive, so a
            // request that gets no answer is not retried by this method.
            resetWaitToSendGaWhenConEstablish(context);
        } else {
            LogUtil.debug(TAG + "sendGaWhenConnEstablishIfNeed>> Data GA is sent before this time => No need to send anymore");
        }
    }

    public static void resetWaitToSendGaWhenConEstablish(final Context context) {
        PreferenceUtils.remove(context, "KEY_IS_PENDING_GA_UNTIL_CONNECTED_ESTABLISH");
    }

    /**
     * Cancel the pending alarm of GoogleAnalyticsSendReceiver
     */
    public static void cancelAlarm(final Context context) {
        LogUtil.info(TAG + "cancelAlarm>>");
        Intent i = new Intent(context, GoogleAnalyticsSendReceiver.class);
        // Request code 0 and flags 0; AlarmManager.cancel removes alarms whose PendingIntent
        // matches this one by Intent.filterEquals and request code.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, i, 0);

        // Get the AlarmManager service
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    /**
     * Set up alarm to wake up at 10:00 to request key counters for Google
     * Analytics
     */
    public static void setupAlarm(final Context context) {
        LogUtil.info(TAG + "setupAlarm>>");

        // the sender param
        Intent i = new Intent(context, GoogleAnalyticsRequestCountingReceiver.class);
        i.setAction("com.velnenor.android.hostapp.sbh56.SEND_GA_KEY_COMMAND");
        // The same intent and request code give an equal PendingIntent on every call, so calling
        // setupAlarm again replaces the earlier alarm instead of adding a second one.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, i, 0);

        // start time: current system time
        Date today = new Date();
        /*
         * calculate calendar time for alarm manager calAlarm: calendar alarm
         * calNow: calendar time now
         */
        Calendar calAlarm = Calendar.getInstance(); // alarm
        Calendar calNow = Calendar.getInstance(); // now

        calNow.setTime(today);
        calAlarm.setTime(today);
        calAlarm.set(Calendar.HOUR_OF_DAY, WAKE_UP_TIME_IN_DAY);
        calAlarm.set(Calendar.MINUTE, 0);
        calAlarm.set(Calendar.SECOND, 0);
        calAlarm.set(Calendar.MILLISECOND, 0);
        // Example: at 09:30 the alarm is today at 10:00:00.000; at 14:00 today's 10:00 has passed,
        // so one day is added and it fires tomorrow at 10:00. At exactly 10:00:00.000 the times
        // are equal, before() is false, and the alarm is due at once.
        if (calAlarm.before(calNow)) {
            LogUtil.info(TAG + "setupAlarm>> Cal is less than now => Wait to next day!");
            // Adding to Calendar.DATE rolls month and year, so the last day of a month moves to
            // the first of the next.
            calAlarm.add(Calendar.DATE, 1);
        }
        // print time to debug
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd hh:mm");
        LogUtil.info(TAG + "; GA wakeup time: " + df.format(calAlarm.getTime()));

        // setup 10:00 AM every day
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // check SDK version (sdk >= 23 => setExactAndAllowWhileIdle)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LogUtil.debug(TAG + "setupAlarm>> sdk < 23 setExact");
            am.setExact(AlarmManager.RTC_WAKEUP, calAlarm.getTimeInMillis(), sender);
        } else {
            LogUtil.debug(TAG + "setupAlarm>> sdk >= 23(Android M) setExactAndAllowWhileIdle");
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calAlarm.getTimeInMillis(), sender);
        }
    }

    /**
     * Remove all stored key counter information
     */
    static void clearAll(final Context context) {
        LogUtil.info(TAG + "clearAll>> Clear all previous day info");

        // The seven keys match those the getters read, so afterwards each getter falls back to
        // START_COUNT.
        PreferenceUtils.remove(context, "KEY_CAMERA_SHUTTER_ANALYTICS");
        PreferenceUtils.remove(context, "KEY_CAMERA_SELF_TIME_ANALYTICS");
        PreferenceUtils.remove(context, "KEY_LAUNCH_CAMERA");
        PreferenceUtils.remove(context, "KEY_TALK_WITH_LOUD_SPEAKER");
        PreferenceUtils.remove(context, "KEY_TALK_WITH_HEADPHONE");
        PreferenceUtils.remove(context, "KEY_MUSIC_PLAY");
        PreferenceUtils.remove(context, "KEY_CONNECTION_MODE_POINT_MODE");
    }
}
