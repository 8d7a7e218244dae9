/*
 * Runs a firmware-over-the-air update as a started service. An ACTION_START_TRANSFER_DATA intent
 * binds to BluetoothService, or reuses an earlier binding, to get its SPP link. startTransfer then
 * clears old files and runs WriteFOTAFile, which reports back through
 * mReadAndWriteFileForFOTAHandler. On a pass, a LorvevelOtaFlowMgr sends the files over the link;
 * its listener adds up progress, stores and broadcasts it, and re-arms a 60 s no-progress watchdog
 * on mHandler. When the device side starts applying, a 60 s restart timeout is armed, which
 * BluetoothStateChangedReceiver cancels once the device reconnects with the update complete.
 * Timeouts, a failed result or a disconnect mid-transfer set UPDATE_FAILURE_STATE, notify and stop
 * the service, and onDestroy undoes the receiver, timeouts, stored progress and binding.
 */
package com.velnenor.android.hostapp.sbh56.bluetooth.fota_func;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lorvevel.android.lib.ota.LorvevelOtaFlowMgr;
import com.lorvevel.android.lib.ota.OnLorvevelOtaEventListener;
import com.lorvevel.android.lib.spp.LorvevelLink;
import com.lorvevel.android.lib.util.ota.LorvevelOtaLog;
import com.velnenor.android.hostapp.sbh56.bluetooth.BluetoothService;
import com.velnenor.android.hostapp.sbh56.util.BluetoothUtils;
import com.velnenor.android.hostapp.sbh56.util.Constants;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;
import com.velnenor.android.hostapp.sbh56.util.StringUtil;
import com.velnenor.android.hostapp.sbh56.util.Utils;

import java.io.File;

/**
 * Service to update fw/bootcode/ota.
 *
 */
public class FotaUpdateService extends Service {
    private static final String TAG = "[FotaUpdateService] ";
    /**
     * The constant KEY_FOTA_TRANSFERRING_PROGRESS.
     */
    public static final String KEY_FOTA_TRANSFERRING_PROGRESS = "com.velnenor.android.hostapp.KEY_FOTA_TRANSFERRING_PROGRESS";

    /**
     * Delay in milliseconds (60 s) between starting the device-side apply and declaring failure,
     * unless the state receiver sees a completed reconnect first.
     */
    private static final int FOTA_RESTART_DEVICE_TIMEOUT = 60000;
    /**
     * Upper bound for the summed progress, so the reported value never exceeds 100 even if the
     * per-callback amounts overshoot.
     */
    private static final int MAX_VALUE_PROGRESS = 100;

    /**
     * Non-null only while registered; startTransfer registers it and onDestroy unregisters it.
     */
    private BluetoothStateChangedReceiver mBluetoothStateChangedReceiver;
    /**
     * Set from the binder in onServiceConnected; once non-null, later start requests skip binding
     * and call startTransfer directly.
     */
    private BluetoothService mBluetoothService;
    /**
     * SPP link taken from BluetoothService and handed to startOTA, but only if it is still
     * connected when the file write reports a pass.
     */
    private LorvevelLink mSppConnection;
    /**
     * Running total of the progress callbacks, reset to 0 by startTransfer and onDestroy and
     * mirrored in preferences under KEY_FOTA_TRANSFERRING_PROGRESS.
     */
    private int mTransferringProgress = 0;

    /**
     * The interface Action.
     */
    public interface Action {
        /**
         * The constant ACTION_START_TRANSFER_DATA.
         */
        String ACTION_START_TRANSFER_DATA = "com.velnenor.android.hostapp.ACTION_START_TRANSFER_DATA";
        /**
         * The constant ACTION_STOP_UPDATE_FOTA.
         */
        String ACTION_STOP_UPDATE_FOTA = "com.velnenor.android.hostapp.ACTION_STOP_UPDATE_FOTA";
    }

    /**
     * The interface Receiver.
     */
    public interface Receiver {
        /**
         * The constant TRANSFERRING_PROGRESS.
         */
        String TRANSFERRING_PROGRESS = "com.velnenor.android.hostapp.TRANSFERRING_PROGRESS";
    }

    /**
     * What codes the two mHandler timeouts use: the post-apply restart timeout and the no-progress
     * watchdog.
     */
    private interface HandlerMessage {
        int FOTA_RESTART_DEVICE_TIMEOUT_MESSAGE = 1;
        int FOTA_UPDATE_PROGRESS_TIMEOUT_MESSAGE = 2;
    }

    /**
     * Listens for the state-change action. notifyStateChanged sends that same action string, so
     * this receiver also runs after the service's own state updates.
     */
    private class BluetoothStateChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String rcvAction = intent.getAction();
            LogUtil.debug(TAG + "BluetoothStateChangedReceiver_onReceive>> action: " + rcvAction);
            //Start Doing listen state change when updating
            if (!StringUtil.isNotEqual(rcvAction, "com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_STATE_CHANGE")) {
                LogUtil.debug(TAG + "BluetoothStateChangedReceiver_onReceive>> device state connected: " + BluetoothUtils.isConnected(context));
                LogUtil.debug(TAG + "BluetoothStateChangedReceiver_onReceive>> fw state: " + FotaUtils.getFWUpdateState(context));
                //Device connected after the update => remove the restart timeout message
                if (BluetoothUtils.isConnected(context) && (FotaUtils.isUpdateComplete(context))) {
                    LogUtil.info(TAG + ">> Flow 2) or 3.1). Remove the timeout handler message here!");
                    mHandler.removeMessages(HandlerMessage.FOTA_RESTART_DEVICE_TIMEOUT_MESSAGE);
                }
                // A disconnect while FotaUtils still reports transferring ends the update: the
                // state is set to failure before stopping, so onDestroy and listeners see the
                // final state.
                if (BluetoothUtils.isDisconnected(context) && (FotaUtils.isTransferring(context))) {
                    LogUtil.info(TAG + ">> Flow 1) or 3.2). Transferring but disconnect => Change to Failure state.");
                    FotaUtils.updateFWUpdateState(context, FotaUtils.FWUpdateState.UPDATE_FAILURE_STATE);
                    stopSelf();
                    notifyStateChanged();
                }

            } else {
                LogUtil.info(TAG + "BluetoothStateChangedReceiver_onReceive>> not state change action => don't care!");
            }
        }


    }

    /**
     * Same test as the receiver's disconnect branch; onDestroy uses it to record failure when the
     * service ends while the link is down mid-transfer.
     */
    private boolean isDisconnectWhileTransferring(Context context) {
        return BluetoothUtils.isDisconnected(context) && (FotaUtils.isTransferring(context));
    }

    /**
     * Sends BluetoothService a start intent with the update-notification action, so the
     * notification refreshes without needing the binding.
     */
    private void updateNotification() {
        LogUtil.info(TAG + "updateServiceNotification>> call service to update notification");
        Intent updateNotiIntent = new Intent(getApplicationContext(), BluetoothService.class);
        updateNotiIntent.setAction("com.velnenor.android.hostapp.sbh56.bluetooth.ACTION_UPDATE_NOTIFICATION");
        startService(updateNotiIntent);
    }

    /**
     * Called from OnOtaStartApplyUI and needs mSppOtaMgr to exist. The state and timeout are set
     * before applyOTA, so the 60 s restart deadline runs no matter how the device responds. The
     * timeout is cleared by the receiver on a completed reconnect, or fires handleFailure.
     */
    public void startApplyOtaInDeviceSide() {
        FotaUtils.updateFWUpdateState(getApplicationContext(), FotaUtils.FWUpdateState.UPDATE_TRANSFERRED_DATA);
        mHandler.sendEmptyMessageDelayed(HandlerMessage.FOTA_RESTART_DEVICE_TIMEOUT_MESSAGE, FOTA_RESTART_DEVICE_TIMEOUT);
        mSppOtaMgr.applyOTA();
        notifyStateChanged();
    }

    /**
     * Created with no explicit Looper, so it uses the looper of the thread building the service;
     * both timeouts run on that thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HandlerMessage.FOTA_RESTART_DEVICE_TIMEOUT_MESSAGE:
                    // Clears any other queued copies of this timeout, so one expiry leads to a
                    // single failure handling.
                    removeMessages(HandlerMessage.FOTA_RESTART_DEVICE_TIMEOUT_MESSAGE);
                    handleFailure();
                    updateNotification();
                    break;
                case HandlerMessage.FOTA_UPDATE_PROGRESS_TIMEOUT_MESSAGE:
                    // No progress callback came for 60 s after the last one, so the transfer is
                    // treated as stalled.
                    handleProgressFreeze();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Local broadcast of the state-change action so listeners re-read the FOTA state, followed by
     * a notification refresh through BluetoothService.
     */
    private void notifyStateChanged() {
        Utils.sendLocalBroadcast(FotaUpdateService.this, new Intent("com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_STATE_CHANGE"));
        updateNotification();
    }


    /**
     * Created per successful file write in handleDownloadFOTAFilePass; stays null until then.
     */
    private LorvevelOtaFlowMgr mSppOtaMgr = null;

    /**
     * The interface Download fota file handler message.
     */
    public interface DownloadFOTAFileHandlerMessage {
        /**
         * The constant HTTP_DL_PASS_MESSAGE.
         */
        int HTTP_DL_PASS_MESSAGE = 2;
        /**
         * The constant HTTP_DL_FAIL_MESSAGE.
         */
        int HTTP_DL_FAIL_MESSAGE = 3;
        /**
         * The constant HTTP_UPDATE_PROGRESS_MESSAGE.
         */
        int HTTP_UPDATE_PROGRESS_MESSAGE = 4;
    }

    /**
     * Receives the result of WriteFOTAFile. A pass starts the OTA and a fail marks failure;
     * HTTP_UPDATE_PROGRESS_MESSAGE and any other code is ignored.
     */
    private Handler mReadAndWriteFileForFOTAHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DownloadFOTAFileHandlerMessage.HTTP_DL_PASS_MESSAGE:
                    handleDownloadFOTAFilePass();
                break;
                case DownloadFOTAFileHandlerMessage.HTTP_DL_FAIL_MESSAGE:
                    LogUtil.debug(TAG + "mReadAndWriteFileForFOTAHandler>> OTA_DL_FAIL");
                    LorvevelOtaLog.LogToFile("-----DL FW FAIL-----\n");
                    handleDownloadFOTAFileFail();
                default: break;
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Assumes the binder is BluetoothService's LocalBinder, meaning the service runs in
            // this process.
            mBluetoothService = ((BluetoothService.LocalBinder) binder).getBluetoothService();
            if (mBluetoothService == null) {
                LogUtil.info(TAG + "onServiceConnected>> mBluetoothService =null, Wait to start FOTA in the next time.");
                //Reset flags to let FOTA be re-started in the next time user access.
                FotaUtils.resetFWState(getApplicationContext());
                stopSelf();
            } else {
                mSppConnection = mBluetoothService.getSppConnection();
                if (mSppConnection == null) {
                    FotaUtils.resetFWState(getApplicationContext());
                    LogUtil.info(TAG + "onServiceConnected>> mSppConnection =null, Wait to start FOTA in the next time.");
                    stopSelf();
                } else {
                    startTransfer();
                }
            }
        }


        // Only logs; mBluetoothService and mSppConnection keep their values.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.error(TAG + "onServiceDisconnected>> ");
        }
    };

    /**
     * Not bindable: the service is driven only by start intents.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.error(TAG + "onCreate>>" + this.toString());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an empty action skips all handling and only returns the base result.
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            LogUtil.debug(TAG + "onStartCommand>> action: " + intent.getAction());
            if (TextUtils.equals(intent.getAction(), Action.ACTION_START_TRANSFER_DATA)) {
                // First start binds with BIND_AUTO_CREATE, and the transfer begins later in
                // onServiceConnected, not in this call.
                if (mBluetoothService == null) {
                    Intent serviceIntent = new Intent(getApplicationContext(), BluetoothService.class);
                    bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    startTransfer();
                }

                return super.onStartCommand(intent, flags, startId);
            }
            // Stopping leads to onDestroy, which does all the cleanup; the service does not cancel
            // the OTA here itself.
            if (TextUtils.equals(intent.getAction(), Action.ACTION_STOP_UPDATE_FOTA)) {
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.error(TAG + "onDestroy>>" + this.toString());
        try {
            // Checked before the cleanup below so a disconnect during transfer is still recorded
            // as failure.
            if (isDisconnectWhileTransferring(getApplicationContext())) {
                FotaUtils.updateFWUpdateState(getApplicationContext(), FotaUtils.FWUpdateState.UPDATE_FAILURE_STATE);
            }

            // Clears progress and both timeouts so no stale value stays stored and no delayed
            // message fires after the service is gone.
            mTransferringProgress = 0;
            PreferenceUtils.remove(getApplicationContext(), KEY_FOTA_TRANSFERRING_PROGRESS);
            mHandler.removeMessages(HandlerMessage.FOTA_RESTART_DEVICE_TIMEOUT_MESSAGE);
            mHandler.removeMessages(HandlerMessage.FOTA_UPDATE_PROGRESS_TIMEOUT_MESSAGE);
            unregisterBluetoothStateReceiver();
            // Unbinding comes last inside the try. If it throws, for example when no bind ever
            // happened, the earlier cleanup has already run and the catch only logs.
            if (mServiceConnection != null) {
                unbindService(mServiceConnection);
                mServiceConnection = null;
            }
        } catch (Exception e) {
            LogUtil.error(TAG, e);
        }
    }

    /**
     * Fetched lazily on the first progress callback and reused afterward.
     */
    private AudioManager mAudioManager = null;
    /**
     * Listener given to LorvevelOtaFlowMgr: it reports progress, the final result and the moment
     * the device starts applying.
     */
    private final OnLorvevelOtaEventListener mOtaTransferringDataEventListener = new OnLorvevelOtaEventListener() {
        @Override
        public void OnUpdateProgressbar(int pg) {
            // The watchdog is removed here and re-posted at the end, so each callback restarts the
            // 60 s no-progress window.
            mHandler.removeMessages(HandlerMessage.FOTA_UPDATE_PROGRESS_TIMEOUT_MESSAGE);
            LogUtil.debug(TAG + "pg: " + pg + ". " + FotaUpdateService.this.toString());
            // pg is treated as an increment. For example, callbacks of 40 and then 70 give 110,
            // which is clamped to 100.
            mTransferringProgress += pg;
            if (mTransferringProgress > MAX_VALUE_PROGRESS) {
                mTransferringProgress = MAX_VALUE_PROGRESS;
            }
            if (mAudioManager == null) {
                mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            }
            // The click sound plays only when no music is active, so it does not disturb playback.
            if(!mAudioManager.isMusicActive()) {
                mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
            }

            final Intent intent = new Intent();
            intent.setAction(Receiver.TRANSFERRING_PROGRESS);
            // The broadcast intent carries no extras, so receivers must read the progress from
            // preferences; it is written before the broadcast for that reason.
            PreferenceUtils.writeInt(getApplicationContext(), KEY_FOTA_TRANSFERRING_PROGRESS, mTransferringProgress);

            Utils.sendLocalBroadcast(FotaUpdateService.this, intent);
            mHandler.sendEmptyMessageDelayed(HandlerMessage.FOTA_UPDATE_PROGRESS_TIMEOUT_MESSAGE, 60000L);
        }

        @Override
        public void OnOtaResult(boolean isPass, String errCode) {
            LogUtil.debug(TAG + "OnOtaResult>> Complete FW at SBH56. isPass: " + isPass);
            if (!isPass) {
                handleFailure();
            }
        }

        @Override
        public void OnOtaStartApplyUI() {
            LogUtil.debug(TAG + "OnOtaStartApplyUI>>");
            mHandler.removeMessages(HandlerMessage.FOTA_UPDATE_PROGRESS_TIMEOUT_MESSAGE);
            startApplyOtaInDeviceSide();
        }
    };

    /**
     * Called from onStartCommand or onServiceConnected. It resets progress and timeouts, so a
     * repeated start begins from 0 with no timeout left over from a previous run.
     */
    public void startTransfer() {
        mTransferringProgress = 0;
        PreferenceUtils.remove(getApplicationContext(), KEY_FOTA_TRANSFERRING_PROGRESS);
        mHandler.removeMessages(HandlerMessage.FOTA_RESTART_DEVICE_TIMEOUT_MESSAGE);
        mHandler.removeMessages(HandlerMessage.FOTA_UPDATE_PROGRESS_TIMEOUT_MESSAGE);

        LogUtil.info(TAG + "startTransfer>>");
        //Check if current bootcode.bin file exist or not?
        File bootCodeFile = new File(getFilesDir() + "/" + Constants.UPDATE_BOOT_CODE_FILE_PATH);
        if (bootCodeFile.exists()) {
            LogUtil.debug(TAG + "startTransfer>> Delete current bootcode.bin file");
            bootCodeFile.delete();
        }

        //Check if current update.bin file exist or not?
        File updateFile = new File(getFilesDir() + "/" + Constants.UPDATE_FW_NAME_FILE_PATH);
        if (updateFile.exists()) {
            LogUtil.debug(TAG + "startTransfer>> Delete current update.bin file");
            updateFile.delete();
        }

        //Check if current LorvevelOta.log file exist or not?
        File otaLogFile = new File(getFilesDir() + "/LorvevelOta.log");
        if (otaLogFile.exists()) {
            LogUtil.debug(TAG + "startTransfer>> Delete current lorvevel log file");
            otaLogFile.delete();
        }

        // The writer reports pass or fail through mReadAndWriteFileForFOTAHandler, which continues
        // in handleDownloadFOTAFilePass or handleDownloadFOTAFileFail.
        WriteFOTAFile myReadAndWriteFileForFOTA = new WriteFOTAFile(getApplicationContext(), mReadAndWriteFileForFOTAHandler);
        myReadAndWriteFileForFOTA.writeFileFromAssetToSdCard();
        // Registered here so a disconnect during the transfer is caught by the receiver.
        registerBluetoothStateReceiver();
    }

    private void registerBluetoothStateReceiver() {
        // Unregistering first keeps a repeated startTransfer from leaving two receivers
        // registered.
        unregisterBluetoothStateReceiver();
        mBluetoothStateChangedReceiver = new FotaUpdateService.BluetoothStateChangedReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_STATE_CHANGE");
        Utils.registerLocalBroadcastReceiver(FotaUpdateService.this, mBluetoothStateChangedReceiver, intentFilter);
    }

    private void unregisterBluetoothStateReceiver() {
        if (mBluetoothStateChangedReceiver != null) {
            Utils.unregisterLocalBroadcastReceiver(FotaUpdateService.this, mBluetoothStateChangedReceiver);
            mBluetoothStateChangedReceiver = null;
        }
    }

    private void handleDownloadFOTAFilePass() {
        LogUtil.debug(TAG + ">> OTA_DL_PASS");
        LorvevelOtaLog.LogToFile("-----DL FW PASS-----\n");
        LorvevelOtaLog.LogToFile("-----OTA INQUIRY START-----\n");
        // The OTA runs only over a link that is still up; otherwise the state is reset so the user
        // can retry, and the service stops.
        if (mSppConnection != null && mSppConnection.isConnected()) {
            mSppOtaMgr = new LorvevelOtaFlowMgr(this, mOtaTransferringDataEventListener);
            mSppOtaMgr.setBootcodeFileName("bootcode.bootcode");
            mSppOtaMgr.setBinFileName("update.bin");
            mSppOtaMgr.startOTA(mSppConnection);
        } else {
            LogUtil.info(TAG + "handleDownloadFOTAFilePass>> Disconnect by user => wait for the next time. Stop service now!");
            FotaUtils.resetFWState(getApplicationContext()); //Set FW as reset state => User can re-access to use FOTA when they want to do OTA.
            stopSelf();
        }
    }

    private void handleDownloadFOTAFileFail() {
        // Writes the failure state straight to preferences and informs listeners with the
        // OTA_TRANSFER_DATA_FAIL broadcast; it does not stop the service.
        PreferenceUtils.writeInt(getApplicationContext(), "KEY_FW_UPDATE_STATE", FotaUtils.FWUpdateState.UPDATE_FAILURE_STATE);
        updateNotification();
        Intent intent = new Intent("OTA_TRANSFER_DATA_FAIL");
        Utils.sendLocalBroadcast(FotaUpdateService.this, intent);
    }

    /**
     * The state is set before notifying so listeners read the failure. stopSelf comes last, and
     * its onDestroy then clears timeouts, the receiver and the binding.
     */
    private void handleFailure() {
        FotaUtils.updateFWUpdateState(getApplicationContext(), FotaUtils.FWUpdateState.UPDATE_FAILURE_STATE);
        notifyStateChanged();
        stopSelf();
    }

    private void handleProgressFreeze() {
        //Progress stopped: cancel the progress timeout and treat it as a failure
        mHandler.removeMessages(HandlerMessage.FOTA_UPDATE_PROGRESS_TIMEOUT_MESSAGE);
        handleFailure();
        updateNotification();
    }
}
