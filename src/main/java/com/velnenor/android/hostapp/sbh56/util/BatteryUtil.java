/*
 * Reads a battery level stored in preferences under KEY_CONNECT_DEVICE_BATTERY and sorts it into
 * BatteryState ranges. isLowBattery chains the two calls and tests for LOW_0_TO_15.
 */
package com.velnenor.android.hostapp.sbh56.util;

import android.content.Context;

public class BatteryUtil {

    private static final String TAG = "[BatteryUtil] ";
    /**
     * Sentinel for an unreadable level. It is also NO_BATTERY's level, and getBatteryStateBy maps
     * every negative value to NO_BATTERY.
     */
    public static final int INVALID_BATTERY = -1;

    public static boolean isLowBattery(Context context) {
        int battery = BatteryUtil.getDeviceBattery(context);
        BatteryState batteryState = BatteryState.getBatteryStateBy(battery);
        return batteryState == BatteryState.LOW_0_TO_15;
    }

    /**
     * Get Device battery
     * @param context - Context
     * @return the stored battery level, or -1 if the stored value is not an int
     */
    public static int getDeviceBattery(Context context) {
        int batteryLevel = INVALID_BATTERY;
        try {
            // If this read throws ClassCastException, the error is logged and the -1 default is
            // returned.
            batteryLevel = PreferenceUtils.getInt(context, "KEY_CONNECT_DEVICE_BATTERY");
        } catch (ClassCastException e) {
            LogUtil.error(TAG + "getDeviceBattery>> ClassCastException. e: " + e + ". Battery is not int value");
        }
        return batteryLevel;
    }


    /**
     * The constants are not declared in ascending order, so ordinal() and values() order do not
     * follow battery level. batteryLevel holds each range's upper bound, with 0 for LOW_0_TO_15
     * and -1 for NO_BATTERY.
     */
    public enum BatteryState {
        NO_BATTERY(INVALID_BATTERY),
        LOW_0_TO_15(0),
        NORMAL_61_TO_80(80),
        NORMAL_41_TO_60(60),
        NORMAL_21_TO_40(40),
        NORMAL_16_TO_20(20),
        FULL_81_TO_100(100);

        public final int batteryLevel;
        BatteryState(int battery) {
            batteryLevel = battery;
        }


        public static BatteryState getBatteryStateBy(int battery) {
            LogUtil.info(TAG + "getBatteryStateBy>> battery:" + battery);
            BatteryState state;
            // The enum's batteryLevel fields are not consulted here; the ranges come from these
            // local constants.
            final int LOW_STATE_VALUE_MAX = 15;
            final int NORMAL_STATE_THIRD_MAX = 20;
            final int NORMAL_STATE_SECOND_MAX = 40;
            final int NORMAL_STATE_FIRST_MAX = 60;
            final int NORMAL_STATE_VALUE_MAX = 80;
            // Upper bounds are checked in ascending order and each one is inclusive. For example,
            // 15 gives LOW_0_TO_15, both 16 and 20 give NORMAL_16_TO_20, and 81 gives
            // FULL_81_TO_100. Any value above 100 also lands in FULL_81_TO_100.
            if (battery < 0) {
                state = NO_BATTERY;
            } else if (battery <= LOW_STATE_VALUE_MAX) {
                LogUtil.info(TAG + "getBatteryStateBy>> LOW_0_TO_15");
                state = LOW_0_TO_15;
            } else if (battery <= NORMAL_STATE_THIRD_MAX) {
                LogUtil.info(TAG + "getBatteryStateBy>> NORMAL_16_TO_20");
                state = NORMAL_16_TO_20;
            } else if (battery <= NORMAL_STATE_SECOND_MAX) {
                LogUtil.info(TAG + "getBatteryStateBy>> NORMAL_21_TO_40");
                state = NORMAL_21_TO_40;
            } else if (battery <= NORMAL_STATE_FIRST_MAX) {
                LogUtil.info(TAG + "getBatteryStateBy>> NORMAL_41_TO_60");
                state = NORMAL_41_TO_60;
            } else if (battery <= NORMAL_STATE_VALUE_MAX) {
                LogUtil.info(TAG + "getBatteryStateBy>> NORMAL_61_TO_80");
                state = NORMAL_61_TO_80;
            } else {
                LogUtil.info(TAG + "getBatteryStateBy>> CONNECTED_FULL_81_TO_100");
                state = FULL_81_TO_100;
            }
            return state;
        }
    }
}
