/*
 * On the SEND_GA_ACTION broadcast, pushes the stored usage counters and settings to analytics,
 * then clears them and schedules the next alarm. The helper instance and its init flag live in
 * static fields of GoogleAnalyticsUtils, so every receiver instance shares them. On the first run
 * the receiver starts GaGtmHelper.init with itself as listener, and sending waits until
 * onInitFinish. Later runs send at once. Each count travels as the event label, and the event
 * value is always zero.
 */
package com.velnenor.android.hostapp.sbh56.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;
import com.velnenor.android.hostapp.sbh56.util.StringUtil;

/**
 * The task is used for sending information to Google Analytics
 */
public class GoogleAnalyticsSendReceiver extends BroadcastReceiver implements GaGtmHelper.GTMInitListener {
    /**
     * Every event is pushed with this value, so numeric data appears only in the label string.
     */
    private static final int DEFAULT_VALUE = 0;

    public static final String TAG = "[GoogleAnalyticsSendReceiver] ";

    /**
     * Set in onReceive before init or send runs, and read later by send, including from the
     * asynchronous onInitFinish callback.
     */
    private Context mContext;

    // For logging connection mode
    public static final int CONNECTION_SINGLE_POINT_MODE = 0;
    /**
     * getConnectionMode results are compared with these two values; any other value produces no
     * connection-mode event.
     */
    public static final int CONNECTION_MULTI_POINT_MODE = 1;

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (StringUtil.isNotEqual(action, "com.velnenor.android.hostapp.sbh56.SEND_GA_ACTION")) {
            LogUtil.info(TAG + "onReceive>> This is not SEND_GA_ACTION. We don't care it!!!");
            return;
        }

        LogUtil.info(TAG + " onReceive>> action: " + action);

        // The application context is stored because the field is used after onReceive returns,
        // when the init callback arrives.
        mContext = context.getApplicationContext();

        // While the flag is false, each broadcast calls init again; only onInitFinish sets the
        // flag to true.
        if (!GoogleAnalyticsUtils.mGaGtmHelperInit) {
            GoogleAnalyticsUtils.mGaGtmHelper = GaGtmHelper.getGaGtmHelper();
            GoogleAnalyticsUtils.mGaGtmHelper.init(mContext, GaGtmConstants.CONTAINER_ID, GaGtmConstants.DEFAULT_CONTAINER, this);
        } else {
            LogUtil.info(TAG + "send() executing");
            send();
        }
    }
    @Override
    public void onInitFinish() {
        LogUtil.info(TAG + "send() executing after init");
        // Set even when the container failed to load, because the callback comes either way; later
        // broadcasts then skip init, and pushEvent decides whether anything is sent.
        GoogleAnalyticsUtils.mGaGtmHelperInit = true;
        send();
    }

    private void send() {

        // A negative count makes the matching sender skip that metric and log it; zero or more is
        // pushed.
        final long cameraShutterCount = GoogleAnalyticsUtils.getCameraShutterValue(mContext);
        final long cameraLaunchCount = GoogleAnalyticsUtils.getLaunchCameraValue(mContext);
        final long cameraSelfTimerCount = GoogleAnalyticsUtils.getCameraSelfTimerValue(mContext);
        final long talkWithLoudSpeakerCount = GoogleAnalyticsUtils.getTalkWithLoudSpeakerValue(mContext);
        final long talkWithHeadPhoneCount = GoogleAnalyticsUtils.getTalkWithHeadPhoneValue(mContext);
        final long musicPlayCount = GoogleAnalyticsUtils.getMusicPlayValue(mContext);
        final int connectionMode = GoogleAnalyticsUtils.getConnectionMode(mContext);
        final boolean isCallerSettingOn = PreferenceUtils.getBoolean(mContext, "KEY_CALLER_NAME_READOUT_SETTING");
        final boolean isCameraSettingOn = PreferenceUtils.getBoolean(mContext,
                "com.velnenor.android.hostapp.sbh56.KEY_CAMERA_SETTING");

        // debug
        LogUtil.debug(TAG + "cameraLaunchCount: " + cameraLaunchCount);
        LogUtil.debug(TAG + "cameraShutterCount: " + cameraShutterCount);
        LogUtil.debug(TAG + "cameraSelfTimerCount: " + cameraSelfTimerCount);
        LogUtil.debug(TAG + "talkWithLoudSpeakerCount: " + talkWithLoudSpeakerCount);
        LogUtil.debug(TAG + "talkWithHeadPhoneCount: " + talkWithHeadPhoneCount);
        LogUtil.debug(TAG + "musicPlayCount: " + musicPlayCount);
        LogUtil.debug(TAG + "callerSetting: " + isCallerSettingOn);
        LogUtil.debug(TAG + "connectionMode: " + connectionMode);
        LogUtil.debug(TAG + "camera functionality: " + isCameraSettingOn);

        LogUtil.logSeparateLine(TAG);

        //send
        LogUtil.info(TAG + " start send GA...");

        // One push per metric. Camera launch goes first, and the three setting events come last.
        sendCameraLaunchCount(cameraLaunchCount);
        sendCameraShutterCount(cameraShutterCount);
        sendCameraSelfTimerCount(cameraSelfTimerCount);
        sendTalkWithLoudSpeakerCount(talkWithLoudSpeakerCount);
        sendTalkWithHeadPhoneCount(talkWithHeadPhoneCount);
        sendMusicPlayCount(musicPlayCount);
        sendCallerNameReadoutMode(isCallerSettingOn);
        sendConnectionMode(connectionMode);
        sendCameraFunctionality(isCameraSettingOn);

        // Stored counters are cleared after pushing, so the next report counts from zero; this
        // happens even if pushEvent dropped the events.
        GoogleAnalyticsUtils.clearAll(mContext);// Clear all saved values
        // Schedules the next report.
        GoogleAnalyticsUtils.setupAlarm(mContext);

        LogUtil.info(TAG + " end send GA...");
        LogUtil.logSeparateLine(TAG);
    }

    private void sendCameraShutterCount(long cameraShutterCount) {
        // Zero is still sent. For example, a count of 5 becomes label "5" under
        // Camera/camera_shutter with value 0.
        if (cameraShutterCount >= 0) {
            GoogleAnalyticsUtils.mGaGtmHelper.pushEvent(
                    Define.CAMERA_SHUTTER.category,
                    Define.CAMERA_SHUTTER.action,
                    String.valueOf(cameraShutterCount), DEFAULT_VALUE);
        } else {
            LogUtil.info(TAG + "onReceive>> Not send info of cameraShutterCount");
        }
    }

    private void sendCameraSelfTimerCount(long cameraSelfTimerCount) {
        if (cameraSelfTimerCount >= 0) {
            GoogleAnalyticsUtils.mGaGtmHelper.pushEvent(
                    Define.CAMERA_SELF_TIMER.category,
                    Define.CAMERA_SELF_TIMER.action,
                    String.valueOf(cameraSelfTimerCount), DEFAULT_VALUE);
        } else {
            LogUtil.info(TAG + "onReceive>> Not send info of cameraSelfTimerCount");
        }
    }

    private void sendCameraLaunchCount(long cameraLaunchCount) {
        if (cameraLaunchCount >= 0) {
            GoogleAnalyticsUtils.mGaGtmHelper.pushEvent(
                    Define.LAUNCH_CAMERA_APP.category,
                    Define.LAUNCH_CAMERA_APP.action,
                    String.valueOf(cameraLaunchCount), DEFAULT_VALUE);
        } else {
            LogUtil.info(TAG + "onReceive>> Not send info of cameraLaunchCount");
        }
    }

    private void sendMultiMode(long connectionMode) {
        if (connectionMode > 0) {
            GoogleAnalyticsUtils.mGaGtmHelper.pushEvent(
                    Define.MULTI_POINT_MODE.category,
                    Define.MULTI_POINT_MODE.action,
                    String.valueOf(connectionMode), DEFAULT_VALUE);
        } else {
            LogUtil.info(TAG + "onReceive>> Not send info of sendMultiMode");
        }
    }

    private void sendConnectionMode(int connectionMode) {
        // At most one event is sent. For example, mode 1 sends Setting/connection_mode/multi, and
        // mode 2 sends nothing.
        if (connectionMode == CONNECTION_SINGLE_POINT_MODE) {
            GoogleAnalyticsUtils.mGaGtmHelper.pushEvent(
                    Define.SINGLE_POINT_MODE.category,
                    Define.SINGLE_POINT_MODE.action,
                    Define.SINGLE_POINT_MODE.label, DEFAULT_VALUE);
        } else if (connectionMode == CONNECTION_MULTI_POINT_MODE) {
            GoogleAnalyticsUtils.mGaGtmHelper.pushEvent(
                    Define.MULTI_POINT_MODE.category,
                    Define.MULTI_POINT_MODE.action,
                    Define.MULTI_POINT_MODE.label, DEFAULT_VALUE);
        }
    }

    private void sendTalkWithLoudSpeakerCount(long talkWithLoudSpeakerCount) {
        if (talkWithLoudSpeakerCount >= 0) {
            GoogleAnalyticsUtils.mGaGtmHelper.pushEvent(Define.TALK_WITH_LOUD_SPEAKER.category,
                        Define.TALK_WITH_LOUD_SPEAKER.action,
                        String.valueOf(talkWithLoudSpeakerCount), DEFAULT_VALUE);
        } else {
            LogUtil.info(TAG + "onReceive>> Not send info of talkWithLoudSpeakerCount");
        }
    }

    private void sendTalkWithHeadPhoneCount(long talkWithHeadPhoneCount) {
        if (talkWithHeadPhoneCount >= 0) {
            GoogleAnalyticsUtils.mGaGtmHelper.pushEvent(
                    Define.TALK_WITH_HEAD_PHONE.category,
                    Define.TALK_WITH_HEAD_PHONE.action,
                    String.valueOf(talkWithHeadPhoneCount), DEFAULT_VALUE);
        } else {
            LogUtil.info(TAG + "onReceive>> Not send info of talkWithHeadPhoneCount");
        }

    }

    private void sendMusicPlayCount(long musicPlayCount) {
        if (musicPlayCount >= 0) {
            GoogleAnalyticsUtils.mGaGtmHelper.pushEvent(
                    Define.MUSIC_PLAY.category,
                    Define.MUSIC_PLAY.action,
                    String.valueOf(musicPlayCount), DEFAULT_VALUE);
        } else {
            LogUtil.info(TAG + "onReceive>> Not send info of musicPlayCount");
        }

    }

    private void sendCallerNameReadoutMode(boolean isCallerSettingOn) {
        // Exactly one of the on and off events is always sent, so the setting's state is reported
        // on every run.
        if (isCallerSettingOn) {
            GoogleAnalyticsUtils.mGaGtmHelper.pushEvent(
                    Define.CALLER_NAME_READ_OUT_ON.category,
                    Define.CALLER_NAME_READ_OUT_ON.action,
                    Define.CALLER_NAME_READ_OUT_ON.label, DEFAULT_VALUE);

        } else {
            GoogleAnalyticsUtils.mGaGtmHelper.pushEvent(
                    Define.CALLER_NAME_READ_OUT_OFF.category,
                    Define.CALLER_NAME_READ_OUT_OFF.action,
                    Define.CALLER_NAME_READ_OUT_OFF.label, DEFAULT_VALUE);
        }
    }

    private void sendCameraFunctionality(boolean cameraSettingOn) {
        // Same on/off pattern as the caller-name setting, under action "camera".
        if (cameraSettingOn) {
            GoogleAnalyticsUtils.mGaGtmHelper.pushEvent(
                    Define.CAMERA_FUNCTIONALITY_ON.category,
                    Define.CAMERA_FUNCTIONALITY_ON.action,
                    Define.CAMERA_FUNCTIONALITY_ON.label, DEFAULT_VALUE);

        } else {
            GoogleAnalyticsUtils.mGaGtmHelper.pushEvent(
                    Define.CAMERA_FUNCTIONALITY_OFF.category,
                    Define.CAMERA_FUNCTIONALITY_OFF.action,
                    Define.CAMERA_FUNCTIONALITY_OFF.label, DEFAULT_VALUE);
        }
    }

    // All definition of Google Analytics for SBH56
    enum Define {
        //Category Camera
        CAMERA_SHUTTER(Category.CAMERA, Action.CAMERA_SHUTTER),
        CAMERA_SELF_TIMER(Category.CAMERA, Action.SELF_TIMER),
        LAUNCH_CAMERA_APP(Category.CAMERA, Action.LAUNCH_CAMERA_APP),

        //Category Talk
        TALK_WITH_LOUD_SPEAKER(Category.TALK, Action.TALK_WITH_LOUD_SPEAKER),
        TALK_WITH_HEAD_PHONE(Category.TALK, Action.TALK_WITH_HEADPHONE),

        //Category Music
        MUSIC_PLAY(Category.MUSIC, Action.MUSIC_PLAY),

        //Category Setting
        CALLER_NAME_READ_OUT_ON(Category.SETTING, Action.CALLER_NAME, Label.ON),
        CALLER_NAME_READ_OUT_OFF(Category.SETTING, Action.CALLER_NAME, Label.OFF),
        SINGLE_POINT_MODE(Category.SETTING, Action.SINGLE_MULTI_MODE, Label.SINGLE),
        MULTI_POINT_MODE(Category.SETTING, Action.SINGLE_MULTI_MODE, Label.MULTI),
        CAMERA_FUNCTIONALITY_ON(Category.SETTING, Action.CAMERA_FUNCTIONALITY, Label.ON),
        CAMERA_FUNCTIONALITY_OFF(Category.SETTING, Action.CAMERA_FUNCTIONALITY, Label.OFF);

        /**
         * Category, action and label are the three strings passed to pushEvent.
         */
        String category;

        String action;

        /**
         * Left null by the two-argument constructor; the count entries supply their own label from
         * the count string instead.
         */
        String label;

        /**
         * Define instance has category and action
         *
         * @param category of this instance
         * @param action   of this instance
         */
        Define(String category, String action) {
            // Used by the count metrics, whose label varies per report.
            this.category = category;
            this.action = action;
        }

        /**
         * Define instance has category, action and label
         *
         * @param category of this instance
         * @param action   of this instance
         * @param label    of this instance
         */
        Define(String category, String action, String label) {
            // Used by the setting entries, whose label is fixed per constant.
            this.category = category;
            this.action = action;
            this.label = label;
        }
    }

    // Category
    private interface Category {
        /**
         * Category strings shared by several Define entries.
         */
        String CAMERA = "Camera";
        String TALK = "Talk";
        String MUSIC = "Music";
        String SETTING = "Setting";
    }

    // Action
    private interface Action {
        /**
         * Action strings; two setting entries share an action and differ only in label.
         */
        String CAMERA_SHUTTER = "camera_shutter";
        String SELF_TIMER = "self_timer";
        String LAUNCH_CAMERA_APP = "launch";
        String TALK_WITH_LOUD_SPEAKER = "loud_speaker";
        String TALK_WITH_HEADPHONE = "headphone";
        String MUSIC_PLAY = "play";
        String CALLER_NAME = "caller_name_readout";
        String SINGLE_MULTI_MODE = "connection_mode";
        String CAMERA_FUNCTIONALITY = "camera";
    }

    // Label
    private interface Label {
        /**
         * Label strings used only by the setting entries.
         */
        String ON = "on";
        String OFF = "off";
        String SINGLE = "single_point";
        String MULTI = "multi";
    }

}
