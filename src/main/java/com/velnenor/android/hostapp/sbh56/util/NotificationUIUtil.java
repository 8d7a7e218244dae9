/*
 * Chooses a UIState from the Bluetooth link status and, while connected, from headset and
 * firmware-update status. The entry point is the static UIState.getUIState, which delegates to
 * three private helpers of the outer class; disconnected and incomplete each yield one fixed
 * state, so only the connected path reads BluetoothUtils, FotaUtils and PreferenceUtils. Unlike
 * LandingUIUtil.State, there are no firmware states while disconnected or incomplete, and
 * CONNECTED_HARDWARE_KEYBOARD_ON is added.
 */
package com.velnenor.android.hostapp.sbh56.util;

import android.content.Context;

import com.velnenor.android.hostapp.sbh56.bluetooth.fota_func.FotaUtils;

public class NotificationUIUtil {
    private static final String TAG = "[NotificationUIUtil]";

    public enum UIState {
        DISCONNECT,
        INCOMPLETE_CONNECTION,

        // Connected
        CONNECTED,
        CONNECTED_HARDWARE_KEYBOARD_ON,
        CONNECTED_CHARGING,
        CONNECTED_CAMERA_SHUTTER_DISABLE,
        CONNECTED_HAS_NEW_FW_VERSION,
        CONNECTED_NEW_FW_DATA_TRANSFERRING,
        CONNECTED_NEW_FW_UPDATING,
        CONNECTED_NEW_FW_UPDATE_COMPLETE,
        CONNECTED_NEW_FW_UPDATE_FAILURE;

        /**
         * Static on the enum and called as UIState.getUIState; disconnected is tested before
         * connected, and anything else counts as incomplete.
         */
        public static UIState getUIState(Context context) {
            UIState uiState;


            if (BluetoothUtils.isDisconnected(context)) {
                uiState = getStateWhenDisconnected(context);
            } else if (BluetoothUtils.isConnected(context)) {
                uiState = getStateWhenConnected(context);
            } else {
                uiState = getStateWhenIncompleted(context);
            }

            return uiState;
        }

    }

    /**
     * Returns DISCONNECT with no Bluetooth-adapter or firmware check, unlike LandingUIUtil.
     */
    private static UIState getStateWhenDisconnected(Context context) {
        return UIState.DISCONNECT;
    }

    /**
     * Priority order: second device, then charging, then the firmware update state, then the
     * preference check.
     */
    private static UIState getStateWhenConnected(Context context) {
        UIState result;
        boolean isSecondDevice = BluetoothUtils.isSecondDevice(context);
        LogUtil.debug(TAG + "getUIState>> isSecondDevice: " + isSecondDevice);
        if (isSecondDevice) {
            LogUtil.info(TAG + "getUIState>> CAMERA_SHUTTER_DISABLE");
            result = UIState.CONNECTED_CAMERA_SHUTTER_DISABLE;
        } else {
            boolean isDeviceCharging = BluetoothUtils.isCharging(context);
            LogUtil.debug(TAG + "getUIState>> isDeviceCharging: " + isDeviceCharging);
            if (isDeviceCharging) {
                LogUtil.info(TAG + "getUIState>> CONNECTED_CHARGING");
                result = UIState.CONNECTED_CHARGING;
            } else {
                int fwState = FotaUtils.getFWUpdateState(context);
                LogUtil.debug(TAG + "getUIState>> fwState: " + fwState);
                // The switch runs only when a firmware state is stored, and each matched case
                // returns at once, skipping the preference read below.
                if (FotaUtils.hasFWState(context)) {
                    // FW update states as stored by FotaUtils
                    switch (fwState) {
                        case FotaUtils.FWUpdateState.NEW_VERSION_STATE:
                            return UIState.CONNECTED_HAS_NEW_FW_VERSION;

                        case FotaUtils.FWUpdateState.UPDATE_TRANSFERRING_DATA:
                            return UIState.CONNECTED_NEW_FW_DATA_TRANSFERRING;

                        case FotaUtils.FWUpdateState.UPDATE_TRANSFERRED_DATA:
                            return UIState.CONNECTED_NEW_FW_UPDATING;

                        case FotaUtils.FWUpdateState.UPDATE_COMPLETE_STATE:
                            return UIState.CONNECTED_NEW_FW_UPDATE_COMPLETE;

                        case FotaUtils.FWUpdateState.UPDATE_FAILURE_STATE:
                            return UIState.CONNECTED_NEW_FW_UPDATE_FAILURE;

                        // An unrecognised value breaks out and falls through to the preference
                        // check, whereas LandingUIUtil maps it to CONNECTED_HAS_NEW_FW_VERSION.
                        default:
                            break;
                    }
                }
                // The boolean stored under KEY_CAMERA_SETTING decides between the two remaining
                // states: true gives CONNECTED_HARDWARE_KEYBOARD_ON, false gives CONNECTED.
                boolean isHardwareKeyboardOn =
                        PreferenceUtils.getBoolean(context, Constants.PreKey.KEY_CAMERA_SETTING);
                LogUtil.debug(TAG + "getUIState>> KEY_CAMERA_SETTING: " + isHardwareKeyboardOn);
                if (isHardwareKeyboardOn) {
                    result = UIState.CONNECTED_HARDWARE_KEYBOARD_ON;
                } else {
                    result = UIState.CONNECTED;
                }

            }
        }

        return result;
    }

    /**
     * Returns INCOMPLETE_CONNECTION with no firmware check.
     */
    private static UIState getStateWhenIncompleted(Context context) {
        return UIState.INCOMPLETE_CONNECTION;
    }
}
