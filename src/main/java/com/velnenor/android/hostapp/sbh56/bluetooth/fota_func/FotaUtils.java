/*
 * Keeps the firmware-update progress as one int preference under "KEY_FW_UPDATE_STATE" and offers
 * predicates and transitions over it. Each predicate rereads the stored value and compares it with
 * a FWUpdateState constant. considerStateAfterConnected and
 * decideFWStateWhenDisconnectOrIncomplete move an unfinished transfer to failure or completion, or
 * drop the key through resetFWState. Whether the key exists is itself a state: isFOTABusyNow
 * treats any stored value except NEW_VERSION_STATE as busy.
 */
package com.velnenor.android.hostapp.sbh56.bluetooth.fota_func;

import android.content.Context;

import com.velnenor.android.hostapp.sbh56.util.BluetoothUtils;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;

/**
 * Handle FOTA flow: get/update FW state, reset FW state, check FOTA is busy
 * now, ...
 *
 */
public class FotaUtils {

    private static final String TAG = "[" + FotaUtils.class.getSimpleName() + "] ";

    /**
     * Values 1 to 5 are written as plain ints, so any other stored number matches none of the
     * predicates below.
     */
    public interface FWUpdateState {

        /**
         * Found a newer version
         */
        int NEW_VERSION_STATE = 1;

        /**
         * Transferring data
         */
        int UPDATE_TRANSFERRING_DATA = 2;

        /**
         * Transferred Data
         */
        int UPDATE_TRANSFERRED_DATA = 3;

        /**
         * Complete Update
         */
        int UPDATE_COMPLETE_STATE = 4;

        /**
         * Update Failure
         */
        int UPDATE_FAILURE_STATE = 5;
    }

    /**
     * Tests only that the key exists, whatever its value; resetFWState is what makes this false
     * again.
     */
    public static boolean hasFWState(Context context) {
        return PreferenceUtils.contains(context, "KEY_FW_UPDATE_STATE");
    }

    public static boolean hasNoFWState(Context context) {
        return !hasFWState(context);
    }

    public static int getFWUpdateState(Context context) {
        return PreferenceUtils.getInt(context, "KEY_FW_UPDATE_STATE");
    }

    /**
     * Overwrites the previous state unconditionally, with no check that the transition is allowed.
     */
    public static void updateFWUpdateState(Context context, int fwState) {
        LogUtil.info(TAG + "updateFWUpdateState>> fwState: " + fwState);
        PreferenceUtils.writeInt(context, "KEY_FW_UPDATE_STATE", fwState);
    }

    /**
     * Transferring becomes failure and transferred becomes complete; every other state, or no
     * state, is left unchanged.
     */
    public static void considerStateAfterConnected(Context context) {
        if (isTransferring(context)) {
            updateFWUpdateState(context, FWUpdateState.UPDATE_FAILURE_STATE);
        } else if (isTransferred(context)) {
            updateFWUpdateState(context, FWUpdateState.UPDATE_COMPLETE_STATE);
        }
    }

    /**
     * Reads a separate key from the update state, defaulting to 0 when it is absent.
     */
    public static int getFWTransferringProgress(Context context) {
        return PreferenceUtils.getInt(context, "com.velnenor.android.hostapp.KEY_FOTA_TRANSFERRING_PROGRESS", 0);
    }

    static boolean isUpdateComplete(Context context) {
        return getFWUpdateState(context) == FWUpdateState.UPDATE_COMPLETE_STATE;
    }

    private static boolean hasNewFWState(Context context) {
        return getFWUpdateState(context) == FWUpdateState.NEW_VERSION_STATE;
    }

    static boolean isTransferring(Context context) {
        return getFWUpdateState(context) == FWUpdateState.UPDATE_TRANSFERRING_DATA;
    }

    public static boolean isTransferred(Context context) {
        return getFWUpdateState(context) == FWUpdateState.UPDATE_TRANSFERRED_DATA;
    }

    /**
     * Failure is either the stored failure state or a transferring state while Bluetooth reports
     * disconnected, for example state 2 and disconnected gives true.
     */
    public static boolean isFailure(Context context) {
        return getFWUpdateState(context) == FWUpdateState.UPDATE_FAILURE_STATE
                || (getFWUpdateState(context) == FWUpdateState.UPDATE_TRANSFERRING_DATA
                        && BluetoothUtils.isDisconnected(context));
    }

    /**
     * When disconnecting or the update is incomplete, decide FW state
     * accordingly. If it is on transferring => change the state to Failure.
     * If no failure, transferred, complete or new version state is kept => reset FW
     */
    public static void decideFWStateWhenDisconnectOrIncomplete(Context context) {
        // Checked first, so a transferring state seen while disconnected is kept as it is rather
        // than rewritten by the transferring branch below.
        if (isFailure(context)) {
            LogUtil.info(
                    TAG + "decideFWStateWhenDisconnectOrIncomplete>> Need to keep the failure state. Not reset FW here.");
        } else if (isTransferred(context)) {
            LogUtil.info(
                    TAG + "decideFWStateWhenDisconnectOrIncomplete>> Need to keep the transferred  state. Not reset FW here.");
        } else if (isUpdateComplete(context)) {
            LogUtil.info(TAG + "decideFWStateWhenDisconnectOrIncomplete>> It is update complete now. Not reset FW here.");
        } else if (isTransferring(context)) {
            LogUtil.info(TAG + "decideFWStateWhenDisconnectOrIncomplete>> It is transferring. Change to Failure");
            updateFWUpdateState(context, FWUpdateState.UPDATE_FAILURE_STATE);
        }else if (hasNewFWState(context)) {
            LogUtil.info(TAG + "decideFWStateWhenDisconnectOrIncomplete>> It is hasNewFW. Not reset FW here");
        } else {
            // Reached when the key is absent or holds a value outside 1 to 5.
            LogUtil.info(TAG + "decideFWStateWhenDisconnectOrIncomplete>> Disconnect device => reset FW.");
            resetFWState(context);
        }
    }

    /**
     * For example, stored state 2, 3, 4 or 5 gives true, state 1 gives false, and no key gives
     * false.
     */
    public static boolean isFOTABusyNow(Context context) {
        return hasFWState(context) && !hasNewFWState(context);
    }

    public static void resetFWState(Context context) {
        PreferenceUtils.remove(context, "KEY_FW_UPDATE_STATE");
    }
}
