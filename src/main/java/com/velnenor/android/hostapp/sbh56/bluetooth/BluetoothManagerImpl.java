/*
 * Connects this app to a remote Bluetooth device over SPP by driving BluetoothService and
 * FotaUpdateService, and returns results as RxJava Observables from one lazily created instance.
 * Requests go out as service intents or local broadcasts. Replies come back through
 * BluetoothReceiver, which updates the shared fields (pending subscribers, connected device,
 * firmware version, bond and connect flags) and completes whichever subscriber is waiting. A scan
 * first tries the valid paired addresses and falls back to discovery when the service reports it
 * cannot connect them. A 10-second handler message fails the scan subscriber if no connection
 * appears. The constructor also records the bundled firmware asset's file name and version in
 * preferences.
 */
package com.velnenor.android.hostapp.sbh56.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.velnenor.android.hostapp.sbh56.bluetooth.exception.BluetoothScanException;
import com.velnenor.android.hostapp.sbh56.bluetooth.fota_func.FotaUpdateService;
import com.velnenor.android.hostapp.sbh56.bluetooth.fota_func.FotaUtils;
import com.velnenor.android.hostapp.sbh56.util.BatteryUtil;
import com.velnenor.android.hostapp.sbh56.util.BluetoothUtils;
import com.velnenor.android.hostapp.sbh56.util.Converter;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;
import com.velnenor.android.hostapp.sbh56.util.StringUtil;
import com.velnenor.android.hostapp.sbh56.util.Utils;

import java.io.IOException;
import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;

public class BluetoothManagerImpl implements BluetoothManager {

    private static final String TAG = "[BluetoothManagerImpl] ";
    /**
     * 10 000 ms. Armed each time a connect request is sent, both on the paired path and after
     * discovery finds a device. Removed on connection or by stopAutoScan.
     */
    private static final int BLUE_TOOTH_CONNECT_TIMEOUT_IN_MILIS = 10 * 1000;
    /**
     * Created on the first call to get and returned unchanged by every later call.
     */
    private static BluetoothManagerImpl sInstance;
    private static final int CHECK_CONNECT_TIMEOUT_MESSAGE = 1;
    private BluetoothReceiver mBluetoothActionReceiver;
    /**
     * Set when the Observable from disconnect() is subscribed. handleStateListen emits true to it
     * and drops it.
     */
    private Subscriber<? super Boolean> mDisconnectSubscriber;
    private DiscoveryDeviceReceiver mDiscoveryDeviceReceiver;
    /**
     * The one pending scan subscriber, set on subscribe by the paired path or by discovery. It
     * receives a Device on connection, or a CONNECT_TIMEOUT error from the timeout or from an
     * empty discovery. A new subscribe replaces it without notifying the old one.
     */
    private Subscriber<? super Device> mScanSubscriber;
    /**
     * First valid device seen in the current discovery. It is reset at the start of each discovery
     * and on STATE_NONE. ACTION_DISCOVERY_FINISHED uses it to tell whether anything was found.
     */
    private BluetoothDevice mDiscoveredDevice;
    /**
     * Built from the address in MESSAGE_CONNECT_SUCCESS and cleared when the stored SPP state is
     * STATE_NONE.
     */
    private BluetoothDevice mConnectedDevice;
    /**
     * Assigned only in getDeviceByBluetoothScan. Until a scan has run it is null, and
     * handleDeviceConnected then ignores connect-success broadcasts.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set when the Observable from stopAutoScan is subscribed. It is completed with true on
     * MESSAGE_STOP_AUTO_SCAN_FINISH, or unsubscribed when a new scan starts.
     */
    private Subscriber<? super Boolean> mStopAutoScanSubscriber;
    private Context mContext;
    /**
     * Set true on MESSAGE_CONNECT_SUCCESS. It and mBondState_12 go back to false only through
     * bond_connect_state_clear.
     */
    private boolean mRecv_Connect_Success;
    private boolean mBondState_12;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * singleton, so the timeout runs on that thread. Only CHECK_CONNECT_TIMEOUT_MESSAGE is acted
     * on.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == CHECK_CONNECT_TIMEOUT_MESSAGE) {
                handleTimeOut();
            }
        }
    };
    /**
     * Firmware version reported by the connected device, taken from ACTION_GET_FW_VERSION.
     * connectStateChange clears it for every stored state except STATE_CONNECTED.
     */
    private String recv_version = "";

    public BluetoothDevice getBluetoothDevice(){
        return mConnectedDevice;
    }
    /**
     * The passed context is used for the asset scan and preferences. Only its application context
     * is kept.
     */
    private BluetoothManagerImpl(Context context) {
        String fileNameList[] = null;

        // An IOException is swallowed here, which leaves fileNameList null so the asset scan is
        // skipped.
        try {
            fileNameList = context.getAssets().list("");
        } catch (IOException e1) {

        }

        // Find the bundled firmware file (SBH56..._V<version>_....bin) and remember its name and version
        if (fileNameList != null) {
            int count = fileNameList.length;
            for (int i = 0; i < count; i++) {
                String filename = fileNameList[i];
                // Only names that start with the prefix at index 0 are considered.
                if (filename.indexOf("SBH56") == 0) {

                    int pt = filename.indexOf(".bin");
                    int vtop = filename.indexOf("_V");
                    if ( vtop > 0 ) {
                        // Requires ".bin" to end the name (a missing ".bin" gives pt = -1, and the
                        // length test fails).
                        if( ( filename.length() == (pt + 4)) && (vtop + 1 < filename.length()) ){
                            // The search starts at the 'V' so the underscore of "_V" is skipped.
                            // pt is reused as the end of the version. For example, with "_V" at
                            // index 5 and the next '_' at index 10, the version is substring(7,
                            // 10).
                            pt = filename.indexOf("_", vtop + 1);
                            if ( pt > 0 ) {
                                String getVersion = filename.substring(vtop+2, pt);
                                // Each matching asset overwrites both preferences, so when several
                                // match, the last one in list order wins.
                                PreferenceUtils.writeString(context,"KEY_FIRMWARE_FILE_VERSION", getVersion);
                                LogUtil.info(TAG+"Asset File version "+getVersion + " "+filename);
                                PreferenceUtils.writeString(context,"KEY_FIRMWARE_FILE_NAME", filename);
                            }
                        }
                    }
                }
            }
        }


        // Keeping the application context rather than the caller's stops this long-lived instance
        // from holding an Activity.
        mContext = context.getApplicationContext();
        // Must come after mContext is assigned, because the registration uses it.
        registerBluetoothReceiver();
    }

    public boolean get_bond_state(){
        return mBondState_12;
    }
    public boolean get_connect_success(){
     return mRecv_Connect_Success;
}

    /**
     * Resets both flags together. Nothing else in this class sets them back to false.
     */
    public void bond_connect_state_clear(){
        mBondState_12  = false;
        mRecv_Connect_Success = false;
    }

    /**
     * The context matters only on the first call. Later calls return the existing instance and
     * ignore the argument.
     */
    public static BluetoothManagerImpl get(Context context) {
        if (sInstance == null) {
            sInstance = new BluetoothManagerImpl(context);
        }
        return sInstance;
    }

    public String getConnectFwVerion() {
        return recv_version;
    }

    public void setConnectFwVerion(String newString){
        recv_version = newString;
    }

    /**
     * Like the other request methods, this only sends a local broadcast and keeps no state waiting
     * for a reply.
     */
    public void requestGetBatteryStatus() {
        LogUtil.info("[BluetoothManagerImpl] requestGetBatteryStatus>> ");
        Intent intent = new Intent();
        intent.setAction("com.velnenor.android.hostapp.sbh56.bluetooth.REQUEST_GET_BATTERY_STATUS");
        Utils.sendLocalBroadcast(mContext, intent);
    }

    @Override
    public void requestCallerNameSetting() {
        LogUtil.info("[BluetoothManagerImpl] requestCallerNameSetting>>" +
                "isOn: ");
        Intent intent = new Intent();
        intent.setAction("com.velnenor.android.hostapp.sbh56.bluetooth.REQUEST_CALLER_NAME_SETTING");
        Utils.sendLocalBroadcast(mContext, intent);
    }

    /**
     * Runs 10 s after a connect request unless it was removed first. If BluetoothUtils reports a
     * connection it only logs. Otherwise it sends CONNECT_TIMEOUT to the scan subscriber but
     * leaves mScanSubscriber set and sends nothing to the service.
     */
    private void handleTimeOut() {
        checkNotNullContext();
        if (BluetoothUtils.isConnected(mContext)) {
            LogUtil.debug(TAG + "handleMessage>> CHECK_CONNECT_TIMEOUT_MESSAGE: Connected!");
        } else {
            LogUtil.debug(TAG + "handleMessage >> CHECK_CONNECT_TIMEOUT_MESSAGE: Timeout!");
            if (Utils.isNotNull(mScanSubscriber)) {
                mScanSubscriber.onError(new BluetoothScanException(BluetoothScanException.CONNECT_TIMEOUT));
            } else {
                LogUtil.info(TAG + "handleMessage>> CHECK_CONNECT_TIMEOUT_MESSAGE: mScanSubscriber is null, nothing to notify");
            }
        }
    }

    @Override
    public Observable<Boolean> stopAutoScan() {
        LogUtil.info("[BluetoothManagerImpl]  stopAutoScan>>");
        if (isNotNull(mScanSubscriber)) {
            LogUtil.info("[BluetoothManagerImpl] stopAutoScan>> Cancel  mScanSubscriber");
            mScanSubscriber.unsubscribe();
            // Nulling it makes later connect, timeout or discovery callbacks skip the cancelled
            // scan.
            mScanSubscriber = null;
        }
        if (isNotNull(mBluetoothAdapter)
                && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        mHandler.removeMessages(CHECK_CONNECT_TIMEOUT_MESSAGE);
        stopDiscoveryReceiver();
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                mStopAutoScanSubscriber = subscriber;
                Intent serviceIntent = new Intent(mContext, BluetoothService.class);
                serviceIntent.setAction("com.velnenor.android.hostapp.sbh56.bluetooth.ACTION_STOP_SPP_CONNECT");
                mContext.startService(serviceIntent);
            }
        });
    }
   @Override
    public boolean isSPPConnecting() {
       // Both checks read the SPP state stored through BluetoothUtils rather than querying the
       // adapter.
       return (BluetoothUtils.getSPPDeviceState(mContext) == SPPConnectState.STATE_CONNECTING);
    }
   @Override
    public boolean isSPPConnected(){
       return (BluetoothUtils.getSPPDeviceState(mContext) == SPPConnectState.STATE_CONNECTED);
    }

    @Override
    public void requestCameraSetting() {
        LogUtil.info("[BluetoothManagerImpl] requestCameraSetting>> ");
        Intent intent = new Intent();
        intent.setAction("com.velnenor.android.hostapp.sbh56.bluetooth.REQUEST_CAMERA_SETTING");
        Utils.sendLocalBroadcast(mContext, intent);
    }
    @Override
    public void requestLinkCount() {
        LogUtil.info("[BluetoothManagerImpl] requestLinkCount>> ");
        Intent intent = new Intent("com.velnenor.android.hostapp.sbh56.bluetooth.REQUEST_CURRENT_LINK_COUNT");
        Utils.sendLocalBroadcast(mContext, intent);
    }


    @Override
    public void startBluetoothServiceWithoutAction() {
        checkNotNullContext();
        Intent serviceIntent = new Intent(mContext, BluetoothService.class);
        mContext.startService(serviceIntent);
    }


    @Override
    public void requestFWVersion() {
        LogUtil.info("[BluetoothManagerImpl] requestFWVersion>>");
        Intent intent = new Intent();
        intent.setAction("com.velnenor.android.hostapp.sbh56.bluetooth.REQUEST_FW_VERSION");
        Utils.sendLocalBroadcast(mContext, intent);
    }


    @Override
    public void requestStartTransferringFW() {
        LogUtil.info("[BluetoothManagerImpl] requestStartTransferringFW>>");
        AudioManager am =
                (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        LogUtil.debug("[BluetoothManagerImpl] startFWTransferringData>> music active: " + am.isMusicActive());
        LogUtil.debug("[BluetoothManagerImpl] startFWTransferringData>> Fota state: " + FotaUtils.getFWUpdateState(mContext));

        LogUtil.debug("[BluetoothManagerImpl] startFWTransferringData>> fwstate: " + FotaUtils.getFWUpdateState(mContext));
        LogUtil.debug("[BluetoothManagerImpl] startFWTransferringData>> isLowBattery: " + BatteryUtil.isLowBattery(mContext));
        LogUtil.debug("[BluetoothManagerImpl] startFWTransferringData>> isFOTABusyNow: " + FotaUtils.isFOTABusyNow(mContext));
        if (!am.isMusicActive()
                && !BatteryUtil.isLowBattery(mContext)) {
            // The update state is set to transferring before the service starts.
            FotaUtils.updateFWUpdateState(mContext, FotaUtils.FWUpdateState.UPDATE_TRANSFERRING_DATA);
            Intent serviceIntent = new Intent(mContext, FotaUpdateService.class);
            serviceIntent.setAction("com.velnenor.android.hostapp.ACTION_START_TRANSFER_DATA");
            mContext.startService(serviceIntent);
            // The notification refresh is a separate intent to BluetoothService, sent after
            // FotaUpdateService has been started.
            updateServiceNotification();
        } else {
            LogUtil.info(TAG + "startFWTransferringData>> No need to start new!");
        }
    }
    @Override
    public void updateServiceNotification() {
        LogUtil.info(TAG + "updateServiceNotification>> call service to update notification");
        Intent serviceIntent = new Intent(mContext, BluetoothService.class);
        serviceIntent.setAction("com.velnenor.android.hostapp.sbh56.bluetooth.ACTION_UPDATE_NOTIFICATION");
        mContext.startService(serviceIntent);
    }
    @Override
    public void requestBattery() {
        LogUtil.info(TAG + "requestBattery>> Send broadcast to request battery info");
        Intent intent = new Intent();
        intent.setAction("com.velnenor.android.hostapp.sbh56.bluetooth.REQUEST_BATTERY");
        Utils.sendLocalBroadcast(mContext, intent);
    }
    @Override
    public void stopBluetoothService() {
        // Stopping is requested with an action delivered through startService rather than
        // stopService, so the shutdown is carried out by the service's own intent handling.
        Intent intent = new Intent(mContext, BluetoothService.class);
        intent.setAction("com.velnenor.android.hostapp.sbh56.bluetooth.ACTION_STOP");
        mContext.startService(intent);
    }
    @Override
    public Observable<Boolean> disconnect() {
        // The subscriber gets true only when the SPP state next drops to STATE_LISTEN in
        // connectStateChange; there is no timeout or error path.
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                // Only one disconnect subscriber is held. A second subscribe before STATE_LISTEN
                // replaces the first, which then receives nothing.
                mDisconnectSubscriber = subscriber;
                Utils.sendLocalBroadcast(mContext, new Intent("com.velnenor.android.hostapp.sbh56.bluetooth.DISCONNECT"));
            }
        });
    }
    @Override
    public Observable<Device> getDeviceByBluetoothScan() {
        checkNotNullContext();
        unsubscribeStopScan();
        Observable<Device>observable;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            LogUtil.error("[BluetoothManagerImpl]  getDeviceByBluetoothScan>> No Bluetooth adapter");
            // No adapter and a disabled adapter both fail on subscribe without touching
            // mScanSubscriber.
            observable = Observable.error(new BluetoothScanException(BluetoothScanException.BLUETOOTH_NOT_AVAILABLE));
        } else if (!mBluetoothAdapter.isEnabled()) {
            LogUtil.error("[BluetoothManagerImpl]  getDeviceByBluetoothScan>> Bluetooth is not available => request to be enable from user!");
            observable = Observable.error(new BluetoothScanException(BluetoothScanException.BLUETOOTH_DISABLED));
        } else {
            // If there are valid paired devices, connect to them directly;
            // otherwise start discovering new devices.
            final ArrayList<String> validBtAddresses = BluetoothUtils.getValidPairedDeviceBtAddresses(mBluetoothAdapter);
            // An empty paired list, for example no paired device passing BluetoothUtils' check,
            // goes straight to discovery.
            if (Utils.isEmpty(validBtAddresses)) {
                observable = startDiscovery();
            } else {
                observable = Observable.create(new Observable.OnSubscribe<Device>() {
                    @Override
                    public void call(Subscriber<? super Device> subscriber) {
                        // On this paired path, the subscriber is stored and the timeout armed
                        // before the service is started with all addresses and the paired flag. If
                        // the service later reports MESSAGE_SPP_PAIRED_DEVICE_KANT_CONNECT,
                        // BluetoothReceiver moves this same subscriber to discovery.
                        mScanSubscriber = subscriber;
                        checkNotNullContext();
                        LogUtil.error(TAG + "getDeviceByBluetoothScan >> create");
                        mHandler.sendEmptyMessageDelayed(CHECK_CONNECT_TIMEOUT_MESSAGE, BLUE_TOOTH_CONNECT_TIMEOUT_IN_MILIS);
                        Intent serviceIntent = new Intent(mContext, BluetoothService.class);
                        serviceIntent.setAction("com.velnenor.android.hostapp.sbh56.bluetooth.ACTION_START_CONNECT");
                        serviceIntent.putExtra("com.velnenor.android.hostapp.sbh56.bluetooth.EXTRA_IS_PAIRED_DEVICE", true);
                        serviceIntent.putStringArrayListExtra("com.velnenor.android.hostapp.sbh56.bluetooth.EXTRA_MAC_ADDRESSES", validBtAddresses);
                        mContext.startService(serviceIntent);
                    }
                });
            }
        }
        return observable;
    }

    /**
     * Any running discovery is cancelled immediately when this is called. The new discovery starts
     * only when the returned Observable is subscribed.
     */
    private Observable<Device> startDiscovery() {
        if (mBluetoothAdapter.isDiscovering()) {
            LogUtil.info(TAG + " getDeviceByBluetoothScan>> mBluetoothAdapter is discovering!" +
                    " Cancel current discovery before start new!");
            mBluetoothAdapter.cancelDiscovery();
        }

        LogUtil.info("[BluetoothManagerImpl] getDeviceByBluetoothScan>> Start discovery new device...");
        return Observable.create(new Observable.OnSubscribe<Device>() {
            @Override
            public void call(Subscriber<? super Device> subscriber) {
                discovery(subscriber);
            }
        });
    }

    /**
     * Shared by the discovery path and by the paired-connect fallback. It resets the found device,
     * takes over the subscriber and registers a fresh receiver before starting adapter discovery.
     */
    private void discovery(Subscriber<? super Device> subscriber) {
        mDiscoveredDevice = null;
        mScanSubscriber = subscriber;
        if (isNotNull(mDiscoveryDeviceReceiver)) {
            // Unregistering the previous receiver stops it from also handling this discovery's
            // ACTION_FOUND broadcasts.
            mContext.unregisterReceiver(mDiscoveryDeviceReceiver);
            mDiscoveryDeviceReceiver = null;
        }
        mDiscoveryDeviceReceiver = new DiscoveryDeviceReceiver();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered on the real context rather than locally because ACTION_FOUND and
        // ACTION_DISCOVERY_FINISHED are system broadcasts.
        mContext.registerReceiver(mDiscoveryDeviceReceiver, filter);

        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startDiscovery();
        }
    }
    /**
     * Drops a pending stopAutoScan subscriber without emitting anything to it.
     */
    private void unsubscribeStopScan() {
        if (isNotNull(mStopAutoScanSubscriber)) {
            mStopAutoScanSubscriber.unsubscribe();
            mStopAutoScanSubscriber = null;
        }
    }
    private boolean isNotNull(Object o) {
        return o != null;
    }

    private boolean textEqual(String first, String second) {
        return TextUtils.equals(first, second);
    }

    /**
     * Each step is skipped when already done, so repeated calls do nothing extra. The receiver is
     * unregistered before discovery is cancelled, so the ACTION_DISCOVERY_FINISHED caused by this
     * cancel is not delivered to it.
     */
    private void stopDiscoveryReceiver() {
        if (isNotNull(mDiscoveryDeviceReceiver)) {
            LogUtil.info("[BluetoothManagerImpl] stopDiscoveryReceiver>> unregister discovery receiver");
            mContext.unregisterReceiver(mDiscoveryDeviceReceiver);
            mDiscoveryDeviceReceiver = null;
        }
        if (isNotNull(mBluetoothAdapter) && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * One receiver instance is registered twice: locally for the app's own broadcasts and on the
     * context for system ones, with different filters. Both reach the same onReceive. The null
     * check keeps it to a single registration per instance.
     */
    private void registerBluetoothReceiver() {
        if (mBluetoothActionReceiver == null) {
            mBluetoothActionReceiver = new BluetoothReceiver();
            Utils.registerLocalBroadcastReceiver(mContext, mBluetoothActionReceiver,
                    BluetoothUtils.makeLocalIntentFilter());
            mContext.registerReceiver(mBluetoothActionReceiver, BluetoothUtils.makeIntentFilter());
        }
    }

    private void receiveData(byte[] data) {
        LogUtil.info(TAG + "receiveData>> Execute receive data... " + data);
    }

    private void checkNotNullContext() {
        if (mContext == null) {
            throw new NullPointerException(TAG + " setContext with null parameter.");
        }
    }

    /**
     * The switch uses the SPP state stored through BluetoothUtils, and connectState is only
     * compared with it for logging. For example, a broadcast carrying STATE_CONNECTING while the
     * stored state is STATE_LISTEN still runs handleStateListen.
     */
    private void connectStateChange(int connectState) {
        LogUtil.info("[BluetoothManagerImpl] connectStateChange>> start...");
        checkNotNullContext();
        final int currentState = BluetoothUtils.getSPPDeviceState(mContext);
        if (currentState == connectState) {
            LogUtil.info("[BluetoothManagerImpl] connectStateChange>> The state is the same previous.");
        }
        switch (currentState) {
            case SPPConnectState.STATE_NONE:
                recv_version = "";
                LogUtil.info("[BluetoothManagerImpl] connectStateChange>> The state = none => release data");
                mConnectedDevice = null;
                mDiscoveredDevice = null;
                break;
            case SPPConnectState.STATE_LISTEN:
                recv_version = "";
                LogUtil.info("[BluetoothManagerImpl] connectStateChange>> STATE_LISTEN");
                handleStateListen();
                break;
            case SPPConnectState.STATE_CONNECTING:
                recv_version = "";
                LogUtil.info("[BluetoothManagerImpl] connectStateChange>> STATE_CONNECTING");
                break;
            case SPPConnectState.STATE_CONNECTED:
                LogUtil.info("[BluetoothManagerImpl] connectStateChange>> STATE_CONNECTED");
                // handleDeviceConnected sends the same action, so listeners can receive it twice
                // for one connection.
                Utils.sendLocalBroadcast(mContext, new Intent(
                        BluetoothReceiver.ACTION_SPP_CONNECTED));
                break;
            default:
                recv_version = "";
                break;
        }
    }

    /**
     * Completes a pending disconnect with true. Unsubscribing and nulling it means a later
     * STATE_LISTEN does not emit again.
     */
    private void handleStateListen() {
        if (isNotNull(mDisconnectSubscriber)) {
            mDisconnectSubscriber.onNext(true);
            mDisconnectSubscriber.unsubscribe();
            mDisconnectSubscriber = null;
        }
    }

    /**
     * Receives system discovery broadcasts while a discovery is active. The first valid device
     * ends discovery and is handed to BluetoothService for connection.
     */
    private class DiscoveryDeviceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.debug("[BluetoothManagerImpl] DiscoveryDeviceReceiver>> action: " + action);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                LogUtil.debug("[BluetoothManagerImpl] DiscoveryDeviceReceiver>> device found: " + device);
                // Devices failing BluetoothUtils.isValidDevice are ignored, and discovery keeps
                // running.
                if (BluetoothUtils.isValidDevice(device)) {
                    mDiscoveredDevice = device;
                    // cancel discovery when a device is found
                    stopDiscoveryReceiver();
                    connectBluetoothService(device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Still null means discovery ran to its end without seeing a valid device.
                if (mDiscoveredDevice == null) {
                    LogUtil.error("[BluetoothManagerImpl] ACTION_DISCOVERY_FINISHED>> There is no device found!");
                    if (isNotNull(mScanSubscriber)) {
                        // CONNECT_TIMEOUT is the same code handleTimeOut sends, so callers cannot tell
                        // a failed discovery from a connect timeout by code alone.
                        mScanSubscriber.onError(new BluetoothScanException(BluetoothScanException.CONNECT_TIMEOUT));
                    }
                    Utils.sendLocalBroadcast(mContext, new Intent("com.velnenor.android.hostapp.sbh56.bluetooth.NO_DISCOVERY_DEVICE_FOUND"));
                    // Called without subscribing, so only its immediate cleanup happens: the scan
                    // subscriber is unsubscribed and the timeout removed. No stop intent goes to
                    // the service.
                    stopAutoScan();
                } else {
                    LogUtil.error("[BluetoothManagerImpl]  ACTION_DISCOVERY_FINISHED>> This is stranger case!!!" +
                            "mDiscoveredDevice != null but nothing is discovered. Please check again!");
                }
                // After stopAutoScan this is a no-op. In the else branch it is the only cleanup.
                stopDiscoveryReceiver();
            }
        }

        /**
         * Sends a one-element address list without the paired flag, and arms the same 10 s timeout
         * used by the paired path. The timeout is cleared only by handleDeviceConnected or
         * stopAutoScan.
         */
        private void connectBluetoothService(String address) {
            ArrayList<String> macAddress = new ArrayList<>();
            macAddress.add(address);
            checkNotNullContext();
            mHandler.sendEmptyMessageDelayed(CHECK_CONNECT_TIMEOUT_MESSAGE, BLUE_TOOTH_CONNECT_TIMEOUT_IN_MILIS);
            LogUtil.error(TAG + "DiscoveryDeviceReceiver >> connectBluetoothService");
            Intent serviceIntent = new Intent(mContext, BluetoothService.class);
            serviceIntent.setAction("com.velnenor.android.hostapp.sbh56.bluetooth.ACTION_START_CONNECT");
            serviceIntent.putStringArrayListExtra("com.velnenor.android.hostapp.sbh56.bluetooth.EXTRA_MAC_ADDRESSES", macAddress);
            mContext.startService(serviceIntent);
        }
    }

    /**
     * Handles both local and system broadcasts registered in registerBluetoothReceiver, and maps
     * each action to a state update or a follow-up broadcast.
     */
    private class BluetoothReceiver extends BroadcastReceiver {

        private static final String ACTION_GET_DEVICENAME = "ACTION_GET_DEVICENAME";
        private static final String EXTRA_DEVICENAME = "EXTRA_DEVICENAME";
        private static final String ACTION_SPP_CONNECTED = "com.velnenor.android.hostapp.sbh56.SPP_CONNECTED_ACTION";
        private static final String ACTION_SPP_KANT_CONNECTED = "com.velnenor.android.hostapp.sbh56.SPP_KANT_CONNECT_ACTION";


        private static final String ACTION_GET_BATTERY_IND = "ACTION_GET_BATTERY_IND";
        private static final String ACTION_REPORT_BATTERY_STATUS = "ACTION_REPORT_BATTERY_STATUS";
        private static final String ACTION_REPORT_BATTERY_CHARGE_STATUS = "ACTION_REPORT_BATTERY_CHARGE_STATUS";

        private static final String ACTION_GET_FW_VERSION = "ACTION_GET_FW_VERSION";
        private static final String ACTION_BOND_STATE_CHANGED_11 = "ACTION_BOND_STATE_CHANGED_11";
        private static final String ACTION_BOND_STATE_CHANGED_12 = "ACTION_BOND_STATE_CHANGED_12";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.info("[BluetoothManagerImpl] BluetoothReceiver>> action: " + action);

            if (textEqual(action, "com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_STATE_CHANGE")) {
                // A missing state extra reads as 0, although connectStateChange switches on the
                // stored state anyway.
                int state = intent.getIntExtra("com.velnenor.android.hostapp.sbh56.bluetooth.EX_STATE", 0);
                connectStateChange(state);
            } else if (textEqual(action, "com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_CONNECT_SUCCESS")) {
                // The flag is set before handleDeviceConnected runs, so it stays true even when
                // that method returns early on a missing address or adapter.
                mRecv_Connect_Success = true;
                handleDeviceConnected(context, intent);

            } else if (textEqual(action, "com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_READ")) {
                final byte[] readBuf = intent.getByteArrayExtra("com.velnenor.android.hostapp.sbh56.bluetooth.EX_READ_DATA");
                receiveData(readBuf);
            } else if (textEqual(action, ACTION_GET_DEVICENAME)) {
                String deviceName = intent.getStringExtra(EXTRA_DEVICENAME);
                BluetoothUtils.updateDeviceName(mContext, deviceName);
            } else if (action.equals(ACTION_GET_BATTERY_IND)
                    || action.equals(ACTION_REPORT_BATTERY_STATUS)) {
                handleRequestBattery(intent);
            } else if (action.equals(ACTION_REPORT_BATTERY_CHARGE_STATUS)) {
                LogUtil.error(TAG + "ACTION_REPORT_BATTERY_CHARGE_STATUS>>");
                handleRequestBatteryCharge(intent);
            } else if (action.equals(ACTION_GET_FW_VERSION)) {
                String version = intent.getStringExtra("EXTRA_FW_STRING");
                LogUtil.error(TAG + "BluetoothReceiver>> FW version: " + version);
                BluetoothUtils.updateDeviceFWVersion(mContext, version);
                // Overwritten on each report, and cleared again by connectStateChange whenever the
                // stored state is not STATE_CONNECTED.
                recv_version = version;
            } else if (action.equals("com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_STOP_AUTO_SCAN_FINISH")) {
                handleStopAutoScan();
            } else if (textEqual(action, "com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_SPP_PAIRED_DEVICE_KANT_CONNECT")) {
                // The service could not connect to any paired device, so fall back to discovery
                // with the pending scan subscriber. The paired connect's timeout ends here;
                // discovery arms its own when it finds a device.
                mHandler.removeMessages(CHECK_CONNECT_TIMEOUT_MESSAGE);
                discovery(mScanSubscriber);
            } else if (action.equals("com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_SPP_DISCOVERY_DEVICE_KANT_CONNECT")) {
                handleKantConnectSpp();
            } else if (action.equals(ACTION_BOND_STATE_CHANGED_11)) {
                LogUtil.error("[BluetoothManagerImpl] ACTION_BOND_STATE_CHANGED_11>>");
            } else if (action.equals(ACTION_BOND_STATE_CHANGED_12)) {
                LogUtil.error("[BluetoothManagerImpl] ACTION_BOND_STATE_CHANGED_12>>");
                // Only the _12 action sets a flag. The _11 action is just logged.
                mBondState_12 = true;
            }
        }

        /**
         * A device found by discovery could not be connected. The UI is told and discovery
         * stopped, but the scan subscriber and armed timeout remain, so handleTimeOut can still
         * report CONNECT_TIMEOUT later.
         */
        private void handleKantConnectSpp() {
            Utils.sendLocalBroadcast(mContext, new Intent(ACTION_SPP_KANT_CONNECTED));
            stopDiscoveryReceiver();
        }

        /**
         * Needs mBluetoothAdapter from an earlier scan and a non-empty address. The subscriber
         * gets one Device with no onCompleted, and it is nulled rather than unsubscribed.
         */
        private void handleDeviceConnected(Context context, Intent intent) {
            if (mBluetoothAdapter != null) {
                String connectedDeviceName = intent.getStringExtra("com.velnenor.android.hostapp.sbh56.bluetooth.EX_DEVICE_NAME");
                String connectedDeviceAddress = intent.getStringExtra("com.velnenor.android.hostapp.sbh56.bluetooth.EX_DEVICE_ADDRESS");
                LogUtil.info("[BluetoothManagerImpl] BluetoothReceiver>> Connected to " + connectedDeviceName + "; address: " + connectedDeviceAddress);
                if (StringUtil.isEmpty(connectedDeviceAddress)) {
                    LogUtil.error("[BluetoothManagerImpl] BluetoothReceiver>> connectedDeviceAddress is empty => stranger!!!");
                    return;
                }
                BluetoothUtils.updateDeviceNameAndAddress(context, connectedDeviceName, connectedDeviceAddress);
                mConnectedDevice = mBluetoothAdapter.getRemoteDevice(connectedDeviceAddress);
                if (mConnectedDevice == null) {
                    LogUtil.error("[BluetoothManagerImpl] BluetoothReceiver>> mConnectedDevice is null => stranger!!!");
                    return;
                }
                if (isNotNull(mScanSubscriber)) {
                    mScanSubscriber.onNext(new Device(mConnectedDevice.getName(), mConnectedDevice.getAddress()));
                    mScanSubscriber = null;
                } else {
                    LogUtil.error("[BluetoothManagerImpl] BluetoothReceiver>> mScanSubscriber = null but it still go here!!! Stranger logic!");
                }
                // Removing the timeout after emitting stops handleTimeOut from also sending an
                // error to a scan that already succeeded.
                mHandler.removeMessages(CHECK_CONNECT_TIMEOUT_MESSAGE);
                stopDiscoveryReceiver();
                Utils.sendLocalBroadcast(mContext, new Intent(ACTION_SPP_CONNECTED));
            }
        }

        private void handleRequestBattery(Intent intent) {
            // The level arrives as one byte, with (byte) -1 when the extra is absent.
            // Converter.byteToInt turns it into the int that BluetoothUtils stores.
            byte batteryLevel = intent.getByteExtra("EXTRA_BATTERY_LEVEL", (byte) -1);
            LogUtil.error(TAG + "BluetoothReceiver>> Battery level: " + batteryLevel);
            BluetoothUtils.updateDeviceBattery(mContext, Converter.byteToInt(batteryLevel));
            // The stored level is written before the notification refresh and the UI broadcast, so
            // both can read the new value.
            updateServiceNotification();
            Intent uiNotifyIntent = new Intent();
            uiNotifyIntent.setAction("com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_REPORT_BATTERY_STATUS");
            Utils.sendLocalBroadcast(mContext, uiNotifyIntent);
        }

        /**
         * The incoming extras are not read here. The UI broadcast only signals that a charge
         * report arrived.
         */
        private void handleRequestBatteryCharge(Intent intent) {
            Intent uiNotifyIntent = new Intent();
            uiNotifyIntent.setAction("com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_REPORT_BATTERY_CHARGE_STATUS");
            Utils.sendLocalBroadcast(mContext, uiNotifyIntent);
        }

        private void handleStopAutoScan() {
            // The check is qualified with the outer instance to call its isNotNull helper. Without
            // a subscriber, a finish message is ignored.
            if (BluetoothManagerImpl.this.isNotNull(mStopAutoScanSubscriber)) {
                mStopAutoScanSubscriber.onNext(true);
                mStopAutoScanSubscriber.unsubscribe();
                mStopAutoScanSubscriber = null;
            }
        }


    }
}
