/*
 * Keeps one SPP link to a headset and tracks that device's A2DP and headset profile states next to
 * it, folding all of them into one coarse connection state, a foreground notification and local
 * broadcasts. Start commands and broadcasts arrive at onStartCommand and the receiver, which
 * either queue MMI commands on the link or re-evaluate the state. SPPConnectThread reports back
 * through the SPPConnectListener callbacks and mSppStateListener; OnConnected attaches the MMI
 * listener and checks or connects both profiles, and once the link and both profiles are up the
 * service reaches CONNECTED and asks the device for its settings. mSppConnection is written under
 * mSppConnLock; mSppConnectState is mirrored into BluetoothUtils by setSppState; mCurrentState
 * makes each connectionX method run once per transition. Bluetooth-off and full-disconnect paths
 * end in connectionLost, which drops the link and returns to STATE_LISTEN.
 */
package com.velnenor.android.hostapp.sbh56.bluetooth;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lorvevel.android.lib.callerName.LorvevelCallerNameManager;
import com.lorvevel.android.lib.spp.LorvevelLink;
import com.lorvevel.android.lib.spp.connection.OnLorvevelSppStateListener;
import com.lorvevel.android.lib.spp.mmi.LorvevelMMICmd;
import com.lorvevel.android.lib.spp.mmi.BatteryChargeStatus;
import com.lorvevel.android.lib.spp.mmi.DeviceInfo;
import com.lorvevel.android.lib.spp.mmi.KeyCounters;
import com.lorvevel.android.lib.spp.mmi.OnLorvevelMmiEventListener;
import com.velnenor.android.hostapp.sbh56.analytics.GoogleAnalyticsUtils;
import com.velnenor.android.hostapp.sbh56.bluetooth.fota_func.FotaUtils;
import com.velnenor.android.hostapp.sbh56.util.BluetoothUtils;
import com.velnenor.android.hostapp.sbh56.util.CrashFWUtils;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.NotificationUIUtil;
import com.velnenor.android.hostapp.sbh56.util.NotificationUtils;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;
import com.velnenor.android.hostapp.sbh56.util.StringUtil;
import com.velnenor.android.hostapp.sbh56.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes itself to SPPConnectThread as its SPPConnectListener, so connect results come back
 * through the onSPPConnect* callbacks on this instance.
 */
public class BluetoothService extends Service implements SPPConnectListener {
    private static final String TAG = "[BluetoothService] ";

    /**
     * Milliseconds the transient disconnect notification stays posted before the main-looper
     * handler in updateNotification cancels it.
     */
    private static final int TIME_DISCONNECT_NOTIFICATION_DISPLAY = 2000;
    /**
     * Grace period in milliseconds that doOneProfileIsDisconnected waits before checkCurrentState
     * re-reads the stored profile states, so a profile that drops and returns in under 2000 ms
     * does not cause a disconnect.
     */
    private static final int TIME_DECIDE_STATE_WHEN_PROFILE_DISCONNECT = 2000;

    /**
     * Used for the foreground notification when its priority is PRIORITY_MIN, and for the
     * short-lived disconnect notification.
     */
    private static final int NOTIFICATION_ID = 1234;
    /**
     * Used for the foreground notification at any priority other than PRIORITY_MIN.
     */
    private static final int NOTIFICATION_ID_SW = 1345;

    /**
     * Application context, set in onCreate and used for preferences and the BluetoothUtils state
     * store.
     */
    private Context mContext;
    /**
     * Coarse state; it is null until onCreate runs connectionLost, which sets DISCONNECT. Each
     * connectionConnected, connectionIncomplete, connectionLost and
     * connectionWaitingForDecidingLater call returns early when this already holds its state.
     */
    private State mCurrentState;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The running or last connect attempt; connectSPP and start replace or cancel it only when it
     * is not running.
     */
    private SPPConnectThread mConnectThread;
    private BluetoothServiceReceiver mReceiver;
    /**
     * Created lazily for the current link when the caller-name setting is on, and released by
     * connectionLost and onDestroy.
     */
    private LorvevelCallerNameManager mSppCallerNameManager;
    /**
     * Set by onSPPConnectSuccess and cleared by disconnectSppIfNeed; every write and every command
     * dispatch goes through mSppConnLock.
     */
    private LorvevelLink mSppConnection;
    /**
     * Address reported by the last successful connect; cleared by connectionLost and by a failure
     * before OnConnected. Profile and ACL events from any other address are compared against it,
     * and the profile proxies look for it among connected devices.
     */
    private String mBluetoothAddress;
    /**
     * Mirrors the last SPPConnectState value passed to setSppState: STATE_NONE by stop and failed
     * discovery, STATE_LISTEN by start and teardown, STATE_CONNECTING while connecting,
     * STATE_CONNECTED by OnConnected.
     */
    private int mSppConnectState;

    /**
     * Returned from onBind; lets bound clients in the same process call getBluetoothService to
     * reach this instance.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Static, so every instance of the service shares one monitor; it guards mSppConnection reads
     * and writes.
     */
    private static Object mSppConnLock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        LogUtil.info(TAG + "onCreate>>");
        // Runs before the adapter and receivers are set up. mCurrentState is still null here, so
        // the full teardown path runs: it sets DISCONNECT, resets stored connection states, and
        // start() leaves the SPP state at STATE_LISTEN.
        connectionLost();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Registered after mBluetoothAdapter is set, because the receiver's handlers call
        // isBluetoothNotEnable on it.
        registerIntentFilters();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.debug(TAG + "onConfigurationChanged>> newConfig: " + newConfig);

        // Both branches refresh the notification; the connected-with-hardware-keyboard case only
        // adds a log line first.
        if (BluetoothUtils.isConnected(getApplicationContext())
                && Utils.isHardwareKeyboardAvailable(mContext)) {
            LogUtil.debug(TAG + "onConfigurationChanged>> isHardwareKeyboardAvailable(): "
                    + Utils.isHardwareKeyboardAvailable(mContext));
            updateNotification();
        } else {
            updateNotification();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY is the default for any intent; a null intent instead asks the system to
        // redeliver the last one.
        int returnValue = START_STICKY;
        LogUtil.debug(TAG + "onStartCommand>>");
        if (intent == null) {
            returnValue = START_REDELIVER_INTENT;
        } else if (!StringUtil.isEmpty(intent.getAction())) {
            String action = intent.getAction();
            LogUtil.debug(TAG + " onStartCommand>> request action: " + action);
            if (textEqual(action, StartCommand.ACTION_START_CONNECT)) {
                startConnect(intent);
            } else if (textEqual(action, StartCommand.ACTION_STOP)) {
                stop();
            } else if (textEqual(action, StartCommand.ACTION_UPDATE_NOTIFICATION)) {
                updateNotification();
            } else if (textEqual(action, StartCommand.ACTION_STOP_SPP_CONNECT)) {
                stopConnectSPP();
            }
        }
        return returnValue;
    }

    @Override
    public void onSPPConnectSuccess(LorvevelLink newConnection, String connectedAddress, boolean isAutoConnectFromBG) {
        LogUtil.info("[SPPConnectThread] onSPPConnectSuccess>> Keep the importance value and waiting for OnLorvevelSppStateListener");
        // Stores the address and link but leaves mSppConnectState alone; STATE_CONNECTED is
        // written later by mSppStateListener.OnConnected, which also reads the auto-connect flag
        // saved below.
        mBluetoothAddress = connectedAddress;

        synchronized (mSppConnLock) {
            // Published under the lock so isSPPConnected and the sender threads in sendToQueue see
            // either no link or this one.
            mSppConnection = newConnection;
        }

        // Consumed by OnConnected, which passes it to both profile checks.
        mIsAutoConnecting = isAutoConnectFromBG;
    }

    @Override
    public void onSPPConnectFailureAll(boolean isConnectingWithPairedDevice) {
        // OnConnected writes STATE_CONNECTED. A failure reported after that is logged and otherwise
        // ignored, and the address is kept.
        if (mSppConnectState == SPPConnectState.STATE_CONNECTED) {
            LogUtil.error(TAG + "onSPPConnectFailureAll>> it is connected before!" +
                    " Still not clear why this case happen!");
        } else {
            mBluetoothAddress = null;
            // Attempts with paired devices and discovery attempts end in different states. The
            // broadcast action differs in the same way.
            int sppState = (isConnectingWithPairedDevice) ? SPPConnectState.STATE_CONNECTING : SPPConnectState.STATE_NONE;
            String action = (isConnectingWithPairedDevice)
                    ? "com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_SPP_PAIRED_DEVICE_KANT_CONNECT"
                    : "com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_SPP_DISCOVERY_DEVICE_KANT_CONNECT";
            LogUtil.debug(TAG + "onSPPConnectFailureAll>> action: " + action);
            setSppState(sppState);

            // If the device still cannot be connected, notify for user.
            Intent intent = new Intent(action);
            Utils.sendLocalBroadcast(this, intent);
        }
    }

    @Override
    public void onSPPConnecting() {
        // While the state is STATE_CONNECTING, stopConnectSPP refuses to run.
        setSppState(SPPConnectState.STATE_CONNECTING);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The connect thread and the link end with the service.
        if (isNotNull(mConnectThread)) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        disconnectSppIfNeed();
        // registerIntentFilters registers the same receiver twice, with the local broadcast
        // manager and with the context, so both unregistrations are needed.
        if (isNotNull(mReceiver)) {
            LogUtil.info(TAG + "onDestroy>> unregister receiver");
            Utils.unregisterLocalBroadcastReceiver(this, mReceiver);
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        // Releases the phone listener held by the caller-name manager; connectionLost does the
        // same when the link is lost.
        if (isNotNull(mSppCallerNameManager)) {
            mSppCallerNameManager.unregisterPhoneListner();
            mSppCallerNameManager = null;
        }
    }

    @Override
    public void onSPPConnectingTo(String btAddress) {
        // Same state change as onSPPConnecting; the target address is not stored here, only on
        // success.
        setSppState(SPPConnectState.STATE_CONNECTING);
    }

    /**
     * Returns the current link or null once disconnectSppIfNeed has cleared it; this read does not
     * take mSppConnLock.
     */
    public LorvevelLink getSppConnection() {
        return mSppConnection;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void start() {
        LogUtil.debug(TAG + "start>> ");
        // A running connect thread is kept as is. Otherwise a leftover thread is cancelled and the
        // state reset to STATE_LISTEN.
        if (isNotNull(mConnectThread) && mConnectThread.isRunning()) {
            LogUtil.debug(TAG + "start>> Thread connect is running => no cancel here!");
        } else {
            if (isNotNull(mConnectThread)) {
                mConnectThread.cancel();
                mConnectThread = null;
            }
            setSppState(SPPConnectState.STATE_LISTEN);
        }
    }

    private void connectSPP(ArrayList<String> btAddresses, boolean isAutoConnectFromBG,
                            boolean isConnectingWithPairedDevices) {
        // No-op when already connected or a thread is running. The state is set to connecting
        // before the thread starts, so stopConnectSPP refuses to run meanwhile.
        if (mSppConnectState == SPPConnectState.STATE_CONNECTED) {
            LogUtil.debug(TAG + "connectSPP>> SPP is connected before!" +
                    " No need start connectSPP the new once!");
        } else {
            boolean isConnecting = isNotNull(mConnectThread) && mConnectThread.isRunning();
            if (isConnecting) {
                LogUtil.debug(TAG + "connectSPP>> This thread is running, no need to start new.");
            } else {
                if (isNotNull(mConnectThread)) {
                    LogUtil.debug(TAG + "connectSPP>> Not running now. Cancel before starting new.");
                    mConnectThread.cancel();
                    mConnectThread = null;
                }
                LogUtil.debug(TAG + "autoConnect>> start thread to connectSPP to address: " + btAddresses);
                setSppState(SPPConnectState.STATE_CONNECTING);
                // The thread gets this service as its SPPConnectListener and mSppStateListener for
                // link events. startConnect passes isAutoConnectFromBG false with the intent's
                // paired flag; bothA2DPnHeadsetConnected passes true for both flags.
                mConnectThread = new SPPConnectThread(this, mBluetoothAdapter, btAddresses, isAutoConnectFromBG,
                        isConnectingWithPairedDevices, this, mSppStateListener);
                mConnectThread.start();
            }
        }
    }

    /**
     * The thread is cancelled before the link is dropped. The state ends at STATE_NONE even though
     * disconnectSppIfNeed writes STATE_LISTEN on the way.
     */
    public void stop() {
        LogUtil.debug(TAG + "stop");
        if (isNotNull(mConnectThread)) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        disconnectSppIfNeed();
        setSppState(SPPConnectState.STATE_NONE);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private void startConnect(Intent intent) {
        // Both extras come from an ACTION_START_CONNECT intent; a missing paired flag reads as
        // false, which means a discovery attempt.
        ArrayList<String> bluetoothAddresses = intent
                .getStringArrayListExtra(Extra.EXTRA_MAC_ADDRESSES);
        boolean isConnectingWithPairedDevices = intent.getBooleanExtra(
                Extra.EXTRA_IS_PAIRED_DEVICES, false);
        LogUtil.debug(TAG + "onStartCommand >> bluetooth addresses: " + bluetoothAddresses);
        LogUtil.debug(TAG + "onStartCommand >> isConnectingWithPairedDevices: "
                + isConnectingWithPairedDevices);
        // A null or empty list throws instead of returning, so the NullPointerException leaves
        // onStartCommand.
        if (Utils.isNotEmpty(bluetoothAddresses)) {
            connectSPP(bluetoothAddresses, false, isConnectingWithPairedDevices);
        } else {
            throw new NullPointerException(TAG + "Bluetooth address is null."
                    + " Serious! Check logic to find the root cause");
        }
    }

    /**
     * Refused while the thread runs or the state is connecting. The finish broadcast is sent only
     * when the stop actually happens.
     */
    private void stopConnectSPP() {
        LogUtil.logSeparateLine(TAG);
        boolean isThreadConnecting = isNotNull(mConnectThread) && mConnectThread.isRunning();
        if (isThreadConnecting) {
            LogUtil.error(TAG + "stopConnectSPP>> This thread is running, no stopConnectSPP.");
        } else {
            boolean isInSPPConnectingProgress = mSppConnectState == SPPConnectState.STATE_CONNECTING;
            if (isInSPPConnectingProgress) {
                LogUtil.error(TAG + "stopConnectSPP>> SPP is in connecting progress, no stopConnectSPP.");
            } else {
                LogUtil.error(TAG + "stopConnectSPP>>");

                if (isNotNull(mConnectThread)) {
                    LogUtil.info(TAG + "stopConnectSPP>> Cancel connect thread!!!!!!");
                    mConnectThread.cancel();
                    mConnectThread = null;
                }

                // The thread was cancelled and nulled just above, so start() takes its else branch
                // and writes STATE_LISTEN even when no link existed for disconnectSppIfNeed to
                // drop.
                disconnectSppIfNeed();

                start();

                Utils.sendLocalBroadcast(this,
                        new Intent("com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_STOP_AUTO_SCAN_FINISH"));
            }
        }
    }

    private void updateNotification() {
        // Skips all work when NotificationUtils reports the same state as the last one shown, so
        // repeated calls from notifyStateChanged and bothA2DPnHeadsetConnected post nothing new.
        if (NotificationUtils.isTheSameLatestState(getApplicationContext())) {
            LogUtil.info(TAG + "updateNotification>> The same previous state");
        } else {
            // A null notification leaves the foreground state and any shown notification as they
            // are.
            Notification notification = NotificationUtils.getNotification(this);

            if (notification != null) {
                NotificationUIUtil.UIState uiState = NotificationUIUtil.UIState.getUIState(mContext);
                if (uiState == NotificationUIUtil.UIState.DISCONNECT) {
                    // On a disconnect the service leaves the foreground and removes its ongoing
                    // notification, then posts the disconnect notification under NOTIFICATION_ID
                    // and cancels it after 2000 ms on the main looper.
                    stopForeground(true);

                    final NotificationManager notificationManager = (NotificationManager) getSystemService(
                            Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(NOTIFICATION_ID, notification);

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            notificationManager.cancel(NOTIFICATION_ID);
                        }
                    }, TIME_DISCONNECT_NOTIFICATION_DISPLAY);
                } else {
                    // The id depends only on priority: a PRIORITY_MIN notification goes to 1234,
                    // any other priority to 1345.
                    if (notification.priority == Notification.PRIORITY_MIN) {
                        startForeground(NOTIFICATION_ID, notification);
                    } else {
                        startForeground(NOTIFICATION_ID_SW, notification);
                    }
                }
            }
        }
    }

    /**
     * Checks the link before spawning a thread, then checks again under mSppConnLock inside the
     * thread, because the link can be dropped in between. With no link the command is dropped
     * without any report.
     */
    private synchronized void sendToQueue(final byte[] command) {
        if (isSPPConnected()) {
            Thread commandSender = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mSppConnLock) {
                        if (isNotNull(mSppConnection) && mSppConnection.isConnected()) {
                            mSppConnection.sendOrEnqueue(command);
                        }
                    }
                }
            });
            commandSender.start();
        }
    }

    private boolean isSPPConnected() {
        // True only when a link object exists and the library says it is connected; a stored but
        // dead link counts as not connected.
        synchronized (mSppConnLock) {
            return isNotNull(mSppConnection) && mSppConnection.isConnected();
        }
    }

    private void setSppState(int newState) {
        // The log shows the old value, e.g. "2 -> 3", before both the stored copy in
        // BluetoothUtils and the field are updated to the new state.
        LogUtil.debug(TAG + "setSppState>> " + mSppConnectState + " -> " + newState);
        BluetoothUtils.updateSppConnectState(this, newState);
        mSppConnectState = newState;
    }

    /**
     * Hands bound clients the service object itself, which only works for callers in the same
     * process.
     */
    public class LocalBinder extends Binder {
        public BluetoothService getBluetoothService() {
            return BluetoothService.this;
        }
    }

    /**
     * One receiver serves both the local broadcast registration and the system registration and
     * picks a branch by action. Most request branches also require a live link; such a request
     * that arrives without one matches no later branch and is dropped.
     */
    private class BluetoothServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.info(TAG + "BluetoothServiceReceiver>> onReceive! action: " + action);
            // Not gated on the link: a disconnect request runs the full connectionLost teardown.
            if (textEqual(action, Receiver.DISCONNECT)) {
                doDisconnect();
            } else if (textEqual(action, Receiver.SEND)) {
                doSend(intent);
            } else if (textEqual(action, Receiver.REQUEST_FW_VERSION) && isSPPConnected()) {
                sendToQueue(LorvevelMMICmd.GET_DEVICE_INFO);
            } else if (textEqual(action, Receiver.REQUEST_BATTERY) && isSPPConnected()) {
                sendToQueue(LorvevelMMICmd.GET_BATTERY);
            } else if (textEqual(action, Receiver.REQUEST_SET_SHUTTER_KEY) && isSPPConnected()) {
                // Nothing is sent for the shutter key request
            } else if (textEqual(action, Receiver.REQUEST_CALLER_NAME_SETTING) && isSPPConnected()) {
                // The setting defaults to off when unset. When on, the manager is created once for
                // the current link and both on commands are queued; when off, the off commands are
                // queued and the manager is kept.
                boolean isOn = PreferenceUtils.getBoolean(context, "KEY_CALLER_NAME_READOUT_SETTING",
                        false);
                if (isOn) {
                    if (mSppCallerNameManager == null) {
                        mSppCallerNameManager = new LorvevelCallerNameManager(mSppConnection,
                                mContext);
                    }
                    LogUtil.debug(TAG + "BluetoothServiceReceiver>>mSppConnection: setCallerNameOn");
                    sendToQueue(LorvevelMMICmd.CALLER_NAME_ON);
                    sendToQueue(LorvevelMMICmd.VOICE_PROMPT_ENABLE);
                } else {
                    LogUtil.debug(TAG + "BluetoothServiceReceiver>>mSppConnection: setCallerNameOff");
                    sendToQueue(LorvevelMMICmd.CALLER_NAME_OFF);
                    sendToQueue(LorvevelMMICmd.VOICE_PROMPT_DISABLE);
                }

            } else if (textEqual(action, Receiver.REQUEST_GA_KEY) && isSPPConnected()) {
                sendToQueue(LorvevelMMICmd.GET_KEY_COUNTER);
            } else if (textEqual("ACTION_SPP_EXEPTION", action)
                    || textEqual(BluetoothDevice.ACTION_ACL_DISCONNECTED, action)) {
                LogUtil.logSeparateLine(TAG);

                if (BluetoothUtils.isBluetoothNotEnable(mBluetoothAdapter)) {
                    LogUtil.info(TAG + "BluetoothServiceReceiver>> The bluetooth is not enable here!" +
                            " No need to consider anything else. Disconnect now!");
                    connectionLost();
                } else if (mSppConnectState == SPPConnectState.STATE_LISTEN) {
                    LogUtil.info(TAG + action + ">> SPP is disconnected before => no care this callback!");
                } else {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The address check applies only to ACL disconnects; an SPP exception for this
                    // device needs no device extra.
                    if (textEqual(BluetoothDevice.ACTION_ACL_DISCONNECTED, action)
                            && BluetoothUtils.isNotTheChangedStateOfCurrentDevice(device, mBluetoothAddress)) {
                        LogUtil.debug(TAG + "ACTION_ACL_DISCONNECTED>> current address: " + mBluetoothAddress);
                        LogUtil.debug(TAG + "ACTION_ACL_DISCONNECTED>> disconnect device address: " + device.getAddress());
                        LogUtil.error(TAG + "ACTION_ACL_DISCONNECTED>> Yes, there is ACTION_ACL_DISCONNECTED, " +
                                " Why i must care state changed of another device!");
                    } else {
                        // The link is dropped before deciding. If every stored profile state is
                        // disconnected, only listeners and the notification are updated; otherwise
                        // the grace-period check starts.
                        disconnectSppIfNeed();
                        if (BluetoothUtils.isDisconnected(mContext)) {
                            notifyStateChanged();
                        } else {
                            // The source type only reaches the log line in checkCurrentState.
                            StateChangeFromType stateChangeFromType = (textEqual("ACTION_SPP_EXEPTION", action))
                                    ? StateChangeFromType.SPP_EXCEPTION : StateChangeFromType.ACTION_ACL_DISCONNECTED;
                            doOneProfileIsDisconnected(stateChangeFromType);
                        }
                    }
                }
            } else if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                doA2dpConnectionStateChanged(intent);
            } else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                doHeadSetConnectionStateChanged(intent);
            } else if (textEqual(action, Receiver.REQUEST_READ_CRASH) && isSPPConnected()) {
                sendToQueue(LorvevelMMICmd.GET_ASSERT_MSG);
                synchronized (mSppConnLock) {
                    if (isNotNull(mSppConnection)) {
                        mSppConnection.readDebugLogData();
                    }
                }
            } else if (textEqual(action, Receiver.NO_DISCOVERY_DEVICE_FOUND)) {
                // In discovery time, there is no device => notification for no found
                setSppState(SPPConnectState.STATE_NONE);
                // Runs at once with no grace period, after the SPP state is reset to STATE_NONE.
                checkCurrentState(StateChangeFromType.NO_DISCOVERY_DEVICE_FOUND);
            } else if (textEqual(action, Receiver.REQUEST_CURRENT_LINK_COUNT) && isSPPConnected()) {
                LogUtil.info(TAG + "REQUEST_CURRENT_LINK_COUNT");
                sendToQueue(LorvevelMMICmd.GET_CURRENT_LINK_COUNT);
            } else if (textEqual(action, Receiver.REQUEST_GET_BATTERY_STATUS) && isSPPConnected()) {
                LogUtil.info(TAG + "REQUEST_GET_BATTERY_STATUS");
                sendToQueue(LorvevelMMICmd.GET_CHG_BAT_STATUS);
            } else if (textEqual(action, Receiver.REQUEST_CAMERA_SETTING) && isSPPConnected()) {
                boolean isOn = PreferenceUtils.getBoolean(mContext,
                        "com.velnenor.android.hostapp.sbh56.KEY_CAMERA_SETTING");
                LogUtil.info(TAG + "REQUEST_CAMERA_SETTING: " + isOn);
                synchronized (mSppConnLock) {
                    if (isNotNull(mSppConnection)) {
                        mSppConnection.setCameraFunction(isOn);
                    }
                }
            } else if (textEqual(action, Receiver.REQUEST_GET_CAMERA_STATUS) && isSPPConnected()) {
                LogUtil.info(TAG + "REQUEST_GET_CAMERA_STATUS");
                sendToQueue(LorvevelMMICmd.GET_CAMERA_STATUS);
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                int boundState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                LogUtil.info(TAG + "******ACTION_BOND_STATE_CHANGED***** bondState=" + boundState);
                if (boundState == BluetoothDevice.BOND_BONDING)
                {
                    sendBroadcast(new Intent("ACTION_BOND_STATE_CHANGED_11"));
                } else if (boundState == BluetoothDevice.BOND_BONDED)
                {
                    sendBroadcast(new Intent("ACTION_BOND_STATE_CHANGED_12"));
                }
            }
        }

    }

    private void doOneProfileIsDisconnected(final StateChangeFromType stateChangeFromType) {
        // If the stored states already say fully disconnected, the service tears down now.
        // Otherwise checkCurrentState runs after 2000 ms on the main looper; each call posts its
        // own check, so two calls within the window lead to two checks.
        if (BluetoothUtils.isDisconnected(mContext)) {
            connectionLost();
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    checkCurrentState(stateChangeFromType);
                }
            }, TIME_DECIDE_STATE_WHEN_PROFILE_DISCONNECT);
        }
    }

    /**
     * The checks run in a fixed order and the first match wins: connected, then disconnected, then
     * incomplete, and any other mix of stored states only records WAIT_FOR_DECIDE_LATER.
     */
    private void checkCurrentState(StateChangeFromType stateChangeFromType) {
        LogUtil.info("===============");
        LogUtil.info(TAG + "checkCurrentState>> Disconnect by " + stateChangeFromType);
        LogUtil.debug(TAG + "checkCurrentState>> spp: " + BluetoothUtils.getSPPDeviceState(mContext));
        LogUtil.debug(TAG + "checkCurrentState>> a2dp: " + BluetoothUtils.getA2DPState(mContext));
        LogUtil.debug(TAG + "checkCurrentState>> headset: " + BluetoothUtils.getHeadsetState(mContext));
        if (BluetoothUtils.isConnected(mContext)) {
            LogUtil.info(TAG + "checkCurrentState>> It is Connected!");
            connectionConnected();
        } else if (BluetoothUtils.isDisconnected(mContext)) {
            LogUtil.info(TAG + "checkCurrentState>> It is Disconnected!");
            connectionLost();
        } else if (BluetoothUtils.isIncomplete(mContext)) {
            LogUtil.info(TAG + "checkCurrentState>> It is incomplete!");
            connectionIncomplete();
        } else {
            LogUtil.info(TAG + "checkCurrentState>> Need to wait to decide later..." +
                    "No need to notify this state");
            connectionWaitingForDecidingLater();
        }
        LogUtil.info("===============");
    }

    /**
     * Does nothing more when the state is already DISCONNECT, because connectionLost returns early
     * then.
     */
    private void doDisconnect() {
        LogUtil.info(TAG + "BluetoothServiceReceiver>> onReceive! disconnect request");
        connectionLost();
    }

    private void doSend(Intent intent) {
        // Takes raw command bytes from EXTRA_CMD; a missing extra is ignored and the bytes are
        // sent as given.
        byte[] data = intent.getByteArrayExtra(Extra.EXTRA_CMD);
        if (data != null) {
            sendToQueue(data);
        }
    }

    private void doA2dpConnectionStateChanged(Intent intent) {
        LogUtil.logSeparateLine(TAG);

        // With Bluetooth off the event content is not read; the service goes straight to
        // DISCONNECT.
        if (BluetoothUtils.isBluetoothNotEnable(mBluetoothAdapter)) {
            LogUtil.info(TAG + "doA2dpConnectionStateChanged>> The bluetooth is not enable here!" +
                    " No need to consider anything else. Disconnect now!");
            connectionLost();
        } else {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Events for devices that BluetoothUtils.isInvalidDevice rejects are logged and
            // dropped.
            if (BluetoothUtils.isInvalidDevice(device)) {
                LogUtil.error(TAG + "doA2dpConnectionStateChanged>> Not SBH56 => Don't care!");
            } else {
                // A missing state extra counts as disconnected.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_DISCONNECTED);
                LogUtil.info(TAG + "doA2dpConnectionStateChanged>> BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED. state: "
                        + BluetoothUtils.getStateBy(state));
                // A disconnect from a different address is ignored; a connect event is not
                // filtered by address here.
                if (state == BluetoothHeadset.STATE_DISCONNECTED
                        && StringUtil.isNotEqual(device.getAddress(), mBluetoothAddress)) {
                    LogUtil.debug(TAG + "doA2dpConnectionStateChanged>> current device bt address: " + mBluetoothAddress);
                    LogUtil.debug(TAG + "doA2dpConnectionStateChanged>> disconnected device bt address: " + device.getAddress());
                    LogUtil.info(TAG + "doA2dpConnectionStateChanged>>  Why i must care state [disconnected] of another device.");
                } else {
                    // Transitional states, as judged by isNoNeedToCareThisStateChanged, are not
                    // stored, so the stored A2DP state keeps its last settled value until the next
                    // event.
                    if (BluetoothUtils.isNoNeedToCareThisStateChanged(state)) {
                        LogUtil.info(TAG + "doA2dpConnectionStateChanged>> connecting or disconnecting => Wait for next state changed");
                    } else {
                        BluetoothUtils.updateA2DpConnectState(mContext, state);
                        doA2DPOrHeadSetStateChanged(StateChangeFromType.A2DP);
                    }
                }
            }
        }
    }

    /**
     * Follows the same checks as doA2dpConnectionStateChanged but stores the headset profile
     * state; the missing-extra default is also disconnected.
     */
    private void doHeadSetConnectionStateChanged(Intent intent) {
        LogUtil.logSeparateLine(TAG);

        if (BluetoothUtils.isBluetoothNotEnable(mBluetoothAdapter)) {
            LogUtil.info(TAG + "doHeadSetConnectionStateChanged>> The bluetooth is not enable here!" +
                    " No need to consider anything else. Disconnect now!");
            connectionLost();
        } else {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothUtils.isInvalidDevice(device)) {
                LogUtil.error(TAG + "doHeadSetConnectionStateChanged>> Not SBH56 => Don't care!");
            } else {
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_DISCONNECTED);
                LogUtil.info(TAG + "doHeadSetConnectionStateChanged>> BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED. state: "
                        + BluetoothUtils.getStateBy(state));
                if (state == BluetoothHeadset.STATE_DISCONNECTED
                        && StringUtil.isNotEqual(device.getAddress(), mBluetoothAddress)) {
                    LogUtil.debug(TAG + "doHeadSetConnectionStateChanged>> current device bt address: " + mBluetoothAddress);
                    LogUtil.debug(TAG + "doHeadSetConnectionStateChanged>> disconnected device bt address: " + device.getAddress());
                    LogUtil.error(TAG + "doHeadSetConnectionStateChanged>> Why i must care state [disconnected] of another device!");
                } else {
                    // A transitional headset state is neither stored nor evaluated; the next
                    // settled event decides.
                    if (BluetoothUtils.isNoNeedToCareThisStateChanged(state)) {
                        LogUtil.info(TAG + "doHeadSetConnectionStateChanged>>"
                                + " connecting or disconnecting => Don't care these state, wait for next state changed");
                    } else {
                        BluetoothUtils.updateHeadsetConnectState(mContext, state);
                        doA2DPOrHeadSetStateChanged(StateChangeFromType.HEADSET);
                    }
                }
            }
        }
    }

    private void doA2DPOrHeadSetStateChanged(StateChangeFromType stateChangeFromType) {
        // Checks run in order: fully disconnected only notifies, both profiles alive goes to
        // bothA2DPnHeadsetConnected, both dead tears down, one dead starts the grace period. Any
        // other combination is only logged.
        if (BluetoothUtils.isDisconnected(mContext)) {
            notifyStateChanged();
        } else if (BluetoothUtils.isA2DPnHeadsetAlive(mContext)) {
            LogUtil.info(TAG + "doA2DPOrHeadSetStateChanged>> Both a2dp and headset profile is active now!");
            bothA2DPnHeadsetConnected();
        } else if (BluetoothUtils.isA2DPnHeadsetNotAlive(mContext)) {
            LogUtil.info(TAG + "doA2DPOrHeadSetStateChanged>> "
                    + "Both a2dp and headset profile is disconnected => Change to state Disconnect!");
            connectionLost();
        } else if (BluetoothUtils.isA2DPNotAlive(mContext) || BluetoothUtils.isHeadsetNotAlive(mContext)) {
            LogUtil.info(TAG + "doA2DPOrHeadSetStateChanged>> one of profile is disconnect >> wait for disconnect.");
            doOneProfileIsDisconnected(stateChangeFromType);
        } else {
            LogUtil.error(TAG + "doA2DPOrHeadSetStateChanged>> Why go here!??");
        }
    }

    private void bothA2DPnHeadsetConnected() {
        // With a live link the service reaches CONNECTED and asks the device for its settings.
        // Without one it starts an SPP attempt to the valid paired devices, and the connected path
        // follows later through OnConnected.
        if (isSPPConnected()) {
            connectionConnected();
            // connectionConnected already refreshes the notification through notifyStateChanged
            // when the state changes; this second call is skipped by updateNotification when
            // nothing changed.
            updateNotification();
            requestToSetupAll();
        } else {
            ArrayList<String> addressedBounded = BluetoothUtils.getValidPairedDeviceBtAddresses(mBluetoothAdapter);
            // With no valid paired address no connection is attempted and the state stays as it
            // is.
            if (Utils.isNotEmpty(addressedBounded)) {
                connectSPP(addressedBounded, true, true);
            }
        }
    }

    private void connectionConnected() {
        // The broadcasts, the firmware-state hook and the analytics call run once per transition
        // into CONNECTED, not once per call.
        if (mCurrentState == State.CONNECTED) {
            LogUtil.info(TAG + "connectionConnected>> Current state is CONNECTED!" +
                    " No need to call again.");
        } else {
            LogUtil.info(TAG + "connectionConnected>> Change state to CONNECTED");
            mCurrentState = State.CONNECTED;
            FotaUtils.considerStateAfterConnected(getApplicationContext());
            Intent intent = new Intent();
            intent.setAction("com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_CONNECT_SUCCESS");
            // Carries the address from the last successful SPP connect, or null if none is stored.
            intent.putExtra("com.velnenor.android.hostapp.sbh56.bluetooth.EX_DEVICE_ADDRESS", mBluetoothAddress);
            Utils.sendLocalBroadcast(this, intent);
            notifyStateChanged();

            GoogleAnalyticsUtils.sendGaWhenConnEstablishIfNeed(mContext);
        }
    }

    private void connectionIncomplete() {
        // Even when the stored states look incomplete, a transitional headset or A2DP state keeps
        // waiting without changing mCurrentState, so no broadcast is sent until both settle.
        if (mCurrentState == State.INCOMPLETE) {
            LogUtil.info(TAG + "connectionIncomplete>> Current state is INCOMPLETE!" +
                    " No need to call again.");
        } else {
            int headsetState = BluetoothUtils.getHeadsetState(mContext);
            int a2dpState = BluetoothUtils.getA2DPState(mContext);
            if (BluetoothUtils.isNoNeedToCareThisStateChanged(headsetState)
                    || BluetoothUtils.isNoNeedToCareThisStateChanged(a2dpState)) {
                LogUtil.logSeparateLine(TAG);
                LogUtil.info(TAG + "connectionIncomplete>> headsetState: " + headsetState);
                LogUtil.info(TAG + "connectionIncomplete>> a2dpState: " + a2dpState);
                LogUtil.info(TAG + "connectionIncomplete>> continue to waiting...");
                LogUtil.logSeparateLine(TAG);
            } else {
                LogUtil.info(TAG + "connectionIncomplete>> Change state to INCOMPLETE");
                mCurrentState = State.INCOMPLETE;
                FotaUtils.decideFWStateWhenDisconnectOrIncomplete(mContext);
                notifyStateChanged();
            }
        }
    }

    private void connectionWaitingForDecidingLater() {
        // Records the state only: no broadcast and no notification change, so listeners keep the
        // previous state.
        if (mCurrentState == State.WAIT_FOR_DECIDE_LATER) {
            LogUtil.info(TAG + "connectionWaitingForDecidingLater>> Change state to WAIT_FOR_DECIDE_LATER");
        } else {
            mCurrentState = State.WAIT_FOR_DECIDE_LATER;
            LogUtil.info(TAG + "connectionWaitingForDecidingLater>> No need to do anything here!");
        }
    }

    /**
     * The address is cleared and the link dropped before the caller-name manager and stored states
     * are reset. start() then cancels any idle connect thread and leaves the SPP state at
     * STATE_LISTEN before listeners are told.
     */
    private void connectionLost() {
        if (mCurrentState == State.DISCONNECT) {
            LogUtil.info(TAG + "connectionLost>> Current state is DISCONNECT!" +
                    " No need to call again.");
        } else {
            LogUtil.info(TAG + "connectionLost>> Change state to DISCONNECT");
            mCurrentState = State.DISCONNECT;
            mBluetoothAddress = null;
            disconnectSppIfNeed();
            if (isNotNull(mSppCallerNameManager)) {
                mSppCallerNameManager.unregisterPhoneListner();
                mSppCallerNameManager = null;
            }
            // Clears the stored connection state before the firmware hook reads it.
            BluetoothUtils.resetConnection(this);
            FotaUtils.decideFWStateWhenDisconnectOrIncomplete(mContext);
            start();
            notifyStateChanged();

            // Sent after the state broadcast, so listeners of this action already see DISCONNECT.
            Utils.sendLocalBroadcast(this, new Intent("com.velnenor.android.hostapp.sbh56.SPP_KANT_CONNECT_ACTION"));
        }
    }

    /**
     * Written by onSPPConnectSuccess and read by OnConnected, which passes it to both profile
     * checks.
     */
    private boolean mIsAutoConnecting = false;
    /**
     * Called from each profile proxy callback after it stores its own state. If the A2DP callback
     * runs first while the stored headset state is not yet alive, it only logs; the headset
     * callback then finds both alive and moves to CONNECTED.
     */
    private void considerStateAfterSppConnected(boolean isAutoConnect) {
        LogUtil.debug(TAG + "considerStateAfterSppConnected>> isA2DPnHeadsetAlive: "
                + BluetoothUtils.isA2DPnHeadsetAlive(mContext));
        if (BluetoothUtils.isA2DPnHeadsetAlive(mContext)) {
            connectionConnected();
            requestToSetupAll();
        } else {
            LogUtil.info(TAG + "considerStateAfterSppConnected>> Some function is still not connected!");
        }
    }

    private boolean textEqual(String a, String b) {
        // Null-safe comparison: two nulls count as equal and one null never matches a string.
        return TextUtils.equals(a, b);
    }

    private void registerIntentFilters() {
        // Makes re-registration replace the earlier receiver instead of adding a second one.
        if (mReceiver != null) {
            Utils.unregisterLocalBroadcastReceiver(this, mReceiver);
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        LogUtil.info(TAG + "registerIntentFilters>> ");

        // local broadcast
        IntentFilter intentFilter = new IntentFilter();
        // Application actions travel through the local broadcast manager, so only in-process
        // senders reach them.
        intentFilter.addAction(Receiver.SEND);
        intentFilter.addAction(Receiver.SEND_QUEUED);
        intentFilter.addAction(Receiver.DISCONNECT);
        intentFilter.addAction(Receiver.REQUEST_CURRENT_LINK_COUNT);
        intentFilter.addAction(Receiver.REQUEST_GET_CAMERA_STATUS);
        intentFilter.addAction(Receiver.REQUEST_BATTERY);
        intentFilter.addAction(Receiver.REQUEST_FW_VERSION);
        intentFilter.addAction(Receiver.REQUEST_CALLER_NAME_SETTING);
        intentFilter.addAction(Receiver.REQUEST_GA_KEY);
        intentFilter.addAction(Receiver.REQUEST_READ_CRASH);
        intentFilter.addAction(Receiver.NO_DISCOVERY_DEVICE_FOUND);
        intentFilter.addAction(Receiver.REQUEST_CAMERA_SETTING);
        intentFilter.addAction(Receiver.REQUEST_GET_BATTERY_STATUS);

        mReceiver = new BluetoothServiceReceiver();
        Utils.registerLocalBroadcastReceiver(this, mReceiver, intentFilter);

        // Bluetooth and SPP state
        IntentFilter systemIntentFilter = new IntentFilter();
        systemIntentFilter.addAction("ACTION_SPP_EXEPTION");
        systemIntentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        systemIntentFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        systemIntentFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        systemIntentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        registerReceiver(mReceiver, systemIntentFilter);
    }

    private void requestToSetupAll() {
        // Each request loops back to this service's own receiver and is acted on only if the link
        // is still live when it is delivered.
        Utils.sendLocalBroadcast(this, new Intent(BluetoothService.Receiver.REQUEST_BATTERY));
        Utils.sendLocalBroadcast(this, new Intent(BluetoothService.Receiver.REQUEST_FW_VERSION));
        Utils.sendLocalBroadcast(this, new Intent(BluetoothService.Receiver.REQUEST_CALLER_NAME_SETTING));
        Utils.sendLocalBroadcast(this, new Intent(BluetoothService.Receiver.REQUEST_CURRENT_LINK_COUNT));
        Utils.sendLocalBroadcast(this, new Intent(BluetoothService.Receiver.REQUEST_GET_CAMERA_STATUS));
    }

    private void notifyStateChanged() {
        // Listeners get the state broadcast before the notification is refreshed.
        Intent stateInformIntent = new Intent("com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_STATE_CHANGE");
        Utils.sendLocalBroadcast(this, stateInformIntent);
        updateNotification();
    }

    /**
     * Disconnect and null-out happen together under the lock. STATE_LISTEN is written only when a link
     * existed, so a call with no link leaves mSppConnectState unchanged.
     */
    private void disconnectSppIfNeed() {
        boolean hadConnection = false;
        synchronized (mSppConnLock) {
            hadConnection = isNotNull(mSppConnection);
            if (hadConnection) {
                mSppConnection.disconnect();
                mSppConnection = null;
            }
        }
        // The state write happens outside the lock; setSppState does not touch mSppConnection.
        if (hadConnection) {
            setSppState(SPPConnectState.STATE_LISTEN);
        }
    }

    private boolean isNotNull(Object o) {
        return o != null;
    }

    /**
     * Values for mCurrentState; each has one connectionX method that sets it.
     */
    private enum State {
        DISCONNECT, INCOMPLETE, CONNECTED, WAIT_FOR_DECIDE_LATER
    }

    /**
     * Passed along the disconnect paths only to be logged by checkCurrentState; no branch depends
     * on it.
     */
    private enum StateChangeFromType {
        SPP_EXCEPTION, ACTION_ACL_DISCONNECTED, A2DP, HEADSET,
        SPP_DISCONNECT_STATE_CALLBACK, NO_DISCOVERY_DEVICE_FOUND
    }

    /**
     * Attached to each new link in OnConnected. Indications become broadcasts, preference writes
     * or stored flags; many response callbacks are empty.
     */
    private final OnLorvevelMmiEventListener mSppMmiEventListener = new OnLorvevelMmiEventListener() {
        @Override
        public void OnGetBatteryChargeStatusResp(byte b) {
            LogUtil.info(TAG + "OnGetBatteryChargeStatusResp>> b: " + b);
        }

        @Override
        public void OnGetBatteryChargeStatusInd(BatteryChargeStatus batteryChargeStatus) {
            LogUtil.info(TAG + "OnGetBatteryChargeStatusInd>> batteryChargeStatus: " + batteryChargeStatus);
            // Charging is true for CHARGER_IN and CHARGER_RECHARGE and false for any other status;
            // a null status changes nothing. The broadcast carries no extras, so receivers read
            // the flag back from BluetoothUtils.
            if (batteryChargeStatus != null) {
                LogUtil.info(TAG + "OnGetBatteryChargeStatusInd>> batteryChargeStatus: " + batteryChargeStatus);
                boolean isCharging = (batteryChargeStatus == BatteryChargeStatus.CHARGER_IN)
                        || (batteryChargeStatus == BatteryChargeStatus.CHARGER_RECHARGE);
                BluetoothUtils.setDeviceCharging(mContext, isCharging);

                Intent intent = new Intent("ACTION_REPORT_BATTERY_CHARGE_STATUS");
                sendBroadcast(intent);
            }
        }

        @Override
        public void OnGetBatteryChargeStatusFollowerResp(byte b) {
            LogUtil.info(TAG + "OnGetBatteryChargeStatusFollowerResp>> b: " + b);
        }

        @Override
        public void OnLaunchCameraInd() {
            LogUtil.info(TAG + "OnLaunchCameraInd>>");

            // The package name is only logged; the activity is chosen below.
            String cameraPackageNameOpened = Utils
                    .getSystemCameraPackageName(getApplicationContext());
            LogUtil.debug(TAG + "OnLaunchCameraInd>> open camera: " + cameraPackageNameOpened);

            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(
                    Context.POWER_SERVICE);
            // Turns the screen on so the camera can appear; the lock has no timeout and is
            // released at the end of this method.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
            wakeLock.acquire();

            final PackageManager packageManager = getPackageManager();
            // The secure still-image camera is tried first so it can open on a locked screen; the
            // plain still-image camera is the fallback when nothing resolves.
            Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE);
            List<ResolveInfo> list = packageManager.queryIntentActivities(
                    intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.isEmpty()) {
                LogUtil.info(TAG + "OnLaunchCameraInd>> queryIntentActivities INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE isEmpty");
            } else {
                LogUtil.info(TAG + "OnLaunchCameraInd>> queryIntentActivities INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE " + list.get(0).activityInfo);
            }

            if (list.isEmpty()) {
                Intent stillImageIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                list = packageManager.queryIntentActivities(
                        stillImageIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (list.isEmpty()) {
                    LogUtil.info(TAG + "OnLaunchCameraInd>> queryIntentActivities INTENT_ACTION_STILL_IMAGE_CAMERA isEmpty");
                } else {
                    LogUtil.info(TAG + "OnLaunchCameraInd>> queryIntentActivities INTENT_ACTION_STILL_IMAGE_CAMERA " + list.get(0).activityInfo);
                }

                // If neither intent resolves to any activity, nothing is started.
                if (!list.isEmpty()) {
                    stillImageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(stillImageIntent);
                }
            } else {
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // service context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            wakeLock.release();
        }

        @Override
        public void OnGetCBTMacAddressResp(byte b) {
            // This function is not implemented yet
        }

        @Override
        public void OnGetCBTMacAddressInd(byte[] macAddress) {
            // This function is not implemented yet
        }

        @Override
        public void OnGetBatteryResp(byte b) {
        }

        @Override
        public void OnGetCurrentLinkCountResp(byte b) {
            // Do nothing
        }

        @Override
        public void OnGetCurrentLinkCountInd(byte b) {
            LogUtil.debug(TAG + "OnGetCurrentLinkCountInd>> count: " + b);
            // The same handling applies whether the count was requested or reported by the device.
            checkSecondDevice(b);
        }

        @Override
        public void OnReportCurrentLinkCountChanged(byte b) {
            LogUtil.debug(TAG + "OnReportCurrentLinkCountChanged>> count: " + b);
            checkSecondDevice(b);
        }

        @Override
        public void OnGetCameraStatusResp(byte b) {
            LogUtil.debug(TAG + "OnGetCameraStatusResp>> status: " + b);
        }

        @Override
        public void OnGetCameraStatusInd(boolean b) {
            LogUtil.debug(TAG + "OnGetCameraStatusInd>> status: " + b);
            // Stores the device's camera state, then triggers REQUEST_CAMERA_SETTING, which writes
            // the stored value back to the device.
            PreferenceUtils.writeBoolean(mContext, "com.velnenor.android.hostapp.sbh56.KEY_CAMERA_SETTING", b);
            Utils.sendLocalBroadcast(mContext, new Intent(BluetoothService.Receiver.REQUEST_CAMERA_SETTING));
        }

        @Override
        public void OnSetCameraFunctionResp(byte b) {
            LogUtil.debug(TAG + "OnSetCameraFunctionResp>> status: " + b);
        }

        @Override
        public void OnSetCameraFunctionInd(boolean b) {
            LogUtil.debug(TAG + "OnSetCameraFunctionInd>> status: " + b);
        }

        @Override
        public void OnGetBatteryInd(byte battery) {
            LogUtil.debug(TAG + "OnGetBatteryInd>> receive changing: " + battery);
            Intent intent = new Intent("ACTION_GET_BATTERY_IND");
            // The level is put as a byte extra, so receivers must read it with getByteExtra.
            intent.putExtra("EXTRA_BATTERY_LEVEL", battery);
            sendBroadcast(intent);
        }

        @Override
        public void OnGetTwsSlaveBatteryResp(byte b) {
        }

        @Override
        public void OnGetTwsSlaveBatteryInd(byte b) {
            // This function is not implemented yet
        }

        @Override
        public void OnGetVolumeResp(byte b) {
        }

        @Override
        public void OnGetVolumeInd(byte volume) {
            // Forwards the device volume as a byte extra in a global broadcast.
            Intent intent = new Intent("ACTION_GET_VOLUME_IND");
            intent.putExtra("EXTRA_VOLUME", volume);
            sendBroadcast(intent);
        }

        @Override
        public void OnSetVolumeResp(byte b) {
            // This function is not implemented yet
        }

        @Override
        public void OnEnableVoicePromptResp(byte b) {
            // This function is not implemented yet

        }

        @Override
        public void OnDisableVoicePromptResp(byte b) {
            // This function is not implemented yet

        }

        @Override
        public void OnEnableVoiceCommandResp(byte b) {
            // This function is not implemented yet
        }

        @Override
        public void OnDisableVoiceCommandResp(byte b) {
            // This function is not implemented yet
        }

        @Override
        public void OnPlayFindToneResp(byte b) {
            // This function is not implemented yet
        }

        @Override
        public void OnCheckVoicePromptResp(byte b) {
        }

        @Override
        public void OnCheckVoicePromptInd(byte vpStatus, byte currentLanguageIndex,
                                          byte maxLanguageIndex, byte[] languageIndexs) {
            // Only the prompt status is forwarded; the language indexes are dropped.
            Intent intent = new Intent("ACTION_GET_VP_IND");
            intent.putExtra("EXTRA_VP_ENABLED", vpStatus);

            sendBroadcast(intent);
        }

        @Override
        public void OnNextVoicePromptLangResp(byte b) {
            // No payload; it only signals that the next-language command was answered.
            Intent intent = new Intent("ACTION_VP_NEXT_RESP");
            sendBroadcast(intent);
        }

        @Override
        public void OnReportVoicePromptStatus(byte b) {
            // Uses the same extra key as ACTION_GET_VP_IND, so one reader handles both.
            Intent intent = new Intent("ACTION_VP_ENABLE_RESP");
            intent.putExtra("EXTRA_VP_ENABLED", b);
            sendBroadcast(intent);

        }

        @Override
        public void OnReportVoicePromptLangChanged(byte b) {
            // This function is not implemented yet
        }

        @Override
        public void OnSetVoicePromptLangResp(byte b) {
            // Do nothing
        }

        @Override
        public void OnCheckEqResp(byte b) {
            // This function is not implemented yet
        }

        @Override
        public void OnCheckEqInd(byte a2dpCurrentEq, byte auxCurrentEq, byte a2dpMaxEq,
                                 byte auxMaxEq, byte defaultEq) {
            // The current and maximum A2DP and aux EQ indexes are forwarded; defaultEq is not.
            Intent intent = new Intent("ACTION_GET_PEQ_IND");
            intent.putExtra("EXTRA_PEQ_A2DP_IDX", a2dpCurrentEq);
            intent.putExtra("EXTRA_PEQ_AUX_IDX", auxCurrentEq);
            intent.putExtra("EXTRA_PEQ_A2DP_COUNT", a2dpMaxEq);
            intent.putExtra("EXTRA_PEQ_AUX_COUNT", auxMaxEq);
            sendBroadcast(intent);
        }

        @Override
        public void OnChangeEqModeResp(byte b) {
            // This function is not implemented yet
        }

        @Override
        public void OnSetA2dpEqResp(byte b) {
            // This function is not implemented yet
        }

        @Override
        public void OnReportA2dpEqChanged(byte b) {
            // This function is not implemented yet
        }

        @Override
        public void OnSetAuxEqResp(byte b) {
            // This function is not implemented yet
        }

        @Override
        public void OnReportAuxEqChanged(byte b) {
            // This function is not implemented yet
        }

        @Override
        public void OnGetFwVersionInd(String fwVersion) {
            // This function has no used
        }

        @Override
        public void OnGetDeviceNameInd(String deviceName) {
            // Forwards the device name as a string extra in a global broadcast.
            Intent intent = new Intent("ACTION_GET_DEVICENAME");
            intent.putExtra("EXTRA_DEVICENAME", deviceName);
            sendBroadcast(intent);
        }

        @Override
        public void OnGetChargeBatteryStatusFollowerInd(byte b) {

        }

        @Override
        public void OnGetVoiceCommandStatusInd(byte b) {

        }

        @Override
        public void OnGetCallerNameStatusInd(byte b) {
        }

        @Override
        public void OnSetCallerNameResp(byte b) {
        }

        @Override
        public void OnSetShutterKeyTypeResp(byte b) {
        }

        @Override
        public void OnReadDebugLogDataResp(byte b) {
            // Crash FW dump
        }

        @Override
        public void OnReadDebugLogDataInd(byte[] debugMsgs) {
            // Crash FW dump
            CrashFWUtils.handleCrashContent(getApplicationContext(), debugMsgs);
        }

        @Override
        public void OnReadDeviceInfoResp(byte b) {
            LogUtil.debug(TAG + "OnReadDeviceInfoResp>> " + String.valueOf(b));
        }

        @Override
        public void OnReadDeviceInfoInd(DeviceInfo deviceInfo) {
            if (deviceInfo == null) {
                LogUtil.info(TAG + "OnReadDeviceInfoInd>> deviceInfo is null");
            } else {
                LogUtil.debug(TAG + "OnReadDeviceInfoInd>> deviceInfo: " + deviceInfo.toString());
                String fw = BluetoothUtils.convertFWVersionInfo(deviceInfo);
                Intent intent = new Intent("ACTION_GET_FW_VERSION");
                intent.putExtra("EXTRA_FW_STRING", fw);
                LogUtil.debug(TAG + "OnGetFwVersionInd>> fw: " + fw);
                sendBroadcast(intent);
            }
        }

        @Override
        public void OnReadKeyCountersResp(byte b) {

        }

        @Override
        public void OnReadKeyCountersInd(KeyCounters keyCounter) {
            // Answers GET_KEY_COUNTER from REQUEST_GA_KEY; a null counter set updates nothing and
            // sends nothing.
            LogUtil.debug(TAG + "OnReadKeyCountersInd>>");
            if (keyCounter == null) {
                LogUtil.debug(TAG + "OnReadKeyCountersInd>> " + "keyCounters = null");
            } else {
                GoogleAnalyticsUtils.updateKeyCounts(getApplicationContext(), keyCounter);
                // GoogleAnalyticsSendReceiver is a manifest receiver, so this goes to the app's
                // own package and not through the local broadcast manager.
                sendBroadcast(new Intent("com.velnenor.android.hostapp.sbh56.SEND_GA_ACTION")
                        .setPackage(getPackageName()));
            }
        }
    };

    /**
     * Listener handed to SPPConnectThread. OnConnected writes STATE_CONNECTED before anything else,
     * so a late onSPPConnectFailureAll finds it and leaves the address alone. After that it
     * attaches the MMI listener under the lock and checks both profiles, using the
     * mIsAutoConnecting value stored by onSPPConnectSuccess.
     */
    private final OnLorvevelSppStateListener mSppStateListener = new OnLorvevelSppStateListener() {
        @Override
        public void OnConnected() {
            setSppState(SPPConnectState.STATE_CONNECTED);

            // The link may have been dropped already; then no listener is attached and indications
            // are not handled.
            synchronized (mSppConnLock) {
                if (isNotNull(mSppConnection)) {
                    mSppConnection.setOnMmiEventListener(mSppMmiEventListener);
                }
            }

            // Each check starts at once and may finish asynchronously through a profile proxy; a
            // profile in a transitional state gets no action from either method.
            connectA2DPAfterSppConnectedIfNeed(mIsAutoConnecting);
            connectHeadsetAfterSppConnectedIfNeed(mIsAutoConnecting);
            LogUtil.logSeparateLine(TAG);
            LogUtil.info("[SPPConnectThread] OnConnected>> ");
            LogUtil.info(TAG + "OnConnected>> ");
        }

        @Override
        public void OnDisconnected() {
            LogUtil.info("[SPPConnectThread] OnDisconnected>> ");
            LogUtil.logSeparateLine(TAG);
            LogUtil.info(TAG + "OnDisconnected>> ");

            // disconnectSppIfNeed and start() both leave the state at STATE_LISTEN, so a callback
            // that arrives after a local teardown is ignored here.
            if (mSppConnectState == SPPConnectState.STATE_LISTEN) {
                LogUtil.info(TAG + "SPP is disconnected before => no care this action!");
            } else {
                LogUtil.logSeparateLine(TAG);
                if (BluetoothUtils.isBluetoothNotEnable(mBluetoothAdapter)) {
                    LogUtil.info(TAG + "BluetoothServiceReceiver>> The bluetooth is not enable here!" +
                            " No need to consider anything else. Disconnect now!");
                    connectionLost();
                } else {
                    // The link is dropped before deciding, which also moves the SPP state to
                    // STATE_LISTEN so a repeated callback is ignored.
                    disconnectSppIfNeed();
                    // Fully disconnected stored states tear down now; otherwise the grace-period
                    // check runs after 2000 ms.
                    if (BluetoothUtils.isDisconnected(mContext)) {
                        connectionLost();
                    } else {
                        doOneProfileIsDisconnected(StateChangeFromType.SPP_DISCONNECT_STATE_CALLBACK);
                    }
                }
            }
        }
    };

    private void connectA2DPAfterSppConnectedIfNeed(final boolean isAutoConnect) {
        // The adapter-wide state can report CONNECTED for another device, so the proxy below
        // checks whether the stored address is among the connected devices.
        final int a2dpState = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
        if (a2dpState == BluetoothA2dp.STATE_CONNECTED) {
            final BluetoothProfile.ServiceListener a2dpListener = new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    List<BluetoothDevice> devices = proxy.getConnectedDevices();
                    boolean isSBH56Connected = false;
                    if (Utils.isNotEmpty(devices)) {
                        for (BluetoothDevice device : devices) {
                            // mBluetoothAddress is read when the proxy callback runs, not when the
                            // check started, so a teardown in between clears it and no device
                            // matches.
                            if (TextUtils.equals(device.getAddress(), mBluetoothAddress)) {
                                isSBH56Connected = true;
                                break;
                            }
                        }
                    }
                    if (isSBH56Connected) {
                        LogUtil.info(TAG + "connectA2DPAfterSppConnectedIfNeed>> The connected A2DProfile belong to SBH56");
                        BluetoothUtils.updateA2DpConnectState(mContext, a2dpState);
                        considerStateAfterSppConnected(isAutoConnect);
                    } else {
                        LogUtil.info(TAG + "connectA2DPAfterSppConnectedIfNeed>> The connected A2DProfile doesn't belong to SBH56! Disco");
                        // A connected A2DP profile of another device is stored as disconnected for
                        // this one, which starts the grace-period check.
                        BluetoothUtils.updateA2DpConnectState(mContext, BluetoothProfile.STATE_DISCONNECTED);
                        doOneProfileIsDisconnected(StateChangeFromType.A2DP);
                    }

                    // After using a profile, an app must call close() to notify the profile proxy object
                    mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, proxy);
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    LogUtil.error(TAG + "onServiceDisconnected>> profile: " + profile);
                }
            };
            // The proxy arrives asynchronously through the listener above; the call returns before
            // the check runs.
            mBluetoothAdapter.getProfileProxy(this, a2dpListener, BluetoothProfile.A2DP);
        } else if (a2dpState == BluetoothA2dp.STATE_DISCONNECTED) {
            LogUtil.info(TAG + "connectA2DPAndHeadsetAfterSppConnectedIfNeed>> invoke a2DP");
            ReflectProfileConnect reflectProfileConnect = ReflectProfileConnect.getInstance(mContext);
            reflectProfileConnect.connectProfile(mBluetoothAdapter, mBluetoothAddress, BluetoothProfile.A2DP);
        }
    }

    private void connectHeadsetAfterSppConnectedIfNeed(final boolean isAutoConnect) {
        // Mirrors the A2DP check for the headset profile, using the adapter-wide headset state and
        // a proxy to match the stored address.
        final int headsetState = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        if (headsetState == BluetoothHeadset.STATE_CONNECTED) {
            mBluetoothAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    List<BluetoothDevice> devices = proxy.getConnectedDevices();
                    boolean isSBH56Connected = false;
                    if (Utils.isNotEmpty(devices)) {
                        for (BluetoothDevice device : devices) {
                            if (TextUtils.equals(device.getAddress(), mBluetoothAddress)) {
                                isSBH56Connected = true;
                                break;
                            }
                        }
                    }

                    if (isSBH56Connected) {
                        LogUtil.info(TAG + "connectHeadsetAfterSppConnectedIfNeed>> The connected HeadsetProfile belong to SBH56!");
                        BluetoothUtils.updateHeadsetConnectState(mContext, headsetState);
                        considerStateAfterSppConnected(isAutoConnect);
                    } else {
                        LogUtil.info(TAG + "connectHeadsetAfterSppConnectedIfNeed>> The connected HeadsetProfile doesn't belong to SBH56! Incomplete");
                        // A connected headset profile of another device is stored as disconnected
                        // for this one, which starts the grace-period check.
                        BluetoothUtils.updateHeadsetConnectState(mContext, BluetoothProfile.STATE_DISCONNECTED);
                        doOneProfileIsDisconnected(StateChangeFromType.HEADSET);
                    }
                    // After using a profile, an app must call close() to notify the profile proxy object
                    mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    LogUtil.error(TAG + "onServiceDisconnected>> profile: " + profile);
                }
            }, BluetoothProfile.HEADSET);
        } else if (headsetState == BluetoothHeadset.STATE_DISCONNECTED) {
            LogUtil.info(TAG + "connectA2DPAndHeadsetAfterSppConnectedIfNeed>> invoke Headset");
            ReflectProfileConnect reflectProfileConnect = ReflectProfileConnect.getInstance(mContext);
            reflectProfileConnect.connectProfile(mBluetoothAdapter, mBluetoothAddress, BluetoothProfile.HEADSET);
        }
    }

    private void checkSecondDevice(byte count) {
        // More than one link means a second device: a count of 1 gives false and 2 gives true. The
        // byte is signed, so values from 128 to 255 read as negative and give false.
        boolean isSecondDevice = (count > 1);
        LogUtil.debug(TAG + "checkSecondDevice>> isSecondDevice: " + isSecondDevice);
        BluetoothUtils.updateIsSecondDevice(getApplicationContext(), isSecondDevice);
        // The flag is stored before the state broadcast, so listeners read the new value.
        notifyStateChanged();
    }

    /**
     * Actions accepted by onStartCommand; any other action is ignored.
     */
    public interface StartCommand {
        static final String ACTION_START_CONNECT = "com.velnenor.android.hostapp.sbh56.bluetooth.ACTION_START_CONNECT";
        static final String ACTION_STOP = "com.velnenor.android.hostapp.sbh56.bluetooth.ACTION_STOP";
        static final String ACTION_UPDATE_NOTIFICATION = "com.velnenor.android.hostapp.sbh56.bluetooth.ACTION_UPDATE_NOTIFICATION";
        static final String ACTION_STOP_SPP_CONNECT = "com.velnenor.android.hostapp.sbh56.bluetooth.ACTION_STOP_SPP_CONNECT";
    }

    /**
     * Intent extra keys: the address list and paired flag for ACTION_START_CONNECT, and the
     * command bytes for SEND.
     */
    public interface Extra {
        static final String EXTRA_MAC_ADDRESSES = "com.velnenor.android.hostapp.sbh56.bluetooth.EXTRA_MAC_ADDRESSES";
        static final String EXTRA_IS_PAIRED_DEVICES = "com.velnenor.android.hostapp.sbh56.bluetooth.EXTRA_IS_PAIRED_DEVICE";
        static final String EXTRA_CMD = "com.velnenor.android.hostapp.sbh56.bluetooth.EXTRA_CMD";
    }

    /**
     * Local broadcast actions handled by BluetoothServiceReceiver; requestToSetupAll and
     * OnGetCameraStatusInd send some of them to this service itself.
     */
    public interface Receiver {
        static final String DISCONNECT = "com.velnenor.android.hostapp.sbh56.bluetooth.DISCONNECT";
        static final String SEND = "com.velnenor.android.hostapp.sbh56.bluetooth.SEND";
        static final String SEND_QUEUED = "com.velnenor.android.hostapp.sbh56.bluetooth.SEND_QUEUED";
        static final String REQUEST_BATTERY = "com.velnenor.android.hostapp.sbh56.bluetooth.REQUEST_BATTERY";
        static final String REQUEST_SET_SHUTTER_KEY = "com.velnenor.android.hostapp.sbh56.bluetooth.REQUEST_SET_SHUTTER_KEY";
        static final String REQUEST_FW_VERSION = "com.velnenor.android.hostapp.sbh56.bluetooth.REQUEST_FW_VERSION";
        static final String REQUEST_CALLER_NAME_SETTING = "com.velnenor.android.hostapp.sbh56.bluetooth.REQUEST_CALLER_NAME_SETTING";
        static final String REQUEST_GA_KEY = "com.velnenor.android.hostapp.sbh56.bluetooth.REQUEST_GA_KEY";
        static final String REQUEST_READ_CRASH = "com.velnenor.android.hostapp.sbh56.bluetooth.REQUEST_READ_CRASH";
        static final String NO_DISCOVERY_DEVICE_FOUND = "com.velnenor.android.hostapp.sbh56.bluetooth.NO_DISCOVERY_DEVICE_FOUND";
        static final String REQUEST_CURRENT_LINK_COUNT = "com.velnenor.android.hostapp.sbh56.bluetooth.REQUEST_CURRENT_LINK_COUNT";
        static final String REQUEST_GET_CAMERA_STATUS = "com.velnenor.android.hostapp.sbh56.bluetooth.REQUEST_GET_CAMERA_STATUS";
        static final String REQUEST_CAMERA_SETTING = "com.velnenor.android.hostapp.sbh56.bluetooth.REQUEST_CAMERA_SETTING";
        static final String REQUEST_GET_BATTERY_STATUS = "com.velnenor.android.hostapp.sbh56.bluetooth.REQUEST_GET_BATTERY_STATUS";
    }

}
