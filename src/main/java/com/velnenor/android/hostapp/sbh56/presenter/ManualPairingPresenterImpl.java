/*
 * Runs a manual pairing screen that waits for an SPP link and then shows the pairing-success view.
 * create, or an accepted Bluetooth-enable request, starts discovery: an existing SPP link posts
 * success at once, otherwise a local receiver for SPP broadcasts is registered and the manager's
 * scan is subscribed, with errors leading to a Bluetooth-enable request, closing the screen or a
 * retry after 500 ms. scanDevice instead branches on SPP state and, for a paired device, registers
 * a system receiver whose headset or A2DP connection starts another scan. Scan and receiver
 * results are funnelled through Handler messages, while three flags gate repeated scans and
 * stopScanDevice. destroy cancels retries, stops scanning when allowed and unregisters both
 * receivers.
 */
package com.velnenor.android.hostapp.sbh56.presenter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.velnenor.android.hostapp.sbh56.bluetooth.BluetoothManagerImpl;
import com.velnenor.android.hostapp.sbh56.bluetooth.Device;
import com.velnenor.android.hostapp.sbh56.bluetooth.exception.BluetoothScanException;
import com.velnenor.android.hostapp.sbh56.mvp_view.ManualPairingMVPView;
import com.velnenor.android.hostapp.sbh56.router.ManualPairingRouter;
import com.velnenor.android.hostapp.sbh56.util.BluetoothUtils;
import com.velnenor.android.hostapp.sbh56.util.Constants;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;
import com.velnenor.android.hostapp.sbh56.util.StringUtil;
import com.velnenor.android.hostapp.sbh56.util.Utils;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class ManualPairingPresenterImpl extends BasePresenter<ManualPairingMVPView, ManualPairingRouter>
        implements ManualPairingPresenter {

    private static final String TAG = "[ManualPairingPresenterImp] ";
    /**
     * Milliseconds between a CONNECT_TIMEOUT error and the next discovery attempt.
     */
    private static final int DELAY_RETRY_SCAN_DISCOVERY_TIME = 500;
    private BluetoothManagerImpl mBluetoothManager;
    /**
     * True while a profile-triggered scan is outstanding, so further profile broadcasts start no
     * second scan; cleared on scan error or by a visible success.
     */
    private boolean mIsConnecting = false;
    /**
     * Set by stopScanDevice so repeated calls issue only one stopAutoScan; cleared again by
     * scan().
     */
    private boolean mHasJustCalledStop = false;
    /**
     * Non-null only while registered with local broadcasts; the register and unregister helpers
     * keep this in step.
     */
    private SPPConnectStateReceiver mSppConnectStateReceiver;
    /**
     * Set once success is shown so noAllowToStop blocks a later stopScanDevice, for example the
     * one in destroy; cleared by scan().
     */
    private boolean mIsConnectSuccess = false;

    /**
     * Null on hardware without Bluetooth; scanDevice checks it before reaching scan().
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Registered with Context.registerReceiver for system broadcasts, unlike the local SPP
     * receiver; non-null only while registered.
     */
    private BluetoothConnectedReceiver mBluetoothConnectedReceiver;

    public ManualPairingPresenterImpl(Context context, ManualPairingMVPView manualPairingMVPView,
            ManualPairingRouter manualPairingRouter) {
        super(context, manualPairingMVPView, manualPairingRouter);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothManager = BluetoothManagerImpl.get(context);
    }

    private interface HandlerMessage {
        int RETRY_SCAN_MSG = 1;
        int MSG_CONNECT_SUCCESS = 2;
        int MSG_A2DP_HEADSET_PROFILE_CONNECTED = 3;
    }

    /**
     * Receivers and scan callbacks post codes here rather than acting directly, so the work runs
     * on this Handler's Looper thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleMsg(msg);
        }
    };

    private void handleMsg(Message msg) {
        switch (msg.what) {
            case HandlerMessage.RETRY_SCAN_MSG:
                startDiscoveryNewOnce();
                break;
            case HandlerMessage.MSG_CONNECT_SUCCESS:
                executeTaskWhenConnectSuccess();
                break;
            case HandlerMessage.MSG_A2DP_HEADSET_PROFILE_CONNECTED:
                handleBTProfileConnected();
                break;
            // Unknown codes are ignored.
            default:
                break;
        }
    }

    @Override
    public void displayGuidelineView() {
        LogUtil.info(TAG + "displayGuidelineView");
        mMvpViewer.displayGuidelineView();
    }

    private void unregisterSPPStateReceiver() {
        if (mSppConnectStateReceiver != null) {
            Utils.unregisterLocalBroadcastReceiver(mContext, mSppConnectStateReceiver);
            mSppConnectStateReceiver = null;
        }
    }

    /**
     * True when stopping must be skipped: SPP is connecting or connected, a stop was already
     * issued, or success was reached.
     */
    private boolean noAllowToStop() {
        return mBluetoothManager.isSPPConnecting() || mBluetoothManager.isSPPConnected() || mHasJustCalledStop
                || mIsConnectSuccess;
    }

    private class SPPConnectStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering before the success step keeps a repeated connected broadcast from
            // running it twice.
            if (TextUtils.equals(intent.getAction(), "com.velnenor.android.hostapp.sbh56.SPP_CONNECTED_ACTION")) {
                unregisterSPPStateReceiver();
                executeTaskWhenConnectSuccess();
            } else if (TextUtils.equals(intent.getAction(),
                    "com.velnenor.android.hostapp.sbh56.SPP_KANT_CONNECT_ACTION")) {
                // scan() unregisters this receiver itself, so no further SPP broadcasts arrive
                // until it is registered again.
                scan();
            } else if (TextUtils.equals(intent.getAction(),
                    "com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_STATE_CHANGE")) {
                // When BluetoothUtils.isIncomplete holds, the connected-before flag is saved and
                // both receivers are dropped after the landing view is shown.
                if (BluetoothUtils.isIncomplete(mContext)) {
                    PreferenceUtils.writeBoolean(mContext,
                            "com.velnenor.android.hostapp.sbh56.KEY_IS_CONNECTED_AT_PREVIOUS_TIME", true);
                    mMvpViewer.displayLandingViewScreen();
                    unregisterBluetoothStateReceiver();
                    unregisterSPPStateReceiver();
                }
            } else {
                LogUtil.info(TAG + "LorvevelLinkConnectStateReceiver>> Action: " + intent.getAction() + "=> Don't care it!");
            }
        }
    }

    private void registerSPPStateReceiver() {
        // Dropping any earlier instance first means at most one receiver is registered and the
        // field always points at it.
        unregisterSPPStateReceiver();
        mSppConnectStateReceiver = new SPPConnectStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velnenor.android.hostapp.sbh56.SPP_CONNECTED_ACTION");
        intentFilter.addAction("com.velnenor.android.hostapp.sbh56.SPP_KANT_CONNECT_ACTION");
        intentFilter.addAction("com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_STATE_CHANGE");
        Utils.registerLocalBroadcastReceiver(mContext, mSppConnectStateReceiver, intentFilter);
    }

    private void handleBTProfileConnected() {
        // Several profile broadcasts can arrive for one connection; only the first starts a scan
        // until the flag is cleared.
        if (!mIsConnecting) {
            mIsConnecting = true;
            LogUtil.info(TAG + "startDiscovery>> Current connected thread is not alive. Start scan new...");
            mBluetoothManager.getDeviceByBluetoothScan().observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Device>() {
                        @Override
                        public void call(Device result) {
                            mHandler.sendEmptyMessage(HandlerMessage.MSG_CONNECT_SUCCESS);
                            // The profile receiver is no longer needed once the scan found the
                            // device.
                            unregisterBluetoothStateReceiver();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable result) {
                            mMvpViewer.displayGuidelineView();
                            // Clearing the flag lets the next profile connection start a fresh
                            // scan.
                            mIsConnecting = false;
                        }
                    });
        }
    }

    @Override
    public void stopScanDevice() {
        if (!noAllowToStop()) {
            mHasJustCalledStop = true;
            // Fire-and-forget: the result is only logged and the flags stay as set.
            mBluetoothManager.stopAutoScan().subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean result) {
                    LogUtil.error(TAG + "stopScan>> Finish!");
                }
            });
        }
    }

    @Override
    public void checkBluetoothEnableAccept(int request_type, int result) {
        if (result == Activity.RESULT_OK) {
            startDiscovery();
        } else {
            mRouter.closeScreen();
        }
    }

    @Override
    public void create() {
        LogUtil.info(TAG + "create>>");
        startDiscovery();
    }

    @Override
    public void resume() {
        LogUtil.info(TAG + "resume>>");
    }

    /**
     * Must pair with the Context.registerReceiver call in scan(), not with the local broadcast
     * helpers.
     */
    private void unregisterBluetoothStateReceiver() {
        if (mBluetoothConnectedReceiver != null) {
            mContext.unregisterReceiver(mBluetoothConnectedReceiver);
            mBluetoothConnectedReceiver = null;
        }
    }

    private class BluetoothConnectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (StringUtil.isEmpty(intent.getAction())) {
                return;
            }

            if (TextUtils.equals(action, "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED") ||
                    TextUtils.equals(action, "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")) {
                // A missing extra defaults to 0, which is BluetoothProfile.STATE_DISCONNECTED, so
                // it is ignored.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    mHandler.sendEmptyMessage(HandlerMessage.MSG_A2DP_HEADSET_PROFILE_CONNECTED);
                }
            }
        }
    }

    private void scan() {
        // Starting over: earlier stop or success flags would otherwise block stopScanDevice for
        // this attempt.
        unregisterSPPStateReceiver();
        mHasJustCalledStop = false;
        mIsConnectSuccess = false;

        BluetoothDevice device = BluetoothUtils.getPairedDevice(mBluetoothAdapter);
        if (null == device) {
            LogUtil.info(TAG + "scanDevice>> " +
                    "There is no paired device before, wait for a connected!");
            // With no paired device nothing is registered; only a running discovery is cancelled.
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
        } else {
            // Wait for the headset or A2DP profile of the paired device to connect
            unregisterBluetoothStateReceiver();
            mBluetoothConnectedReceiver = new BluetoothConnectedReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
            intentFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
            mContext.registerReceiver(mBluetoothConnectedReceiver, intentFilter);
        }
    }

    @Override
    public void scanDevice() {
        if (mBluetoothAdapter == null) {
            // Check if there is Bluetooth in smartphone or not? (if there is no bluetooth chipset => CANNOT communicate with device!)
            LogUtil.info(TAG + "scanDevice>> There is no bluetooth in Smartphone => Close screen");
            mMvpViewer.showNoBluetoothSupportMsg();
            mRouter.closeScreen();
        } else {
            // Connected shows success directly, connecting only waits for SPP broadcasts, and
            // otherwise scan() sets up the wait for a profile connection.
            if (mBluetoothManager.isSPPConnected()) {
                mMvpViewer.displayPairingSuccessScreen();
            } else if (mBluetoothManager.isSPPConnecting()) {
                this.registerSPPStateReceiver();
            } else {
                scan();
            }
        }
    }

    /**
     * call this method when connect Success
     */
    private void executeTaskWhenConnectSuccess() {
        // While hidden the whole step is skipped, leaving the flags unchanged and showing nothing.
        if (!mIsHidden) {
            mIsConnecting = false;
            mIsConnectSuccess = true; // to prevent call stopScan after successful connection
            mBluetoothManager.updateServiceNotification();
            mMvpViewer.displayPairingSuccessScreen();
        }
    }

    @Override
    public void destroy() {
        // Removing a queued retry first keeps a pending timeout from restarting discovery after
        // teardown.
        mHandler.removeMessages(HandlerMessage.RETRY_SCAN_MSG);
        this.stopScanDevice();
        this.unregisterBluetoothStateReceiver();
        this.unregisterSPPStateReceiver();
    }

    private void startDiscovery() {
        LogUtil.info(TAG + "startDiscovery>> getDeviceByBluetoothScan...");
        // Checks a freshly fetched default adapter rather than the field; null shows the
        // no-support message and closes the screen.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            LogUtil.error(TAG + "startDiscovery>>: There is no bluetooth function! Close screen");
            mMvpViewer.showNoBluetoothSupportMsg();
            mRouter.closeScreen();
        } else {
            startDiscoveryNewOnce();
        }

    }

    /**
     * Also the retry target: after each CONNECT_TIMEOUT the handler calls this again,
     * re-registering the SPP receiver and subscribing to a new scan.
     */
    private void startDiscoveryNewOnce() {
        if (mBluetoothManager.isSPPConnected()) {
            LogUtil.info(TAG + "startDiscovery>> mBluetoothManager.isSPPConnected()");
            mHandler.sendEmptyMessage(HandlerMessage.MSG_CONNECT_SUCCESS);
        } else {
            this.registerSPPStateReceiver();
            if (mBluetoothManager.isSPPConnecting()) {
                LogUtil.info(TAG + "startDiscovery>> mBluetoothManager.isSPPConnecting()");
            }
            LogUtil.info(TAG + "startDiscovery>> Current connected thread is not alive. Start scan new...");
            // No schedulers are set here, so callbacks run on the scan's own thread and success is
            // handed to the Handler.
            mBluetoothManager.getDeviceByBluetoothScan().subscribe(new Action1<Device>() {
                @Override
                public void call(Device result) {
                    mHandler.sendEmptyMessage(HandlerMessage.MSG_CONNECT_SUCCESS);
                    unregisterSPPStateReceiver();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // The cast expects getDeviceByBluetoothScan to fail only with
                    // BluetoothScanException.
                    handleError((BluetoothScanException) throwable);
                }
            });
        }
    }

    private void handleError(BluetoothScanException bleScanException) {
        // While hidden every error is dropped, so a timeout here schedules no retry and discovery
        // stops.
        if (mIsHidden) {
            LogUtil.info(TAG + "handleError>> hidden => not need to handle error here!");
            return;
        }
        switch (bleScanException.getReason()) {
            // BLUETOOTH_CANNOT_START and unknown reasons are only logged; nothing retries.
            case BluetoothScanException.BLUETOOTH_CANNOT_START:
                LogUtil.error(
                        TAG + "handleBleScanException: " + "BLUETOOTH_CANNOT_START");
                break;
            case BluetoothScanException.BLUETOOTH_DISABLED:
                // Disable bluetooth => Request to enable bluetooth
                requestBluetoothEnable();
                LogUtil.error(TAG + "handleBleScanException: " + "Enable bluetooth and try again");
                break;
            case BluetoothScanException.BLUETOOTH_NOT_AVAILABLE:
                // There is no bluetooth in smartphone => Show warning message on UI => close this screen
                mMvpViewer.showNoBluetoothSupportMsg();
                mRouter.closeScreen();
                LogUtil.error(TAG + "handleBleScanException: " + "Bluetooth is not available");
                break;
            case BluetoothScanException.CONNECT_TIMEOUT:
                // Scan timed out => retry after a short delay
                LogUtil.error(TAG + "handleBleScanException: "
                        + "Scan timeout...It seems there is no device around here.");
                // Example: a timeout posts RETRY_SCAN_MSG, 500 ms later handleMsg calls
                // startDiscoveryNewOnce, and the loop repeats until success or a different error.
                mHandler.sendEmptyMessageDelayed(HandlerMessage.RETRY_SCAN_MSG, DELAY_RETRY_SCAN_DISCOVERY_TIME);
                break;
            default:
                LogUtil.error(TAG + "handleBleScanException: " + "Unable to startBluetoothServiceIfNeed scanning");
                break;
        }
    }

    private void requestBluetoothEnable() {
        // mContext must be an Activity for this cast; the result returns through onActivityResult
        // with request code REQUEST_ENABLE_BT.
        Activity activity = (Activity) mContext;
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableIntent, Constants.RequestCode.REQUEST_ENABLE_BT);
    }
}
