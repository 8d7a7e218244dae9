/*
 * Recognises the SBH56 headset among Bluetooth devices and keeps its connection state in
 * preferences. isValidDevice checks the device name first, then its advertised UUIDs.
 * getPairedDevice and getValidPairedDeviceBtAddresses run each bonded device through
 * isValidDevice. The update methods store SPP, A2DP and headset states under preference keys, and
 * the getters read them back with defaults. Composite predicates such as isConnected,
 * isDisconnected, isWaitingForDecideLater and isIncomplete classify the stored combination, and
 * resetConnection removes the keys. The class also builds the broadcast intent filters and formats
 * the firmware version from a DeviceInfo.
 */
package com.velnenor.android.hostapp.sbh56.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.lorvevel.android.lib.spp.mmi.DeviceInfo;
import com.velnenor.android.hostapp.sbh56.bluetooth.SPPConnectState;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Utility class for bluetooth
 */
public class BluetoothUtils {
    /**
     * These two bond-state actions and the charge-status action below are registered by
     * makeIntentFilter, so a sender must use exactly these strings for a receiver with that filter
     * to get them.
     */
    public static final String ACTION_BOND_STATE_CHANGED_11 = "ACTION_BOND_STATE_CHANGED_11";
    public static final String ACTION_BOND_STATE_CHANGED_12 = "ACTION_BOND_STATE_CHANGED_12";
    public static final String ACTION_REPORT_BATTERY_CHARGE_STATUS = "ACTION_REPORT_BATTERY_CHARGE_STATUS";

    private static final String TAG = "[BluetoothUtils] ";
    private static final String UUID_SPP = "00001101-0000-1000-8000-00805F9B34FB";
    /**
     * Turned into a UUID by getUuidFromByteArray: the first eight bytes become the most
     * significant half and the last eight the least significant half.
     */
    private static final byte[] UUID_LORVEVEL1520 =
            {0, 0, 0, 0, 0, 0, 0, 0, 0, -103, -86, -69, -52, -35, -18, -1};

    public static final int FW_UPDATE_MINIMUM_BATTER_REQUEST = 16;

    /**
     * Holds the transitional profile states read by isNoNeedToCareThisStateChanged; the static
     * block below fills it once when the class loads.
     */
    private static ArrayList<Integer> NO_CARE_STATE_CHANGE = new ArrayList<>();

    static {
        NO_CARE_STATE_CHANGE.add(BluetoothProfile.STATE_CONNECTING);
        NO_CARE_STATE_CHANGE.add(BluetoothProfile.STATE_DISCONNECTING);
    }

    /**
     * Intent actions match by exact string, so every literal here must equal the action its sender
     * broadcasts; the three class constants are included alongside the plain literals.
     */
    public static IntentFilter makeIntentFilter() {
        IntentFilter filter = new IntentFilter("ACTION_KEY_PEQ_MODE_CHANGE_RESP");
        filter.addAction("ACTION_GET_BATTERY_IND");
        filter.addAction("ACTION_REPORT_BATTERY_STATUS");
        filter.addAction("ACTION_GET_VOLUME_IND");
        filter.addAction("ACTION_VP_ENABLE_RESP");
        filter.addAction("ACTION_VP_DISABLE_RESP");
        filter.addAction("ACTION_VP_NEXT_RESP");
        filter.addAction("ACTION_REPORT_VP_STATUS");
        filter.addAction("ACTION_REPORT_VP_LANG");
        filter.addAction("ACTION_GET_DEVICENAME");
        filter.addAction("ACTION_REPORT_PEQ_A2DP_CHANGE");
        filter.addAction("ACTION_REPORT_PEQ_AUX_CHANGE");
        filter.addAction("ACTION_GET_VP_IND");
        filter.addAction("ACTION_GET_PEQ_IND");
        filter.addAction("ACTION_GET_FW_VERSION");
        filter.addAction(ACTION_REPORT_BATTERY_CHARGE_STATUS);
        filter.addAction(ACTION_BOND_STATE_CHANGED_11);
        filter.addAction(ACTION_BOND_STATE_CHANGED_12);
        return filter;
    }

    /**
     * Matches seven Action constants plus one literal action. The battery, OTA and
     * firmware-version constants of Action are not added, so a receiver registered with this
     * filter does not get those actions.
     */
    public static IntentFilter makeLocalIntentFilter() {
        IntentFilter filter = new IntentFilter(Action.MESSAGE_STATE_CHANGE);
        filter.addAction(Action.MESSAGE_READ);
        filter.addAction(Action.MESSAGE_WRITE);
        filter.addAction(Action.MESSAGE_CONNECT_SUCCESS);
        filter.addAction(Action.MESSAGE_SPP_DISCOVERY_DEVICE_KANT_CONNECT);
        filter.addAction(Action.MESSAGE_SPP_PAIRED_DEVICE_KANT_CONNECT);
        filter.addAction(Action.MESSAGE_STOP_AUTO_SCAN_FINISH);
        filter.addAction("com.velnenor.android.hostapp.sbh56.SPP_KANT_CONNECT_ACTION");
        return filter;
    }

    /**
     * Returns the first bonded device that passes isValidDevice, or null when there are no bonds
     * or none qualify. The Set interface defines no iteration order, so if two qualifying devices
     * are bonded, which one is returned is not fixed.
     */
    public static BluetoothDevice getPairedDevice(BluetoothAdapter bluetoothAdapter) {
        LogUtil.info(TAG + "getPairedDevice>> Start get paired device");
        Set<BluetoothDevice> boundedDevices = bluetoothAdapter.getBondedDevices();
        if (Utils.isEmpty(boundedDevices)) {
            LogUtil.info(TAG + "getPairedDevice>> No paired device was found.");
        } else {
            for (BluetoothDevice device : boundedDevices) {
                if (BluetoothUtils.isValidDevice(device)) {
                    LogUtil.info(TAG + "getPairedDevice>> paired device: " + device);
                    return device;
                }
            }
            LogUtil.info(TAG + "getPairedDevice>> No paired device was found.");
        }
        return null;
    }

    public static boolean isInvalidDevice(BluetoothDevice device) {
        return !isValidDevice(device);
    }

    /**
     * The int is boxed to Integer, and contains compares by value. STATE_CONNECTING and
     * STATE_DISCONNECTING give true; STATE_CONNECTED or STATE_DISCONNECTED give false.
     */
    public static boolean isNoNeedToCareThisStateChanged(int changeState) {
        return NO_CARE_STATE_CHANGE.contains(changeState);
    }

    /**
     * Returns true when the device fails isValidDevice, including when it is null, or when its
     * address differs from connectedAddress. It returns false only for a valid device whose
     * address matches.
     */
    public static boolean isNotTheChangedStateOfCurrentDevice(BluetoothDevice disconnectDevice,
            String connectedAddress) {
        if (isInvalidDevice(disconnectDevice)) {
            LogUtil.info(TAG + "doA2dpConnectionStateChanged>> Don't care because the connected "
                    + "profile is not belong to SBH56");
            return true;
        }
        LogUtil.debug(TAG + "current address: " + connectedAddress);
        LogUtil.debug(TAG + "disconnect device address: " + disconnectDevice.getAddress());

        return StringUtil.isNotEqual(disconnectDevice.getAddress(), connectedAddress);
    }

    /**
     * Get paired device bluetooth address
     */
    public static ArrayList<String> getValidPairedDeviceBtAddresses(BluetoothAdapter bluetoothAdapter) {
        // The result has two distinct empty outcomes: null when nothing is bonded at all, and an
        // empty list when bonds exist but none pass isValidDevice or all have empty addresses.
        // Callers must handle both.
        LogUtil.info(TAG + "getValidPairedDeviceBtAddresses>> Start get paired devices");
        Set<BluetoothDevice> boundedDevices = bluetoothAdapter.getBondedDevices();
        if (Utils.isEmpty(boundedDevices)) {
            LogUtil.info(TAG + "getValidPairedDeviceBtAddresses>> No paired device was found.");
            return null;
        } else {
            ArrayList<String> devices = new ArrayList<>();
            for (BluetoothDevice device : boundedDevices) {
                if (BluetoothUtils.isValidDevice(device)) {
                    if (StringUtil.isNotEmpty(device.getAddress())) {
                        LogUtil.info(TAG + "getValidPairedDeviceBtAddresses>> paired device: " + device);
                        devices.add(device.getAddress());
                    }
                }
            }
            LogUtil.info(TAG + "getValidPairedDeviceBtAddresses>> No paired device was found.");
            return devices;
        }
    }

    /**
     * A null device gives false. With no cached UUIDs, only an unbonded device named exactly SBH56
     * passes, so a bonded device without UUIDs fails. With UUIDs present, the name must match
     * first, and then any one UUID equal to either target accepts the device.
     */
    public static boolean isValidDevice(BluetoothDevice device) {
        if (device != null) {
            ParcelUuid[] uuidExtras = device.getUuids();
            if (uuidExtras == null || uuidExtras.length == 0) {
                // No UUIDs known: accept an unbonded device by its name only
                boolean doubleBtDevice = device.getBondState() == BluetoothDevice.BOND_NONE && isValidDeviceName(device.getName());
                if (doubleBtDevice) {
                    return true;
                }
            } else {
                // Filter by name before checking the UUIDs
                if (isNotValidDeviceName(device.getName())) {
                    return false;
                }

                // Both target UUIDs are rebuilt on every call, then compared against each UUID the
                // device reports.
                final UUID uuid_lorvevel1520 = BluetoothUtils.getUuidFromByteArray(UUID_LORVEVEL1520);
                final UUID uuid_spp = UUID.fromString(BluetoothUtils.UUID_SPP);

                for (ParcelUuid uuid : uuidExtras) {
                    boolean isLorvevelDevice = false;
                    LogUtil.error(TAG + "isValidDevice>> uuid: " + uuid.toString());

                    // compareTo returning 0 means the two UUIDs are equal. Each target is also
                    // compared in the form returned by Utils.byteSwappedUuid, so a reported UUID
                    // that matches that form is accepted too.
                    boolean sameUuid1520 = uuid_lorvevel1520.compareTo(uuid.getUuid()) == 0;
                    if (sameUuid1520 || Utils.byteSwappedUuid(uuid_lorvevel1520).compareTo(uuid.getUuid()) == 0) {
                        isLorvevelDevice = true;
                    }
                    // The first matching UUID returns at once. A UUID that matches neither target
                    // moves the loop on, and if none match, control falls through to return false.
                    if (isLorvevelDevice) {
                        return true;
                    }

                    boolean sameUuidSpp = uuid_spp.compareTo(uuid.getUuid()) == 0;
                    if (sameUuidSpp || Utils.byteSwappedUuid(uuid_spp).compareTo(uuid.getUuid()) == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The comparison is exact and case-sensitive. TextUtils.equals treats null as unequal to a
     * non-null string, so a device with no name never matches.
     */
    private static boolean isValidDeviceName(String name) {
        return TextUtils.equals("SBH56", name);
    }

    private static boolean isNotValidDeviceName(String name) {
        return !isValidDeviceName(name);
    }

    /**
     * The name and address go to separate keys, which getDeviceName and getDeviceAddress read back
     * and resetConnection removes.
     */
    public static void updateDeviceNameAndAddress(Context context, String name, String addr) {
        LogUtil.info(TAG + "updateDeviceNameAndAddress>> Save name and address to preference: "
                + name + "; address");
        PreferenceUtils.writeString(context, "KEY_CONNECT_DEVICE_NAME", name);
        PreferenceUtils.writeString(context, "KEY_CONNECT_DEVICE_ADDRESS", addr);
    }

    public static void updateHardwareKeyboard(Context context, boolean isOn) {
        PreferenceUtils.writeBoolean(context, "KEY_HARDWARE_KEYBOARD_ON", isOn);
    }

    /**
     * Reads false when the key has never been written or was cleared by resetConnection.
     */
    static boolean isHardwareKeyboardOn(Context context) {
        return PreferenceUtils.getBoolean(context, "KEY_HARDWARE_KEYBOARD_ON", false);
    }

    public static void updateDeviceName(Context context, String name) {
        LogUtil.info(TAG + "updateDeviceNameAndAddress>> Save device name to preference: "
                + name);
        PreferenceUtils.writeString(context, "KEY_CONNECT_DEVICE_NAME", name);
    }

    public static void updateDeviceFWVersion(Context context, String fw) {
        LogUtil.info(TAG + "updateDeviceFWVersion>> Save device fw version to preference: "
                + fw);
        PreferenceUtils.writeString(context, "KEY_FIRMWARE_VERSION", fw);
    }

    /**
     * The stored value is an SPPConnectState code read by getSPPDeviceState. The A2DP and headset
     * keys instead hold BluetoothProfile state constants.
     */
    public static void updateSppConnectState(Context context, int state) {
        LogUtil.info(TAG + "updateSppConnectState>> Save state to preference: "
                + state);
        PreferenceUtils.writeInt(context, "KEY_SPP_STATE", state);
    }

    /**
     * Read back by getA2DPState, which returns STATE_DISCONNECTED when nothing has been stored.
     */
    public static void updateA2DpConnectState(Context context, int state) {
        LogUtil.info(TAG + "updateSppConnectState>> Save state to preference: "
                + state);
        PreferenceUtils.writeInt(context, "KEY_A2DP_PROFILE_STATE", state);
    }

    public static void updateHeadsetConnectState(Context context, int state) {
        LogUtil.info(TAG + "updateSppConnectState>> Save state to preference: "
                + state);
        PreferenceUtils.writeInt(context, "KEY_HEADSET_PROFILE_STATE", state);
    }

    static boolean isSecondDevice(Context context) {
        return PreferenceUtils.getBoolean(context, "KEY_CONNECT_SECOND_DEVICE");
    }

    public static boolean isCharging(Context context) {
        return PreferenceUtils.getBoolean(context, "KEY_CONNECT_DEVICE_IS_CHARGING");
    }

    public static void setDeviceCharging(Context context, boolean isCharging) {
        PreferenceUtils.writeBoolean(context, "KEY_CONNECT_DEVICE_IS_CHARGING", isCharging);
    }

    public static int getSPPDeviceState(Context context) {
        // When the key is unset, for example after resetConnection, the SPP state reads as
        // STATE_LISTEN.
        return PreferenceUtils.getInt(context, "KEY_SPP_STATE", SPPConnectState.STATE_LISTEN);
    }

    public static void updateDeviceBattery(Context context, int battery) {
        LogUtil.info(TAG + "updateDeviceBattery>> Save battery to preference: "
                + battery);
        PreferenceUtils.writeInt(context, "KEY_CONNECT_DEVICE_BATTERY", battery);
    }

    public static void updateIsSecondDevice(Context context, boolean isSecondDevice) {
        PreferenceUtils.writeBoolean(context, "KEY_CONNECT_SECOND_DEVICE", isSecondDevice);
    }

    public interface Action {
        String MESSAGE_STATE_CHANGE = "com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_STATE_CHANGE";
        String MESSAGE_READ = "com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_READ";
        String MESSAGE_WRITE = "com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_WRITE";
        String MESSAGE_CONNECT_SUCCESS = "com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_CONNECT_SUCCESS";
        String MESSAGE_SPP_PAIRED_DEVICE_KANT_CONNECT = "com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_SPP_PAIRED_DEVICE_KANT_CONNECT";
        String MESSAGE_SPP_DISCOVERY_DEVICE_KANT_CONNECT = "com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_SPP_DISCOVERY_DEVICE_KANT_CONNECT";
        String MESSAGE_STOP_AUTO_SCAN_FINISH = "com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_STOP_AUTO_SCAN_FINISH";
        String MESSAGE_REPORT_BATTERY_CHARGE_STATUS = "com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_REPORT_BATTERY_CHARGE_STATUS";
        String MESSAGE_REPORT_BATTERY_STATUS = "com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_REPORT_BATTERY_STATUS";
        String OTA_TRANSFER_DATA_FAIL = "OTA_TRANSFER_DATA_FAIL";
        String MESSAGE_FW_VIRSION_RECV = "com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_FW_VIRSION_RECV";
    }

    public interface Extra {
        String EX_READ_DATA = "com.velnenor.android.hostapp.sbh56.bluetooth.EX_READ_DATA";
        String EX_DEVICE_NAME = "com.velnenor.android.hostapp.sbh56.bluetooth.EX_DEVICE_NAME";
        String EX_DEVICE_ADDRESS = "com.velnenor.android.hostapp.sbh56.bluetooth.EX_DEVICE_ADDRESS";
        String EX_STATE = "com.velnenor.android.hostapp.sbh56.bluetooth.EX_STATE";
    }

    /**
     * ByteBuffer reads big-endian by default, and an array shorter than 16 bytes throws
     * BufferUnderflowException. For example, seven zero bytes then 1, followed by seven zero bytes
     * then 2, give most=1 and least=2, printed as 00000000-0000-0001-0000-000000000002.
     */
    static UUID getUuidFromByteArray(byte[] byteArray) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray);
        long most = byteBuffer.getLong();
        long least = byteBuffer.getLong();
        return new UUID(most, least);
    }

    /**
     * Clears every key written by this class, plus KEY_INCOMPLETE__STATE. Afterwards the getters
     * fall back to their defaults: SPP STATE_LISTEN, profiles DISCONNECTED, keyboard off.
     */
    public static void resetConnection(Context context) {
        LogUtil.info(TAG + "resetConnection>> Reset connection");
        PreferenceUtils.remove(context, "KEY_CONNECT_DEVICE_NAME");
        PreferenceUtils.remove(context, "KEY_CONNECT_DEVICE_ADDRESS");
        PreferenceUtils.remove(context, "KEY_SPP_STATE");
        PreferenceUtils.remove(context, "KEY_A2DP_PROFILE_STATE");
        PreferenceUtils.remove(context, "KEY_HEADSET_PROFILE_STATE");
        PreferenceUtils.remove(context, "KEY_CONNECT_DEVICE_BATTERY");
        PreferenceUtils.remove(context, "KEY_CONNECT_SECOND_DEVICE");
        PreferenceUtils.remove(context, "KEY_CONNECT_DEVICE_IS_CHARGING");
        PreferenceUtils.remove(context, "KEY_INCOMPLETE__STATE");
        PreferenceUtils.remove(context, "KEY_FIRMWARE_VERSION");
        PreferenceUtils.remove(context, "KEY_HARDWARE_KEYBOARD_ON");
    }

    /**
     * Only STATE_DISCONNECTED counts as not alive. CONNECTING and DISCONNECTING are neither alive
     * nor not alive, and isWaitingForDecideLater covers those.
     */
    public static boolean isA2DPNotAlive(Context context) {
        return getA2DPState(context) == BluetoothProfile.STATE_DISCONNECTED;
    }

    public static boolean isHeadsetNotAlive(Context context) {
        return getHeadsetState(context) == BluetoothProfile.STATE_DISCONNECTED;
    }

    static boolean isA2DPAlive(Context context) {
        return getA2DPState(context) == BluetoothProfile.STATE_CONNECTED;
    }

    public static int getA2DPState(Context context) {
        return PreferenceUtils.getInt(context, "KEY_A2DP_PROFILE_STATE", BluetoothProfile.STATE_DISCONNECTED);
    }

    public static int getHeadsetState(Context context) {
        return PreferenceUtils.getInt(context, "KEY_HEADSET_PROFILE_STATE", BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * Change the int state to human read String state format
     */
    public static String getStateBy(int state) {
        // Any value outside the four profile states, for example 7, falls through the switch and
        // returns the empty string.
        String profileState = "";
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                profileState = "DISCONNECTED";
                break;
            case BluetoothProfile.STATE_CONNECTING:
                profileState = "CONNECTING";
                break;
            case BluetoothProfile.STATE_CONNECTED:
                profileState = "CONNECTED";
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                profileState = "DISCONNECTING";
                break;
        }
        return profileState;
    }

    static boolean isHeadsetAlive(Context context) {
        return getHeadsetState(context) == BluetoothProfile.STATE_CONNECTED;
    }

    public static boolean isA2DPOrHeadsetAlive(Context context) {
        return isA2DPAlive(context) || isHeadsetAlive(context);
    }

    /**
     * Both profiles must be stored as CONNECTED; one CONNECTED and the other CONNECTING gives
     * false.
     */
    public static boolean isA2DPnHeadsetAlive(Context context) {
        return isA2DPAlive(context) && isHeadsetAlive(context);
    }

    public static boolean isConnected(Context context) {
        // Requires all three links: SPP and both A2DP and headset CONNECTED.
        return isSppAlive(context) && isA2DPnHeadsetAlive(context);
    }

    /**
     * The SPP state is ignored, so SPP connected with both profiles disconnected still counts as
     * disconnected. The result is the same as isA2DPnHeadsetNotAlive.
     */
    public static boolean isDisconnected(Context context) {
        return isHeadsetNotAlive(context) && isA2DPNotAlive(context);
    }

    public static boolean isA2DPnHeadsetNotAlive(Context context) {
        return isA2DPNotAlive(context) && isHeadsetNotAlive(context);
    }

    static boolean isSppAlive(Context context) {
        return getSPPDeviceState(context) == SPPConnectState.STATE_CONNECTED;
    }

    static boolean isSppNotAlive(Context context) {
        return !isSppAlive(context);
    }

    public static boolean isBluetoothNotEnable(BluetoothAdapter bluetoothAdapter) {
        return !bluetoothAdapter.isEnabled();
    }

    public static String getDeviceAddress(Context context) {
        return PreferenceUtils.getString(context, "KEY_CONNECT_DEVICE_ADDRESS");
    }

    public static String getDeviceName(Context context) {
        return PreferenceUtils.getString(context, "KEY_CONNECT_DEVICE_NAME");
    }

    public static String getFWVersion(Context context) {
        return PreferenceUtils.getString(context, "KEY_FIRMWARE_VERSION");
    }

    /**
     * Incomplete is whatever remains after the other three classifications. For example, SPP
     * CONNECTED, A2DP CONNECTED and headset DISCONNECTED is not connected because the headset is
     * down, and not disconnected because A2DP is up. It has no transitional state, so it gives
     * true. SPP not connected with both profiles connected also gives true.
     */
    public static boolean isIncomplete(Context context) {
        return !isConnected(context) && !isDisconnected(context) && !isWaitingForDecideLater(context);
    }

    /**
     * A2DP and headset count when connecting or disconnecting, but SPP counts only when
     * connecting. Any one of these five conditions makes the result true and keeps isIncomplete
     * false.
     */
    public static boolean isWaitingForDecideLater(Context context) {
        boolean isHeadsetConnecting = getHeadsetState(context) == BluetoothProfile.STATE_CONNECTING;
        boolean isHeadsetDisconnecting = getHeadsetState(context) == BluetoothProfile.STATE_DISCONNECTING;
        boolean isA2dpConnecting = getA2DPState(context) == BluetoothProfile.STATE_CONNECTING;
        boolean isA2dpDisconnecting = getA2DPState(context) == BluetoothProfile.STATE_DISCONNECTING;
        boolean isSppConnecting = getSPPDeviceState(context) == SPPConnectState.STATE_CONNECTING;
        return isHeadsetConnecting || isHeadsetDisconnecting || isA2dpConnecting || isA2dpDisconnecting || isSppConnecting;
    }

    /**
     * Returns an empty string when deviceInfo is null or the converted bytes are null or fewer
     * than four. Otherwise it joins SwVersionMsb with two big-endian 16-bit values from bytes 0-1
     * and 2-3. For example, SwVersionMsb 3 with bytes 0x01, 0x02, 0x00, 0x05 gives 258 and 5, so
     * the result is "3.258.5".
     */
    public static String convertFWVersionInfo(DeviceInfo deviceInfo) {
        String firmwareVersion = "";
        if (deviceInfo == null) {
            LogUtil.info(TAG + "OnReadDeviceInfoInd>> deviceInfo is null");
        } else {
            LogUtil.debug(TAG + "OnReadDeviceInfoInd>> deviceInfo: " + deviceInfo.toString());

            byte[] b = Converter.toBytes(deviceInfo.SwVersionLsb);
            if (b != null && b.length >= 4) {
                String revision = String.valueOf(deviceInfo.SwVersionMsb);

                // The cast to short makes pairs of 0x8000 or higher print as negative numbers. For
                // example, 0x80 then 0x00 gives -32768, and 0xFF then 0xFF gives -1.
                short consVer = (short) ((b[0] & 0xff) << 8 | (b[1] & 0xff));
                String consVerStr = String.valueOf(consVer);

                short consRev = (short) ((b[2] & 0xff) << 8 | (b[3] & 0xff));
                String consRevStr = String.valueOf(consRev);

                firmwareVersion = revision + "." + consVerStr + "." + consRevStr;
            } else {
                LogUtil.debug(TAG + "OnReadDeviceInfoInd>> invalid deviceInfo.SwVersionLsb");
            }
        }

        return firmwareVersion;
    }
}
