/*
 * Drives automatic pairing: it scans for a device, waits for an SPP connection, and routes to a
 * success screen, or to manual pairing when the wait times out. A Handler sequences the steps with
 * four kinds of delayed message (timeout, retry, start and connect success), and a local broadcast
 * receiver reports SPP connected, failed and state-change events. startDiscovery arms the timeout,
 * registers the receiver and starts one scan; a scan error then retries, asks the user to enable
 * Bluetooth, or closes the screen. Two flags and the manager's SPP state decide whether stopScan
 * may stop the scan, and destroy drops pending messages and the receiver.
 */
package com.velnenor.android.hostapp.sbh56.presenter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.velnenor.android.hostapp.sbh56.activity.BaseActivity;
import com.velnenor.android.hostapp.sbh56.bluetooth.BluetoothManagerImpl;
import com.velnenor.android.hostapp.sbh56.bluetooth.Device;
import com.velnenor.android.hostapp.sbh56.bluetooth.exception.BluetoothScanException;
import com.velnenor.android.hostapp.sbh56.mvp_view.PairingMVPView;
import com.velnenor.android.hostapp.sbh56.router.PairingRouter;
import com.velnenor.android.hostapp.sbh56.util.BluetoothUtils;
import com.velnenor.android.hostapp.sbh56.util.Constants;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;
import com.velnenor.android.hostapp.sbh56.util.Utils;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class AutoPairingPresenterImpl extends BasePresenter<PairingMVPView, PairingRouter> implements AutoPairingPresenter {
    private static final String TAG ="[AutoPairingPresenterImpl]";
    /**
     * Non-null only while registered; registerSppStateReceiver and
     * unregisterSPPConnectionStateReceiver set and clear it together.
     */
    private SPPConnectStateReceiver mSppConnectStateReceiver;
    /**
     * Wait after the user enables Bluetooth before scanning again; the same value goes into
     * mStartScanDelay to shorten the next timeout.
     */
    public static final int DELAY_SCAN_DISCOVERY_AFTER_BLUETOOTH_ENABLE = 2000;
    private BluetoothManagerImpl mBluetoothManager;
    /**
     * Set once a stop has been issued so stopScan does not stop twice; startDiscovery clears it
     * before a fresh scan.
     */
    private boolean mHasJustCalledStop = false;
    /**
     * Set by connectSuccess so that a later stopScan leaves the scan and connection alone.
     */
    private boolean mIsAutoConnectSuccess = false;
    /**
     * Subtracted from TIMEOUT_SCAN_DISCOVERY. After Bluetooth is enabled it is 2000, so the
     * timeout fires 10000 - 2000 = 8000 ms after discovery restarts, which is 10000 ms after the
     * enable result. tipForPairing resets it to 0.
     */
    private int mStartScanDelay = 0;
    private static final int TIMEOUT_SCAN_DISCOVERY = 10000;
    private static final int DELAY_RETRY_SCAN_DISCOVERY_TIME = 500;
    private static final int DELAY_TO_EXECUTE_NEXT_AFTER_CONNECT_SUCCESS = 500;
    private static final int DELAY_TRANSIT_TO_MANUAL_PAIRING = 300;

    public AutoPairingPresenterImpl(Context context, PairingMVPView uiViewer, PairingRouter router) {
        super(context, uiViewer, router);
        mBluetoothManager = BluetoothManagerImpl.get(context);
    }

    /**
     * Message codes for mHandler; transitToManualPairing and destroy remove every one of them.
     */
    private interface HandlerMessage {
        int EXECUTE_AFTER_CONNECT_SUCCESS_MSG = 1;
        int SCAN_TIMEOUT_MSG = 2;
        int RETRY_SCAN_MSG = 3;
        int START_DISCOVERY_MSG = 4;
    }

    /**
     * Runs the delayed steps posted by the presenter; each case maps one message code to its step.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HandlerMessage.EXECUTE_AFTER_CONNECT_SUCCESS_MSG:
                    connectSuccess();
                    break;
                case HandlerMessage.SCAN_TIMEOUT_MSG:
                    LogUtil.error(TAG + "startDiscovery: " +
                            "Scan timeout...It seems there is no device around here.");
                    // If the manager has a device but reports no bond yet, the timeout is re-armed
                    // for another period instead of giving up; otherwise the screen falls back
                    // through tipForPairing.
                    if (!mBluetoothManager.get_bond_state() && mBluetoothManager.getBluetoothDevice() != null) {
                        LogUtil.error(TAG + "srestart timer Bond State="+mBluetoothManager.get_bond_state());
                        // Re-arms with the same period, which can be shortened by mStartScanDelay,
                        // so the wait repeats for as long as this check holds.
                        mHandler.sendEmptyMessageDelayed(HandlerMessage.SCAN_TIMEOUT_MSG, TIMEOUT_SCAN_DISCOVERY - mStartScanDelay);
                    } else {
                        LogUtil.error(TAG + "+++++++++++BOND+++++++++++++");
                        tipForPairing();
                    }
                    break;
                case HandlerMessage.RETRY_SCAN_MSG:
                    startDiscoveryNewOnce();
                    break;
                case HandlerMessage.START_DISCOVERY_MSG:
                    // The cast requires mContext to be a BaseActivity.
                    startDiscovery((BaseActivity)mContext);
                    break;
            }
        }
    };

    @Override
    public void startDiscovery(BaseActivity activity) {
        mBluetoothManager.bond_connect_state_clear();
        LogUtil.info(TAG + "startDiscovery>> getDeviceByBluetoothScan...");

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            LogUtil.error(TAG + "startDiscovery>>: There is no bluetooth function! Close screen");
            mMvpViewer.showNoBluetoothSupportMsg();
            mRouter.closeScreen();
        } else {
            if (mBluetoothManager.isSPPConnected()) {
                // Already connected: scanning is skipped and the success step runs after 500 ms.
                mHandler.sendEmptyMessageDelayed(HandlerMessage.EXECUTE_AFTER_CONNECT_SUCCESS_MSG, DELAY_TO_EXECUTE_NEXT_AFTER_CONNECT_SUCCESS);
            } else {
                // The timeout is armed before the scan starts, so a scan that never reports still
                // ends in tipForPairing.
                mHandler.sendEmptyMessageDelayed(HandlerMessage.SCAN_TIMEOUT_MSG, TIMEOUT_SCAN_DISCOVERY - mStartScanDelay);

                registerSppStateReceiver();

                // Only start a new scan when no SPP connection is in progress
                if(!mBluetoothManager.isSPPConnecting()) {
                    // Reset flags so a new scan behaves normally
                    mHasJustCalledStop = false;
                    mIsAutoConnectSuccess = false;
                    startDiscoveryNewOnce();
                }
            }
        }
    }

    /**
     * Starts one scan and observes it on the main thread. A found device schedules connectSuccess,
     * drops the receiver and cancels the timeout. Errors go to handleError, which receives them
     * cast to BluetoothScanException.
     */
    private void startDiscoveryNewOnce() {
        LogUtil.info(TAG + "startDiscovery>> Current connected thread is not alive. Start scan new...");
        mBluetoothManager.getDeviceByBluetoothScan()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Device>() {
                    @Override
                    public void call(Device device) {
                        mHandler.sendEmptyMessageDelayed(HandlerMessage.EXECUTE_AFTER_CONNECT_SUCCESS_MSG, DELAY_TO_EXECUTE_NEXT_AFTER_CONNECT_SUCCESS);
                        unregisterSPPConnectionStateReceiver();
                        mHandler.removeMessages(HandlerMessage.SCAN_TIMEOUT_MSG);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError((BluetoothScanException) throwable);
                    }
                });
    }

    /**
     * Use this method instead of just checking "mHasJustCalledStop"
     * to reduce the chance of timing issue.
     * @return true if not allow to stop get device by bluetooth scan
     */
    private boolean noAllowToStop() {
        // Any one of these conditions blocks stopScan: connecting, connected, a stop already
        // issued, or a connect success already handled.
        return mBluetoothManager.isSPPConnecting() ||
                mBluetoothManager.isSPPConnected() ||
                mHasJustCalledStop ||
                mIsAutoConnectSuccess ;
    }

    @Override
    public void stopScan() {
        if (!noAllowToStop()) {
            mHasJustCalledStop = true;
            mBluetoothManager.stopAutoScan()
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                            LogUtil.error(TAG + "stopScan>> Finish!");
                        }
                    });
        }
    }

    /**
     * Errors are ignored while the screen is stopped; mIsHidden is set by BasePresenter.stop and
     * cleared by resume.
     */
    private void handleError(BluetoothScanException bleScanException) {
        if (mIsHidden) {
            LogUtil.info(TAG + "handleError>> hidden => not need to handle error here!");
            return;
        }

        // The four reasons below are handled. Any other value is only logged.
        switch (bleScanException.getReason()) {
            case BluetoothScanException.BLUETOOTH_CANNOT_START:
                // Bluetooth cannot start
                mMvpViewer.showNoBluetoothSupportMsg();
                mRouter.closeScreen();
                LogUtil.error(TAG + "handleBleScanException: BLUETOOTH_CANNOT_START");
                break;

            case BluetoothScanException.BLUETOOTH_DISABLED:
                // Bluetooth not enabled
                mHandler.removeMessages(HandlerMessage.SCAN_TIMEOUT_MSG);
                requestBluetoothEnable();
                LogUtil.error(TAG + "handleBleScanException: Enable bluetooth and try again");
                break;

            case BluetoothScanException.BLUETOOTH_NOT_AVAILABLE:
                // Bluetooth not supported
                mMvpViewer.showNoBluetoothSupportMsg();
                mRouter.closeScreen();
                LogUtil.error(TAG + "handleBleScanException: Bluetooth is not available");
                break;

            case BluetoothScanException.CONNECT_TIMEOUT:
                // Search timeout, retry scan
                LogUtil.error(TAG + "handleBleScanException: " +
                        "Scan timeout...It seems there is no device around here.");
                // Retries after 500 ms through RETRY_SCAN_MSG. The SCAN_TIMEOUT_MSG is left
                // pending, so it still bounds the series of retries.
                mHandler.sendEmptyMessageDelayed(HandlerMessage.RETRY_SCAN_MSG, DELAY_RETRY_SCAN_DISCOVERY_TIME);
                break;

            default:
                LogUtil.error(TAG + "handleBleScanException: Unable to startBluetoothServiceIfNeed scanning");
                break;
        }
    }

    @Override
    public void tipForPairing() {
        mStartScanDelay = 0;
        if (mBluetoothManager.isSPPConnecting()) {
            LogUtil.error(TAG + "tipForPairing>> if it is still in connecting state..." +
                    "Not stop. Wait the result in the next screen.");

            unregisterSPPConnectionStateReceiver();
            transitToManualPairing();
        } else {
            mHasJustCalledStop = true;
            mBluetoothManager.stopAutoScan()
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                            LogUtil.info(TAG + "tipForPairing>> Stop auto scan. Start Tip for Pairing!");
                            // This Handler is created inside a callback observed on the main
                            // thread, so it posts to the main looper.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    transitToManualPairing();
                                }
                            }, DELAY_TRANSIT_TO_MANUAL_PAIRING);
                        }
                    });
        }
    }

    /**
     * Clears every pending handler message first, so no scan, retry or success step fires after
     * leaving. Without an NFC adapter it routes to transitToManualPairingGuideline, otherwise to
     * transitToManualPairing.
     */
    private void transitToManualPairing() {
        mHandler.removeMessages(HandlerMessage.SCAN_TIMEOUT_MSG);
        mHandler.removeMessages(HandlerMessage.RETRY_SCAN_MSG);
        mHandler.removeMessages(HandlerMessage.START_DISCOVERY_MSG);
        mHandler.removeMessages(HandlerMessage.EXECUTE_AFTER_CONNECT_SUCCESS_MSG);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(mContext);

        if (adapter == null) {
            mRouter.transitToManualPairingGuideline();
        } else {
            mRouter.transitToManualPairing();
        }
    }

    @Override
    public void checkBluetoothEnableAccept(int requestCode, int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            mStartScanDelay = DELAY_SCAN_DISCOVERY_AFTER_BLUETOOTH_ENABLE;
            mHandler.sendEmptyMessageDelayed(HandlerMessage.START_DISCOVERY_MSG, DELAY_SCAN_DISCOVERY_AFTER_BLUETOOTH_ENABLE);
        } else {
            mRouter.closeScreen();
        }
    }

    private void requestBluetoothEnable() {
        // Casts mContext to Activity, so the presenter must be built with an Activity context;
        // checkBluetoothEnableAccept interprets the answer to this request.
        Activity activity = (Activity)mContext;
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableIntent, Constants.RequestCode.REQUEST_ENABLE_BT);
    }

    @Override
    public void create() {
        //for update notification
        mBluetoothManager.startBluetoothServiceWithoutAction();
        mBluetoothManager.updateServiceNotification();
    }

    @Override
    public void destroy() {
        LogUtil.info(TAG + "destroy>>");
        // Pending timeout, success, retry and start steps are dropped so none runs after
        // teardown. stopScan() does nothing when noAllowToStop() is true.
        mHandler.removeMessages(HandlerMessage.SCAN_TIMEOUT_MSG);
        mHandler.removeMessages(HandlerMessage.EXECUTE_AFTER_CONNECT_SUCCESS_MSG);
        mHandler.removeMessages(HandlerMessage.RETRY_SCAN_MSG);
        mHandler.removeMessages(HandlerMessage.START_DISCOVERY_MSG);
        stopScan();
        unregisterSPPConnectionStateReceiver();
    }

    /**
     * Handles the three local broadcasts registered in registerSppStateReceiver. A connect goes to
     * the success screen, and a failed connect starts another scan while the timeout stays armed.
     * A state change, when BluetoothUtils.isIncomplete reports true, records a previous connection
     * and goes to the landing view.
     */
    private class SPPConnectStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // SPP connected
            if (TextUtils.equals(intent.getAction(), "com.velnenor.android.hostapp.sbh56.SPP_CONNECTED_ACTION")) {
                unregisterSPPConnectionStateReceiver();
                mRouter.transitPairingSuccessScreen();
            }
            // SPP could not connect, scan again
            else if (TextUtils.equals(intent.getAction(), "com.velnenor.android.hostapp.sbh56.SPP_KANT_CONNECT_ACTION")) {
                startDiscoveryNewOnce();
                // The receiver is dropped right after the new scan starts, so that scan's result
                // reaches only its subscriber in startDiscoveryNewOnce.
                unregisterSPPConnectionStateReceiver();
            }
            else if(TextUtils.equals(intent.getAction(), "com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_STATE_CHANGE")) {
                if (BluetoothUtils.isIncomplete(mContext)) {
                    PreferenceUtils.writeBoolean(mContext, "com.velnenor.android.hostapp.sbh56.KEY_IS_CONNECTED_AT_PREVIOUS_TIME", true);
                    mRouter.transitToLandingView();
                }

            }
        }
    }

    private void registerSppStateReceiver() {
        // Each call replaces the stored receiver with a new instance; the earlier one is dropped.
        unregisterSPPConnectionStateReceiver();
        mSppConnectStateReceiver = new SPPConnectStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velnenor.android.hostapp.sbh56.SPP_KANT_CONNECT_ACTION");
        intentFilter.addAction("com.velnenor.android.hostapp.sbh56.SPP_CONNECTED_ACTION");
        intentFilter.addAction("com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_STATE_CHANGE");
        Utils.registerLocalBroadcastReceiver(mContext,mSppConnectStateReceiver, intentFilter);
    }

    /**
     * Nulls the field after unregistering, so repeated calls from the success, failure and
     * teardown paths do nothing after the first one.
     */
    private void unregisterSPPConnectionStateReceiver() {
        if (mSppConnectStateReceiver != null) {
            Utils.unregisterLocalBroadcastReceiver(mContext, mSppConnectStateReceiver);
            mSppConnectStateReceiver = null;
        }
    }

    /**
     * While the screen is hidden, the step is dropped and mIsAutoConnectSuccess stays false, so
     * stopScan can still stop the scan.
     */
    private void connectSuccess() {
        if (!mIsHidden) {
            // Set this flag first, preventing stopScan() from stopping the scan
            mIsAutoConnectSuccess = true;
            mRouter.transitPairingSuccessScreen();
            mBluetoothManager.updateServiceNotification();
        }
    }
}
