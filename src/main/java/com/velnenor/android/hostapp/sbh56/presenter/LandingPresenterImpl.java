/*
 * Drives a landing screen for a paired Bluetooth headset. updateView reads a UI state from
 * LandingUIUtil and turns it into connection, battery and firmware-update views, and device
 * requests go out through BluetoothManagerImpl. Broadcasts caught by mReceiver (state change,
 * battery reports, transfer progress, notification taps, FW version) lead into updateView or
 * fotaStatusCardView, which decides whether to schedule the new-firmware card. Three Handlers run
 * delayed work: the FW card runnable, a five-minute battery poll, and connect requests after a
 * disconnect or after Bluetooth is enabled. create registers the receiver and destroy unregisters
 * it, and battery readings are smoothed through mPreBatteryValue and mPreBatteryCharge.
 */
package com.velnenor.android.hostapp.sbh56.presenter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.velnenor.android.hostapp.sbh56.R;
import com.velnenor.android.hostapp.sbh56.bluetooth.BluetoothManagerImpl;
import com.velnenor.android.hostapp.sbh56.bluetooth.Device;
import com.velnenor.android.hostapp.sbh56.bluetooth.exception.BluetoothScanException;
import com.velnenor.android.hostapp.sbh56.bluetooth.fota_func.FotaUpdateService;
import com.velnenor.android.hostapp.sbh56.bluetooth.fota_func.FotaUtils;
import com.velnenor.android.hostapp.sbh56.mvp_view.LandingMVPView;
import com.velnenor.android.hostapp.sbh56.router.LandingRouter;
import com.velnenor.android.hostapp.sbh56.util.BatteryUtil;
import com.velnenor.android.hostapp.sbh56.util.BluetoothUtils;
import com.velnenor.android.hostapp.sbh56.util.Constants;
import com.velnenor.android.hostapp.sbh56.util.LandingUIUtil;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;
import com.velnenor.android.hostapp.sbh56.util.Utils;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * mContext, mMvpViewer and mIsHidden are used below but not declared here, so they come from
 * BasePresenter's hierarchy; the constructor hands the context, view and router to it first.
 */
public class LandingPresenterImpl extends BasePresenter<LandingMVPView, LandingRouter> implements
        LandingPresenter {

    private static final String TAG = "[LandingPresenterImpl] ";

    /**
     * Wait in milliseconds before a queued connect message is handled. It applies both after
     * reconnect's disconnect finishes and after the user accepts the Bluetooth enable dialog.
     */
    private static final long DELAY_REQUEST_CONNECT = 2000;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManagerImpl mBluetoothManager;
    /**
     * Set by reconnect and cleared in both callbacks of startDiscoveryNewOnce, so a second
     * reconnect call made while one is in flight is only logged.
     */
    private boolean mIsReconnecting = false;
    /**
     * Request codes go to startActivityForResult and come back through checkBluetoothEnableAccept
     * into mHandler; only the reconnect code leads to another reconnect call.
     */
    private static int REQUEST_BLUETOOTH_ENABLE_WHEN_START_CODE = 1;
    private static int REQUEST_BLUETOOTH_ENABLE_WHEN_RECONNECT = 2;
    /**
     * When true, the CONNECTED_HAS_NEW_FW_VERSION branch of updateView skips the read-more card;
     * the disconnect state and both notification actions set it back to false.
     */
    private boolean mIsConfirmedDisplayNewFWNextTime = false;
    /**
     * Guards fotaStatusCardView so FotaCardDelay is posted at most once until a disconnect state
     * or one of the FW buttons clears it.
     */
    private boolean mFotaUpdateCardDisp = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the presenter; this
     * one only carries FotaCardDelay.
     */
    final Handler handler = new Handler();
    /**
     * Carries only cycleTask, so removeCallbacks in cycleTask_Stop cannot cancel other work.
     */
    final Handler cyclehandler = new Handler();
    /**
     * True while no battery poll is scheduled; cycleTask_Start clears it when it posts, and
     * cycleTask_Stop sets it again.
     */
    private boolean mCycleFirst = true;
    /**
     * 5 * 60 * 1000 = 300000 ms between battery polls.
     */
    private static final int CYCLE_TIMER_PERIOD = 5 * 60 * 1000; // 5 minute.
    /**
     * True from onClickFWUpdateNow until a complete or fail status or any disconnect state; while
     * it is set, cycleTask neither polls nor reposts.
     */
    private boolean  mFotaRunning = false;
    /**
     * Context from the most recent fotaStatusCardView call, kept so the delayed FotaCardDelay can
     * write preferences with it.
     */
    private Context mFotaCardContext;
    /**
     * Charge status seen at the last accepted battery reading; it picks which smoothing rule
     * updateBatteryInfo applies next.
     */
    private boolean mPreBatteryCharge = false;
    /**
     * Last battery percentage shown after smoothing; cycleTask_Start and charge-status broadcasts
     * reseed it.
     */
    private int mPreBatteryValue = 0;
    /**
     * Gates cycleTask_Start and the repost in cycleTask; onStart and resume set it and onStop
     * clears it.
     */
    private boolean mIsStarted = false;
    /**
     * Public so outside code can set it; resume reads it and turns off caller-name readout when it
     * is CAMERA_ONLY. Nothing in this class assigns it.
     */
    public LandingUIUtil.cardState mCardState = LandingUIUtil.cardState.BOOTH;

    /**
     * Every 300000 ms, while connected and no FW transfer is running, asks the device for battery
     * data and reposts itself. If mIsStarted is false it stops instead. If not connected or FOTA
     * is running, nothing is reposted and mCycleFirst stays false. cycleTask_Start then does
     * nothing until cycleTask_Stop runs, which the disconnect states in updateView do.
     */
    private final Runnable cycleTask = new Runnable() {
        public void run() {
            LogUtil.info(TAG + "cycle timeout>>");
            if (!mFotaRunning) {
                if (BluetoothUtils.isConnected(mContext)) {
                    mBluetoothManager.requestGetBatteryStatus();
                    mBluetoothManager.requestBattery();
                    // Repeat task.
                    if (mIsStarted) {
                        cyclehandler.postDelayed(this, CYCLE_TIMER_PERIOD);
                    } else {
                        // Stopping here resets mCycleFirst, so the next connected updateView after
                        // the screen starts again can arm the timer anew.
                        cycleTask_Stop();
                    }
                }
            }
        }
    };

    public LandingPresenterImpl(Context context, LandingMVPView mvpView, LandingRouter router) {
        super(context, mvpView, router);
        // mContext is already set by the super call, so the manager singleton is fetched with the
        // same context the base class keeps.
        mBluetoothManager = BluetoothManagerImpl.get(mContext);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Hides all four firmware cards so the screen starts with none until updateView or a
        // broadcast picks one.
        showFWArea(false, false, false, false);
    }

    /**
     * updateView calls this on every connected refresh. mCycleFirst keeps it from posting a second
     * copy of the task. Polling only starts while mIsStarted is true. The 100/false seed lets the
     * first reading pass the discharge rule.
     */
    private void cycleTask_Start() {
        if (mCycleFirst && mIsStarted) {
            mCycleFirst = false;
            mPreBatteryValue = 100;
            mPreBatteryCharge = false;
            cyclehandler.postDelayed(cycleTask, CYCLE_TIMER_PERIOD);
        }
    }

    /**
     * Removes any pending poll and marks the timer as unarmed; with nothing pending it only resets
     * the flag.
     */
    private void cycleTask_Stop() {
        cyclehandler.removeCallbacks(cycleTask);
        mCycleFirst = true;
        LogUtil.info(TAG + "cycle timer stop>>");
    }

    /**
     * Only raises the flag; polling itself starts on the next connected updateView.
     */
    public void onStart() {
        mIsStarted = true;
    }

    /**
     * Does not remove a pending poll; the task sees the cleared flag on its next run and stops
     * itself.
     */
    public void onStop() {
        mIsStarted = false;
    }

    /**
     * KEY_FOTA_TRANS_STATUS_CARD selects the action. FOTA_STATUS_NO compares device and file FW
     * versions. FOTA_STATUS_COMPLETE and FOTA_STATUS_FAIL write the matching update state, and both
     * end the running flag. Other values do nothing.
     */
    private void fotaStatusCardView(Context context){
        LogUtil.info(TAG + "fotaStatusCardView>>");
        // An empty version means the device has not reported one yet, so the FOTA_STATUS_NO case
        // asks for it; the later ACTION_GET_FW_VERSION broadcast calls this method again.
        String recVersion = mBluetoothManager.getConnectFwVerion();
        String fileVersion = PreferenceUtils.getString(context, "KEY_FIRMWARE_FILE_VERSION");
        int status = PreferenceUtils.getInt(context, "KEY_FOTA_TRANS_STATUS_CARD");
        LogUtil.info(TAG + "fotaStatusCardView>> recVersion =" + recVersion + " fileVersion=" + fileVersion);
        // Saved for FotaCardDelay, which runs 1000 ms later and has no context of its own.
        mFotaCardContext = context;

        switch (status) {
            case Constants.fotaStatusCard.FOTA_STATUS_NO:
                // Show the FW card once if the device FW version differs from the file version.
                if (recVersion != "") {
                    // For example, a device version of 1.2 against a file version of 1.3 schedules
                    // the card, while equal versions leave the screen unchanged.
                    if (!recVersion.equals(fileVersion) ) {
                        if (!mFotaUpdateCardDisp) {
                            mFotaUpdateCardDisp = true;
                            handler.postDelayed(FotaCardDelay, 1000);
                        }
                    }
                } else {
                    mBluetoothManager.requestFWVersion();
                }
                break;

            case Constants.fotaStatusCard.FOTA_STATUS_COMPLETE:
                mFotaRunning = false;
                // updateView checks this state on DISCONNECT to keep the complete card shown.
                PreferenceUtils.writeInt(context, "KEY_FW_UPDATE_STATE", FotaUtils.FWUpdateState.UPDATE_COMPLETE_STATE);
                // Clearing the cached version makes the next FOTA_STATUS_NO pass request a fresh
                // version from the device, not compare the one from before the update.
                mBluetoothManager.setConnectFwVerion("");
                break;

            case Constants.fotaStatusCard.FOTA_STATUS_FAIL:
                mFotaRunning = false;
                PreferenceUtils.writeInt(context, "KEY_FW_UPDATE_STATE", FotaUtils.FWUpdateState.UPDATE_FAILURE_STATE);
                mBluetoothManager.setConnectFwVerion("");
                break;
            }
    }

    @Override
    public void create() {
        LogUtil.info(TAG + "create>>");
        // The same receiver gets the six actions of getLocalIntentFilter through local broadcasts,
        // and the global FW version action below; destroy has to undo both registrations.
        Utils.registerLocalBroadcastReceiver(mContext, mReceiver, getLocalIntentFilter());
        // The FW version comes from BluetoothService as a regular broadcast.
        mContext.registerReceiver(mReceiver, new IntentFilter("ACTION_GET_FW_VERSION"));
        // If Bluetooth is off at start, the user is asked to turn it on; accepting with the start
        // code only logs in mHandler, with no connect attempt.
        if (BluetoothUtils.isBluetoothNotEnable(mBluetoothAdapter)) {
            requestBluetoothEnable(REQUEST_BLUETOOTH_ENABLE_WHEN_START_CODE);
        }
    }

    @Override
    public void resume() {
        LogUtil.info(TAG + "resume>>");
        updateView();
        // Set after updateView. If onStop had cleared mIsStarted, the updateView above starts no
        // battery polling.
        mIsStarted = true;
        // The view decides whether the test crash button appears.
        mMvpViewer.displayButtonToMakeAppCrashForTestingIfNeed();

        // Three cases: when connected, refresh device data; when Bluetooth is off, do nothing;
        // otherwise scan for the device.
        if (BluetoothUtils.isConnected(mContext)) {
            // Caller-name readout stays on only if the card state is not CAMERA_ONLY and the
            // Google text-to-speech package is installed; otherwise the stored setting is switched
            // off.
            boolean isOn = PreferenceUtils.getBoolean(mContext, "KEY_CALLER_NAME_READOUT_SETTING", false);
            if (isOn) {
                boolean mOn2Off = false;
                if (mCardState == LandingUIUtil.cardState.CAMERA_ONLY){
                    mOn2Off = true;
                }
                else if (!Utils.isTTSPackageExisted(mContext, "com.google.android.tts")) {
                    mOn2Off = true;
                }

                if (mOn2Off){
                    PreferenceUtils.writeBoolean(mContext, "KEY_CALLER_NAME_READOUT_SETTING", false);
                }
            }

            // These requests refresh battery, FW version, caller-name setting and link count each
            // time the screen resumes while connected.
            mBluetoothManager.requestBattery();
            mBluetoothManager.requestFWVersion();
            mBluetoothManager.requestCallerNameSetting();
            mBluetoothManager.requestLinkCount();
            mBluetoothManager.updateServiceNotification();
        } else if (BluetoothUtils.isBluetoothNotEnable(mBluetoothAdapter)) {
            LogUtil.info(TAG + "resume>> Bluetooth is disable => no need to start scanning!");
        } else {
            // A scan result leads to the same device requests as a resumed connection, minus the
            // link count; a scan error is routed to handleErrorForScanning.
            mBluetoothManager
                    .getDeviceByBluetoothScan()
                    .subscribe(new Action1<Device>() {
                        @Override
                        public void call(Device device) {
                            getDeviceInfoAfterConnect();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            handleErrorForScanning((BluetoothScanException) throwable);
                        }
                    });
        }
    }

    @Override
    public void checkBluetoothEnableAccept(int requestCode, int resultCode) {
        // Only RESULT_OK schedules work; a cancelled dialog leaves everything as it was.
        if (resultCode == Activity.RESULT_OK) {
            Message message = new Message();
            message.what = HandlerMessage.REQUEST_CONNECT_AFTER_ENABLE_BLUETOOTH;
            // The request code rides in msg.obj as a boxed Integer and is unboxed again in
            // handleMessage after the 2000 ms delay.
            message.obj = requestCode;
            mHandler.sendMessageDelayed(message, DELAY_REQUEST_CONNECT);
        }
    }

    @Override
    public void destroy() {
        LogUtil.info(TAG + "destroy>>");
        // Setting the field to null afterwards turns any further destroy call into a no-op instead
        // of a second unregister.
        if (mReceiver != null) {
            Utils.unregisterLocalBroadcastReceiver(mContext, mReceiver);
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    public void onClickOKToFWCompleted() {
        // Clears the card flag and stored status so fotaStatusCardView's FOTA_STATUS_NO case can
        // schedule the card again.
        mFotaUpdateCardDisp = false;
        // Resetting the stored status to FOTA_STATUS_NO lets fotaStatusCardView compare versions
        // again on the next state change.
        PreferenceUtils.writeInt(mContext, "KEY_FOTA_TRANS_STATUS_CARD", Constants.fotaStatusCard.FOTA_STATUS_NO);
        showFWArea(false, false, false, false);
        FotaUtils.resetFWState(mContext);
        mBluetoothManager.updateServiceNotification();

        // update landing
        updateView();

        // Stop the FOTA update service.
        Intent intent = new Intent(mContext, FotaUpdateService.class);
        // The stop action is sent through startService, so FotaUpdateService receives it as a
        // start command.
        intent.setAction("com.velnenor.android.hostapp.ACTION_STOP_UPDATE_FOTA");
        mContext.startService(intent);

        // No state is left behind, so the headset shows as up to date.
        FotaUtils.resetFWState(mContext);
    }

    @Override
    public void onClickUpdateFWLater() {
        // No updateView runs in this path, so the screen is left with all four FW cards hidden
        // until the next state change or broadcast.
        mFotaUpdateCardDisp = false;
        PreferenceUtils.writeInt(mContext, "KEY_FOTA_TRANS_STATUS_CARD", Constants.fotaStatusCard.FOTA_STATUS_NO);
        showFWArea(false, false, false, false);
        FotaUtils.resetFWState(mContext);
        // Unlike the OK path, this also records NEW_VERSION_STATE through FotaUtils.
        FotaUtils.updateFWUpdateState(mContext, FotaUtils.FWUpdateState.NEW_VERSION_STATE);

        // Stop the FOTA update service.
        Intent intent = new Intent(mContext, FotaUpdateService.class);
        intent.setAction("com.velnenor.android.hostapp.ACTION_STOP_UPDATE_FOTA");
        mContext.startService(intent);

        mBluetoothManager.updateServiceNotification();

        PreferenceUtils.writeInt(mContext, "KEY_FW_UPDATE_STATE", 0);
    }

    @Override
    public void onClickFWUpdateNow() {
        mFotaUpdateCardDisp = false;
        // A low battery blocks the transfer and only shows a dialog; the card flag is cleared in
        // both branches.
        if (BatteryUtil.isLowBattery(mContext)) {
            LogUtil.info("[LandingPresenterImpl] onClickFWUpdateNow>> Low battery, show dialog, not start FOTA.");
            mMvpViewer.showLowBatteryDialog();
        } else {
            // Progress 0 is shown at once so the updating view appears before the first progress
            // broadcast comes in.
            mMvpViewer.showUpdatingViewWhileTransferringData(0);
            showFWArea(false, true, false, false); // Handle update UI here to confirm UI should be "Updating".
            // Pauses the five-minute battery poll for the length of the transfer.
            mFotaRunning = true;
            mBluetoothManager.requestStartTransferringFW();
        }
    }


    @Override
    public void reconnect() {
        // A fresh default adapter is read here instead of the field.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The reconnect request code makes an accepted enable dialog call reconnect again 2000 ms
        // later through mHandler.
        if (!bluetoothAdapter.isEnabled()) {
            requestBluetoothEnable(REQUEST_BLUETOOTH_ENABLE_WHEN_RECONNECT);
        } else if (mIsReconnecting) {
            LogUtil.info(TAG + "reconnect>> isconnecting => not execute");
        } else {
            mIsReconnecting = true;
            mMvpViewer.showReconnectingMessage();
            // The address is read before disconnecting and put into the connect message as
            // msg.obj.
            final String bluetoothAddress = BluetoothUtils.getDeviceAddress(mContext);
            // Only a successful disconnect emission queues the connect message;
            // startDiscoveryNewOnce later clears mIsReconnecting.
            mBluetoothManager.disconnect()
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                            LogUtil.info(TAG + "reconnect>> Disconnected! Try to connect....");
                            Message msg = new Message();
                            msg.obj = bluetoothAddress;
                            msg.what = HandlerMessage.REQUEST_CONNECT_MSG;
                            mHandler.sendMessageDelayed(msg, DELAY_REQUEST_CONNECT);
                        }
                    });
        }
    }

    /**
     * Codes for mHandler's msg.what; REQUEST_CONNECT_MSG comes from reconnect and
     * REQUEST_CONNECT_AFTER_ENABLE_BLUETOOTH from checkBluetoothEnableAccept.
     */
    private interface HandlerMessage {
        int REQUEST_CONNECT_MSG = 1;
        int REQUEST_CONNECT_AFTER_ENABLE_BLUETOOTH = 2;
    }

    /**
     * Runs the delayed connect steps on the Looper of the thread that builds the presenter.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HandlerMessage.REQUEST_CONNECT_MSG:
                    // Starts a fresh scan; its callbacks report the reconnect result and redraw
                    // the screen.
                    startDiscoveryNewOnce();
                    break;
                case HandlerMessage.REQUEST_CONNECT_AFTER_ENABLE_BLUETOOTH:
                    int requestCode = (int) msg.obj;
                    // Only a dialog opened by reconnect leads to another reconnect attempt; one
                    // opened by create only logs.
                    if (requestCode == REQUEST_BLUETOOTH_ENABLE_WHEN_RECONNECT) {
                        reconnect();
                    } else {
                        LogUtil.info(TAG + "It auto connect at BG => no need to do anything.");
                    }
                    break;
                default:
                    // Do Nothing
                    break;
            }
        }
    };
    private void handleErrorForScanning(BluetoothScanException bleScanException) {
        // While the screen is hidden the error is dropped without even being logged.
        if (mIsHidden) {
            LogUtil.info(TAG + "handleError>> hidden => not need to handle error here!");
            return;
        }

        // Every reason, known or not, is only logged, and nothing is shown to the user.
        switch (bleScanException.getReason()) {
            case BluetoothScanException.BLUETOOTH_CANNOT_START:
                LogUtil.error(TAG + "handleBleScanException: BLUETOOTH_CANNOT_START");
                break;

            case BluetoothScanException.BLUETOOTH_DISABLED: {
                LogUtil.error(TAG + "handleBleScanException: Enable bluetooth and try again");
                break;
            }

            case BluetoothScanException.BLUETOOTH_NOT_AVAILABLE: {
                LogUtil.error(TAG + "handleBleScanException: Bluetooth is not available");
                break;
            }

            case BluetoothScanException.CONNECT_TIMEOUT:
                LogUtil.error(TAG + "handleBleScanException: Scan timeout...It seems there is no device around here.");
                break;

            default:
                LogUtil.error(TAG + "handleBleScanException: Unable to startBluetoothServiceIfNeed scanning");
                break;
        }
    }

    private void updateView() {
        LogUtil.info(TAG + "updateView>>");
        // Incomplete layout visibility comes first from the stored flag; the disconnect handlers
        // below hide it again, and handleStateIncomplete shows it.
        mMvpViewer.showInCompleteLayout(PreferenceUtils.getBoolean(mContext, "KEY_INCOMPLETE__STATE", false));
        // The whole screen is drawn from this single state, so every caller redraws the view
        // fully, not piece by piece.
        LandingUIUtil.State type = LandingUIUtil.getUIState(mContext);

        LogUtil.info(TAG + "updateView>>****type" + type);
        // Disconnect states clear the FOTA flags and stop polling, incomplete states leave polling
        // alone, and the connected states arm polling except camera-shutter-disable and
        // data-transferring.
        switch (type) {
            //***** Bluetooth Disable or Disconnect ****
            case DISCONNECT:
                mFotaUpdateCardDisp = false;
                mFotaRunning = false;
                cycleTask_Stop();
                handleStateDisconnect();
                // Marking the device as not charging keeps the charging icon off and makes the
                // next smoothing pass use the discharge rule.
                BluetoothUtils.setDeviceCharging(mContext, false);
                updateBatteryInfo();
                // Resetting here lets the read-more card show again after the next connect.
                mIsConfirmedDisplayNewFWNextTime = false;

                // Written by fotaStatusCardView when the status card value is FOTA_STATUS_COMPLETE.
                if (PreferenceUtils.getInt(mContext, "KEY_FW_UPDATE_STATE") == FotaUtils.FWUpdateState.UPDATE_COMPLETE_STATE) {
                    // Keep the update complete card shown.
                    showFWArea(false, false, true, false);
                } else {
                    showFWArea(false, false, false, false);
                }

                break;
            case DISCONNECT_NEW_FW_UPDATING:
                mFotaUpdateCardDisp = false;
                mFotaRunning = false;
                cycleTask_Stop();
                handleStateDisconnect();
                // The updating card is shown over the disconnected layout, since the device may go
                // off the link while it applies the firmware.
                handleStateNewFWUpdating();
                BluetoothUtils.setDeviceCharging(mContext, false);
                updateBatteryInfo();
                break;
            case DISCONNECT_FW_FAILURE:
                mFotaUpdateCardDisp = false;
                mFotaRunning = false;
                cycleTask_Stop();
                handleStateDisconnect();
                handleStateUpdateFWFailure();
                BluetoothUtils.setDeviceCharging(mContext, false);
                updateBatteryInfo();
                break;

            //**** Incomplete Case ****

            case INCOMPLETE:
                handleStateIncomplete();
                break;
            case INCOMPLETE_NEW_FW_UPDATING:
                handleStateIncomplete();
                handleStateNewFWUpdating();
                break;
            case INCOMPLETE_FW_FAILURE:
                handleStateIncomplete();
                handleStateUpdateFWFailure();
                break;

            //****  Connected Condition

            case CONNECTED_NEW_FW_UPDATING:
                handleStateConnected();
                handleStateNewFWUpdating();
                cycleTask_Start();
                break;
            case CONNECTED:
                handleStateConnected();
                cycleTask_Start();
                break;
            case CONNECTED_CAMERA_SHUTTER_DISABLE:
                // No poll is armed in this state and all items are disabled.
                handleStateSecondDevicePair();
                break;
            case CONNECTED_CHARGING:
                handleStateCharging();
                cycleTask_Start();
                break;
            case CONNECTED_HAS_NEW_FW_VERSION:
                handleStateConnected();
                if (!mIsConfirmedDisplayNewFWNextTime) {
                    handleStateHasNewFW();
                }
                cycleTask_Start();
                break;
            // Polling is not armed during the transfer; mFotaRunning already keeps a pending poll
            // from firing again.
            case CONNECTED_NEW_FW_DATA_TRANSFERRING:
                handleStateConnected();
                handleStateNewFWTransferring();
                break;
            case CONNECTED_NEW_FW_UPDATE_COMPLETE:
                handleStateConnected();
                handleStateUpdateFWComplete();
                cycleTask_Start();
                break;
            case CONNECTED_NEW_FW_UPDATE_FAILURE:
                handleStateConnected();
                handleStateUpdateFWFailure();
                cycleTask_Start();
                break;
        }
    }

    private void handleStateDisconnect() {
        LogUtil.info(TAG + "updateView>> DISCONNECT");
        String statusStr = mContext.getString(R.string.host_rosemary_strings_landing_disconnect_txt);
        int connectStateIconRes = R.drawable.host_rosemary_landing_bt_disconnect_icon;
        mMvpViewer.updateConnectionInfo(statusStr, connectStateIconRes);
        // Disconnect always hides the incomplete layout, the battery row and every item, whatever
        // the stored incomplete flag says.
        mMvpViewer.showInCompleteLayout(false);
        mMvpViewer.hideBatteryInfo();
        mMvpViewer.enableAllItem(false);
    }

    private void handleStateSecondDevicePair() {
        LogUtil.info(TAG + "updateView>> CAMERA_SHUTTER_DISABLE");
        // The view's second-device method sets the connection text here in place of
        // updateConnectionInfo.
        mMvpViewer.updateDeviceInfoWhenSecondDevicePairingSuccess();
        updateBatteryInfo();
        mMvpViewer.enableAllItem(false);
    }

    private void handleStateCharging() {
        String statusStr = mContext.getString(R.string.host_rosemary_strings_landing_status_txt);
        int connectStateIconRes = R.drawable.host_rosemary_landing_bt_connect_icon;
        mMvpViewer.updateConnectionInfo(statusStr, connectStateIconRes);
        updateBatteryInfo();
        mMvpViewer.enableAllItem(true);
    }

    private void handleStateIncomplete(){
        String statusStr = mContext.getString(R.string.host_rosemary_strings_incomplete_connect_txt);
        int connectStateIconRes = R.drawable.host_rosemary_landing_bt_connect_icon;
        mMvpViewer.updateConnectionInfo(statusStr, connectStateIconRes);
        updateBatteryInfo();
        // Shown after updateBatteryInfo so the incomplete layout and the battery row appear
        // together while items stay disabled.
        mMvpViewer.showInCompleteLayout(true);
        mMvpViewer.enableAllItem(false);
    }

    private void handleStateHasNewFW(){
        showFWArea(true, false, false, false);
    }

    private void handleStateNewFWTransferring() {
        showFWArea(false, true, false, false);
        int transferProgress = FotaUtils.getFWTransferringProgress(mContext);
        // Progress comes from the value FotaUtils stored, so redrawing later resumes at the last
        // reported percentage.
        mMvpViewer.showUpdatingViewWhileTransferringData(transferProgress);
    }

    private void handleStateNewFWUpdating() {
        showFWArea(false, true, false, false);
        mMvpViewer.showUpdatingViewWhileApplyingOtaInDeviceSide();
    }

    private void handleStateUpdateFWComplete(){
        // Besides the complete card, it repeats the connected layout, so calling it alone still
        // gives a full connected screen.
        showFWArea(false, false, true, false);
        updateBatteryInfo();
        String statusStr = mContext.getString(R.string.host_rosemary_strings_landing_status_txt);
        int connectStateIconRes = R.drawable.host_rosemary_landing_bt_connect_icon;
        mMvpViewer.updateConnectionInfo(statusStr, connectStateIconRes);
        mMvpViewer.enableAllItem(true);
    }

    private void handleStateUpdateFWFailure(){
        showFWArea(false, false, false, true);
    }

    private void handleStateConnected() {
        String statusStr = mContext.getString(R.string.host_rosemary_strings_landing_status_txt);
        int connectStateIconRes = R.drawable.host_rosemary_landing_bt_connect_icon;
        mMvpViewer.updateConnectionInfo(statusStr, connectStateIconRes);
        updateBatteryInfo();
        mMvpViewer.enableAllItem(true);
    }

    /**
     * Smooths the raw level before display. Discharging: from 100, a reading of 80 is shown, a
     * later 82 stays at 80 (rise under 4), and 85 is shown (rise of 4 or more). Charging: from 50,
     * a reading of 48 stays at 50 (drop under 3), and 46 is shown.
     */
    private void updateBatteryInfo() {
        int battery = BatteryUtil.getDeviceBattery(mContext);
        // Keeps the raw reading for the log line, since battery may be replaced by the smoothed
        // value.
        int xbattery = battery;

        // -1 skips smoothing and goes straight to getBatteryStateBy, which leaves mPreBatteryValue
        // and mPreBatteryCharge unchanged.
        if (battery != -1) {
            if (!mPreBatteryCharge) {    // Discharge process.
                if (mPreBatteryValue >= battery) {
                    mPreBatteryValue = battery;
                } else {
                    if (battery - mPreBatteryValue >= 4) {
                        mPreBatteryValue = battery;
                    } else {
                        battery = mPreBatteryValue;
                    }
                }
            } else {    // Charge process.
                if (mPreBatteryValue <= battery) {
                    mPreBatteryValue = battery;
                } else {
                    if (mPreBatteryValue - battery >= 3) {
                        mPreBatteryValue = battery;
                    } else {
                        battery = mPreBatteryValue;
                    }
                }
            }
            // The rule of the next reading follows the charge status this one was read under.
            mPreBatteryCharge = BluetoothUtils.isCharging(mContext);
        }

        // The state is picked from the smoothed value, so icon and text follow what is shown, not
        // the raw reading.
        BatteryUtil.BatteryState batteryState = BatteryUtil.BatteryState.getBatteryStateBy(battery);
        LogUtil.debug(TAG + "updateBatteryInfo>> batteryState: " + batteryState + " battery=" + xbattery + " mPreBatteryValue=" + mPreBatteryValue);

        String batteryValue = "";
        // Default icon, kept if the switch falls to its default branch, where the text also stays
        // empty.
        int resourceId = R.drawable.host_rosemary_landingview_battery_100_icon;
        if (batteryState == BatteryUtil.BatteryState.NO_BATTERY) {
            mMvpViewer.updateBatteryInfoImg(resourceId);
            mMvpViewer.hideBatteryInfo();
        } else {
            switch (batteryState) {
                case FULL_81_TO_100:
                    resourceId = R.drawable.host_rosemary_landingview_battery_100_icon;
                    // The text shows the state's batteryLevel, not the exact percentage, so every
                    // reading inside one range gives the same text.
                    batteryValue = String.format(
                            mContext.getString(R.string.host_strings_battery_remaining_txt),
                            batteryState.batteryLevel);
                    break;
                case LOW_0_TO_15:
                    resourceId = R.drawable.host_rosemary_landingview_low_battery_alert_icon;
                    batteryValue = mContext
                            .getString(R.string.host_rosemary_strings_landing_low_battery_txt);
                    break;
                case NORMAL_16_TO_20:
                    resourceId = R.drawable.host_rosemary_landingview_battery_20_icon;
                    batteryValue = String.format(
                            mContext.getString(R.string.host_strings_battery_remaining_txt),
                            batteryState.batteryLevel);
                    break;
                case NORMAL_21_TO_40:
                    resourceId = R.drawable.host_rosemary_landingview_battery_40_icon;
                    batteryValue = String.format(
                            mContext.getString(R.string.host_strings_battery_remaining_txt),
                            batteryState.batteryLevel);
                    break;
                case NORMAL_41_TO_60:
                    resourceId = R.drawable.host_rosemary_landingview_battery_60_icon;
                    batteryValue = String.format(
                            mContext.getString(R.string.host_strings_battery_remaining_txt),
                            batteryState.batteryLevel);
                    break;
                case NORMAL_61_TO_80:
                    resourceId = R.drawable.host_rosemary_landingview_battery_80_icon;
                    batteryValue = String.format(
                            mContext.getString(R.string.host_strings_battery_remaining_txt),
                            batteryState.batteryLevel);
                    break;
                default:
                    LogUtil.error(TAG + "updateBatteryInfo>> Not happen in fact. Please take care your logic if you see this log.");
            }

            // Update battery icon if charging
            if (BluetoothUtils.isCharging(mContext)) {
                resourceId = R.drawable.host_rosemary_landingview_battery_charging_icon;
            }

            mMvpViewer.updateBatteryInfo(batteryValue, resourceId);
            mMvpViewer.showBatteryInfo();
        }
    }

    /**
     * Sets each of the four FW cards on its own; every call in this class passes at most one true,
     * so at most one card is left visible.
     */
    private void showFWArea(boolean isShownFWUpdateReadMore, boolean isShownFWUpdating, boolean isShownFWUpdateComplete, boolean isShownFWUpdateFailure) {
        LogUtil.debug(TAG + "isShownFWUpdateReadMore:" + isShownFWUpdateReadMore + " isShownFWUpdating:" + isShownFWUpdating +
                " isShownFWUpdateComplete:" + isShownFWUpdateComplete + " isShownFWUpdateFailure:" + isShownFWUpdateFailure);
        mMvpViewer.showUpdateFWReadMore(isShownFWUpdateReadMore);
        mMvpViewer.showUpdateFWUpdating(isShownFWUpdating);
        mMvpViewer.showUpdateFWComplete(isShownFWUpdateComplete);
        mMvpViewer.showUpdateFWFailure(isShownFWUpdateFailure);
    }

    /**
     * Six local actions; ACTION_GET_FW_VERSION is registered apart from them as a global broadcast
     * in create.
     */
    private IntentFilter getLocalIntentFilter() {
        IntentFilter filter = new IntentFilter("com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_STATE_CHANGE");
        filter.addAction("com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_REPORT_BATTERY_STATUS");
        filter.addAction("com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_REPORT_BATTERY_CHARGE_STATUS");
        filter.addAction("com.velnenor.android.hostapp.TRANSFERRING_PROGRESS");
        filter.addAction("com.velnenor.android.hostapp.sbh56.REQUEST_START_TRANSFER_FW_FROM_NOTI");
        filter.addAction("com.velnenor.android.hostapp.sbh56.REQUEST_READMORE_FW_FROM_NOTI");
        return filter;
    }

    /**
     * Runs 1000 ms after fotaStatusCardView schedules it. mFotaCardContext is always set before the post.
     */
    private final Runnable FotaCardDelay = new Runnable() {
        public void run() {
            LogUtil.info(TAG + "fotaStatusCardView timeout>>");
            // Records NEW_VERSION_STATE with the saved context before the card is shown.
            FotaUtils.updateFWUpdateState(mFotaCardContext, FotaUtils.FWUpdateState.NEW_VERSION_STATE);
            // Shows only the read-more card and leaves the other three cards as they were.
            mMvpViewer.showUpdateFWReadMore(true);
        }
    };

    /**
     * One receiver serves both registrations. Each intent can go through the state branch, the
     * charge-status branch, the FOTA branch and the FW version check, since they are separate if
     * blocks.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            boolean isStateChangeAction = TextUtils.equals(action,
                    "com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_STATE_CHANGE");
            boolean isBatteryReportAction = TextUtils.equals(action,
                    "com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_REPORT_BATTERY_STATUS");

            // The FW card check runs only in CONNECTED or CONNECTED_HAS_NEW_FW_VERSION, and before
            // updateView redraws the screen.
            if (isStateChangeAction) {
                LandingUIUtil.State type = LandingUIUtil.getUIState(context);
                if (type == LandingUIUtil.State.CONNECTED || type == LandingUIUtil.State.CONNECTED_HAS_NEW_FW_VERSION) {
                    fotaStatusCardView(context);
                }
            }

            if (isStateChangeAction || isBatteryReportAction) {
                updateView();
            } else if (TextUtils.equals(action,
                    "com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_REPORT_BATTERY_CHARGE_STATUS")) {
                // Reseeds smoothing when charging starts or stops, so the first reading under the
                // new status is accepted. Example: shown value 90 when charging stops and next
                // reading 88. Without the reset the charge rule keeps 90 (drop of 2 under 3); with
                // the seed 0 the 88 is shown. This branch does not redraw.
                LogUtil.info(TAG + "MESSAGE_REPORT_BATTERY_CHARGE_STATUS>>");
                boolean mCharge = BluetoothUtils.isCharging(mContext);
                if (mPreBatteryCharge != true) {        // No Charging.
                    if (mCharge) {
                        mPreBatteryValue = 100;
                    }
                } else {                                // Charging.
                    if (mCharge != true) {
                        mPreBatteryValue = 0;
                    }
                }
            }

            boolean isFotaProgressAction = TextUtils.equals(action,
                    "com.velnenor.android.hostapp.TRANSFERRING_PROGRESS");
            if (isFotaProgressAction) {
                // Reads the stored progress from FotaUtils, not an extra from the intent.
                int transferProgress = FotaUtils.getFWTransferringProgress(mContext);
                mMvpViewer.showUpdatingViewWhileTransferringData(transferProgress);
            } else if (TextUtils.equals(action,
                    "com.velnenor.android.hostapp.sbh56.REQUEST_START_TRANSFER_FW_FROM_NOTI")) {
                // Opening the screen from the start-transfer notification draws the connected
                // layout with the transferring card at once, without waiting for a state change.
                mIsConfirmedDisplayNewFWNextTime = false;
                handleStateConnected();
                handleStateNewFWTransferring();
            } else if (TextUtils.equals(action,
                    "com.velnenor.android.hostapp.sbh56.REQUEST_READMORE_FW_FROM_NOTI")) {
                // The read-more notification draws the connected layout with the read-more card
                // and clears the skip flag for it.
                mIsConfirmedDisplayNewFWNextTime = false;
                handleStateConnected();
                handleStateHasNewFW();
            }

            // Get action from FW version received broadcast message.
            if (action.equals("ACTION_GET_FW_VERSION")) {
                // The extra is only logged; fotaStatusCardView reads the version from the manager
                // instead.
                String fwVersion = intent.getStringExtra("EXTRA_FW_STRING");
                LogUtil.error(TAG + "BluetoothReceiver>> FW version: " + fwVersion);
                fotaStatusCardView(context);
            }
        }
    };

    /**
     * mContext must be an Activity, because the result has to come back through
     * startActivityForResult; any other context fails the cast.
     */
    private void requestBluetoothEnable(int requestCode) {
        Activity activity = (Activity) mContext;
        Intent enableIntent = new Intent(
                BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(
                enableIntent, requestCode);
    }

    /**
     * Runs after a scan finds the device. It requests the same data as a resumed connection except
     * the link count, and stores whether a hardware keyboard is present.
     */
    private void getDeviceInfoAfterConnect() {
        mBluetoothManager.requestBattery();
        mBluetoothManager.requestFWVersion();
        mBluetoothManager.requestCallerNameSetting();
        if (Utils.isHardwareKeyboardAvailable(mContext)) {
            BluetoothUtils.updateHardwareKeyboard(mContext, true);
        } else {
            BluetoothUtils.updateHardwareKeyboard(mContext, false);
        }
        mBluetoothManager.updateServiceNotification();
    }

    /**
     * Both outcomes clear mIsReconnecting and redraw the screen; only success also refreshes the
     * service notification.
     */
    private void startDiscoveryNewOnce() {
        LogUtil.info(TAG + "startDiscovery>>"
                + " Current connected thread is not alive. Start scan new...");

        mBluetoothManager
                .getDeviceByBluetoothScan()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Device>() {
                    @Override
                    public void call(Device device) {
                        LogUtil.info(TAG + "connect>> success...");
                        mIsReconnecting = false;
                        mMvpViewer.showReconnectSuccessMessage();
                        updateView();
                        mBluetoothManager.updateServiceNotification();

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        LogUtil.info(TAG + "connect>> failure...");
                        mIsReconnecting = false;
                        mMvpViewer.showReconnectFailMessage();
                        updateView();
                    }
                });
    }
}
