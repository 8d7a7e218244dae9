/*
 * Derives a landing-screen State from the Bluetooth link status and stored firmware-update
 * progress. getUIState splits on the link into three helpers; the disconnected and incomplete
 * helpers still ask FotaUtils whether a transfer finished or failed, so that progress stays
 * visible without a link. The connected helper also weighs second-device and charging status from
 * BluetoothUtils before the stored update state. Each call reads current status afresh and keeps
 * no state of its own.
 */
package com.velnenor.android.hostapp.sbh56.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.velnenor.android.hostapp.sbh56.bluetooth.fota_func.FotaUtils;

public class LandingUIUtil {
    private static final String TAG = "[LandingUIUtil]";


    public static State getUIState(Context context) {
        State result;
        // Disconnected is tested before connected; any status that is neither falls to the
        // incomplete branch.
        if (BluetoothUtils.isDisconnected(context)) {
            result = getStateForDisconnected(context);
        } else if (BluetoothUtils.isConnected(context)) {
            result = handleForConnected(context);
        } else {
            result = getStateForIncomplete(context);
        }

        return result;
    }

    private static State getStateForIncomplete(Context context) {
        State result;

        // Transferred is tested before failure, so if FotaUtils reports both, the updating state
        // wins.
        if (FotaUtils.isTransferred(context)) {
            result = State.INCOMPLETE_NEW_FW_UPDATING;
        } else if (FotaUtils.isFailure(context)) {
            result = State.INCOMPLETE_FW_FAILURE;
        } else {
            result = State.INCOMPLETE;

        }
        return result;
    }

    private static State getStateForDisconnected(Context context) {
        State result;
        // Bluetooth off is tested first, so it yields plain DISCONNECT even when a transfer or
        // failure is recorded.
        if (BluetoothUtils.isBluetoothNotEnable(BluetoothAdapter.getDefaultAdapter())) {
            LogUtil.info(TAG + "getStateForDisconnected>> Bluetooth is off => DISCONNECT");
            result = State.DISCONNECT;
        } else if (FotaUtils.isTransferred(context)) {
            result = State.DISCONNECT_NEW_FW_UPDATING;
        } else if (FotaUtils.isFailure(context)) {
            result = State.DISCONNECT_FW_FAILURE;
        } else {
            result = State.DISCONNECT;
        }
        return result;
    }

    private static State handleForConnected(Context context) {
        State result;
        // Priority runs second device, then charging, then stored firmware state; a charging
        // second device, for example, gives CONNECTED_CAMERA_SHUTTER_DISABLE.
        boolean isSecondDevice = BluetoothUtils.isSecondDevice(context);
        LogUtil.debug(TAG + "getUIState>> isSecondDevice: " + isSecondDevice);
        if (isSecondDevice) {
            LogUtil.info(TAG + "getUIState>> CAMERA_SHUTTER_DISABLE");
            result = State.CONNECTED_CAMERA_SHUTTER_DISABLE;
        } else {
            boolean isDeviceCharging = BluetoothUtils.isCharging(context);
            LogUtil.debug(TAG + "getUIState>> isDeviceCharging: " + isDeviceCharging);
            if (isDeviceCharging) {
                LogUtil.info(TAG + "getUIState>> CONNECTED_CHARGING");
                result = State.CONNECTED_CHARGING;
            } else {
                // Read before the hasNoFWState check but used only by the switch; with no stored
                // state the result is plain CONNECTED whatever this value holds.
                int fwState = FotaUtils.getFWUpdateState(context);
                LogUtil.debug(TAG + "getUIState>> fwState: " + fwState);
                if (FotaUtils.hasNoFWState(context)) {
                    result = State.CONNECTED;
                } else {
                    // FW update states as stored by FotaUtils
                    switch (fwState) {
                        case FotaUtils.FWUpdateState.NEW_VERSION_STATE:
                            result = State.CONNECTED_HAS_NEW_FW_VERSION;
                            break;

                        case FotaUtils.FWUpdateState.UPDATE_TRANSFERRING_DATA:
                            result = State.CONNECTED_NEW_FW_DATA_TRANSFERRING;
                            break;

                        case FotaUtils.FWUpdateState.UPDATE_TRANSFERRED_DATA:
                            result = State.CONNECTED_NEW_FW_UPDATING;
                            break;

                        case FotaUtils.FWUpdateState.UPDATE_COMPLETE_STATE:
                            result = State.CONNECTED_NEW_FW_UPDATE_COMPLETE;
                            break;

                        case FotaUtils.FWUpdateState.UPDATE_FAILURE_STATE:
                            result = State.CONNECTED_NEW_FW_UPDATE_FAILURE;
                            break;

                        // An unknown state shows CONNECTED_HAS_NEW_FW_VERSION.
                        default:
                            result = State.CONNECTED_HAS_NEW_FW_VERSION;
                            break;

                    }
                }

            }
        }

        return result;
    }

    /**
     * Each value's prefix matches the branch that produced it: DISCONNECT values come only from
     * getStateForDisconnected, INCOMPLETE ones only from getStateForIncomplete, and CONNECTED ones
     * only from handleForConnected.
     */
    public enum State {
        DISCONNECT,
        DISCONNECT_NEW_FW_UPDATING,
        DISCONNECT_FW_FAILURE,

        // Incomplete
        INCOMPLETE,
        INCOMPLETE_NEW_FW_UPDATING,
        INCOMPLETE_FW_FAILURE,

        // Connected
        CONNECTED,
        CONNECTED_CHARGING,
        CONNECTED_CAMERA_SHUTTER_DISABLE,
        CONNECTED_HAS_NEW_FW_VERSION,
        CONNECTED_NEW_FW_DATA_TRANSFERRING,
        CONNECTED_NEW_FW_UPDATING,
        CONNECTED_NEW_FW_UPDATE_COMPLETE,
        CONNECTED_NEW_FW_UPDATE_FAILURE
    }

    public enum cardState {
        BOOTH,
        CAMERA_ONLY,
        CALLER_NAME_ONLY
    }
}
