/*
 * Holds the app's shared constant values, grouped by nested interfaces: integer request codes,
 * package-prefixed extra and action strings, preference keys with device-state and analytics
 * subgroups, asset and web addresses, and integer codes for a FOTA status card. Fields of an
 * interface are implicitly public, static and final, so every value here is fixed and reached by
 * qualified name, for example Constants.PreKey.GA.KEY_MUSIC_PLAY. The two update file names are
 * not written here but read from LorvevelOtaFlowMgr.
 */
package com.velnenor.android.hostapp.sbh56.util;

import com.lorvevel.android.lib.ota.LorvevelOtaFlowMgr;

public interface Constants {

    /**
     * Distinct small integers from 1 to 5; a new entry needs a value not already used here, or
     * code comparing against these codes could not tell two of them apart.
     */
    interface RequestCode {
        int start = 1;

        int REQUEST_ENABLE_BT = 2;

        int CAMERA_SETTING = 3;

        int LANDING_VIEW = 4;

        int MANUAL_PAIRING_DONE = 5;
    }

    public static final String DEVICE_NAME = "SBH56";

    public static final String TTS_REQUIRED_PACKAGE = "com.google.android.tts";

    public static final String TTS_REQUIRED_VERSION = "3.10.10";

    /**
     * An alpha in the 0 to 1 range; 0.38f leaves a view at 38 percent opacity.
     */
    public static final float GREY_OUT_ALPHA = 0.38f;

    public static final String SD_CARD = "/sdcard/";

    public static final int DURATION_CLICKABLE_FOR_VIEW = 500;

    public static final String LORVEVEL_LOG_FILE_PATH = "LorvevelOta.log";

    public static final String UPDATE_BOOT_CODE_URL = "";

    public static final String UPDATE_FW_URL = "";

    /**
     * Both file names come from LorvevelOtaFlowMgr, so they always match what the OTA library uses.
     */
    public static final String UPDATE_BOOT_CODE_FILE_PATH = LorvevelOtaFlowMgr.UPDATE_BOOT_CODE_NAME;

    public static final String UPDATE_FW_NAME_FILE_PATH = LorvevelOtaFlowMgr.UPDATE_FW_NAME;

    /**
     * Each extra name carries the app package as a prefix, so it cannot clash with an extra of the
     * same short name from another package.
     */
    interface Extra {
        String START_FROM_NOTI_TO_OPEN_LANDING_VIEW = "com.velnenor.android.hostapp.sbh56.START_FROM_NOTI_TO_OPEN_LANDING_VIEW";

        String START_FROM_NOTI_COMPLETE = "com.velnenor.android.hostapp.sbh56.START_FROM_NOTI_COMPLETE";

        String START_FROM_NOTI_FW_READ_MORE = "com.velnenor.android.hostapp.sbh56.START_FROM_NOTI_FW_READ_MORE";

        String CAMERA_SETUP_SUCCEED = "com.velnenor.android.hostapp.sbh56.CAMERA_SETUP_SUCCEED";

        String MANUAL_PAIRING_MODE_VIEW = "com.velnenor.android.hostapp.sbh56.MANUAL_PAIRING_MODE_VIEW";
    }

    /**
     * Package-prefixed strings named as actions; code matching on one of them should use the
     * constant, because any edit to its text changes what matches.
     */
    interface Receiver {
        String SEND_GA_ACTION = "com.velnenor.android.hostapp.sbh56.SEND_GA_ACTION";

        String SEND_GA_KEY_COMMAND = "com.velnenor.android.hostapp.sbh56.SEND_GA_KEY_COMMAND";

        String INCOMPLETE_CONNECT_ACTION = "com.velnenor.android.hostapp.sbh56.INCOMPLETE_CONNECT_ACTION";

        String SPP_KANT_CONNECT_ACTION = "com.velnenor.android.hostapp.sbh56.SPP_KANT_CONNECT_ACTION";

        String REQUEST_START_TRANSFER_FW_FROM_NOTI = "com.velnenor.android.hostapp.sbh56.REQUEST_START_TRANSFER_FW_FROM_NOTI";

        String REQUEST_READMORE_FW_FROM_NOTI = "com.velnenor.android.hostapp.sbh56.REQUEST_READMORE_FW_FROM_NOTI";

        String SHOW_KEYBOARD_SETTING = "com.velnenor.android.hostapp.sbh56.SHOW_KEYBOARD_SETTING";

        String SPP_CONNECTED_ACTION = "com.velnenor.android.hostapp.sbh56.SPP_CONNECTED_ACTION";

        String UPDATE_FW_ACTION = "com.velnenor.android.hostapp.sbh56.UPDATE_FW_ACTION";
    }

    interface Bundle {
        String FORCE_FINISH = "FORCE_FINISH";
    }

    /**
     * The string value, not the constant name, identifies the stored preference entry, so editing
     * a value leaves data saved under the old text unread.
     */
    interface PreKey {
        String KEY_START_THE_FIRST_TIME = "com.velnenor.android.hostapp.sbh56.KEY_START_THE_FIRST_TIME";

        String KEY_CAMERA_SETTING = "com.velnenor.android.hostapp.sbh56.KEY_CAMERA_SETTING";

        /**
         * Unlike the package-prefixed keys around it, this key and several below are bare strings.
         */
        String KEY_CAMERA_SELECTED = "camera_selected";

        String KEY_OOBE_CAMERA_SETTING = "KEY_OOBE_CAMERA_SETTING";

        String KEY_CAMERA_SETTING_SHOW_DIALOG = "com.velnenor.android.hostapp.sbh56.KEY_CAMERA_SETTING_SHOW_DIALOG";

        String KEY_CALLER_NAME_READOUT_SETTING = "KEY_CALLER_NAME_READOUT_SETTING";

        String KEY_IS_CONNECTED_AT_PREVIOUS_TIME = "com.velnenor.android.hostapp.sbh56.KEY_IS_CONNECTED_AT_PREVIOUS_TIME";

        String KEY_FOTA_TRANS_STATUS_CARD = "KEY_FOTA_TRANS_STATUS_CARD";

        String KEY_LAST_TRANSFER_DATA_TIME = "KEY_LAST_TRANSFER_DATA_TIME";

        String KEY_FIRMWARE_FILE_NAME = "KEY_FIRMWARE_FILE_NAME";

        String KEY_FIRMWARE_FILE_VERSION = "KEY_FIRMWARE_FILE_VERSION";

        interface DeviceStateInfo {
            String KEY_HARDWARE_KEYBOARD_ON = "KEY_HARDWARE_KEYBOARD_ON";

            String KEY_FW_UPDATE_STATE = "KEY_FW_UPDATE_STATE";

            String KEY_FIRMWARE_VERSION = "KEY_FIRMWARE_VERSION";

            String KEY_CONNECT_DEVICE_BATTERY = "KEY_CONNECT_DEVICE_BATTERY";

            String KEY_CONNECT_DEVICE_ADDRESS = "KEY_CONNECT_DEVICE_ADDRESS";

            String KEY_CONNECT_DEVICE_NAME = "KEY_CONNECT_DEVICE_NAME";

            String KEY_CONNECT_DEVICE_IS_CHARGING = "KEY_CONNECT_DEVICE_IS_CHARGING";

            String KEY_CONNECT_SECOND_DEVICE = "KEY_CONNECT_SECOND_DEVICE";

            String KEY_SPP_STATE = "KEY_SPP_STATE";

            String KEY_HEADSET_PROFILE_STATE = "KEY_HEADSET_PROFILE_STATE";

            String KEY_A2DP_PROFILE_STATE = "KEY_A2DP_PROFILE_STATE";

            String KEY_INCOMPLETE__STATE = "KEY_INCOMPLETE__STATE";
        }

        interface GA {
            String KEY_TALK_WITH_HEADPHONE = "KEY_TALK_WITH_HEADPHONE";

            String KEY_TALK_WITH_LOUD_SPEAKER = "KEY_TALK_WITH_LOUD_SPEAKER";

            /**
             * The stored text ends in _ANALYTICS while the constant name does not; whatever reads
             * or writes this entry goes by the text.
             */
            String KEY_CAMERA_SELF_TIMER = "KEY_CAMERA_SELF_TIME_ANALYTICS";

            String KEY_CAMERA_SHUTTER = "KEY_CAMERA_SHUTTER_ANALYTICS";

            String KEY_LAUNCH_CAMERA = "KEY_LAUNCH_CAMERA";

            String KEY_CONNECTION_MODE_POINT_MODE = "KEY_CONNECTION_MODE_POINT_MODE";

            String KEY_MUSIC_PLAY = "KEY_MUSIC_PLAY";

            String KEY_IS_PENDING_GA_UNTIL_CONNECTED_ESTABLISH = "KEY_IS_PENDING_GA_UNTIL_CONNECTED_ESTABLISH";
        }
    }

    /**
     * The first three entries open pages bundled in the app's assets; the last two are web
     * addresses.
     */
    interface Url {
        String ANDROID_SUPPORT_LIB = "file:///android_asset/android_support_library_license.html";

        String GOOGLE_ANALYTICS = "file:///android_asset/google_analytics_term.html";

        String ANDROID_SDK = "file:///android_asset/android_sdk_license.html";

        String TERM_OF_USE_URL = "http://www.vendor.example/terms-of-use-applications";

        String SUPPORT_URL = "http://support.vendor.example/sbh56";
    }

    /**
     * Integer codes 0 to 3, with 0 as the no-status value; keep them distinct, since holders of
     * these codes compare them by number.
     */
    interface fotaStatusCard {
        int FOTA_STATUS_NO = 0;

        int FOTA_STATUS_COMPLETE = 1;

        int FOTA_STATUS_FAIL = 2;

        int FOTA_STATUS_CLOASED = 3;
    }
}
