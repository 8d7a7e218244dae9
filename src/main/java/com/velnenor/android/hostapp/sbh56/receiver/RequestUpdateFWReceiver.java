/*
 * Handles a firmware-update request broadcast. It checks the stored device battery level, then
 * either warns about low battery or asks BluetoothManagerImpl to start transferring firmware. When
 * an SPP link is already up, the transfer is requested at once. Otherwise a Bluetooth scan runs
 * first, and the request follows each device the scan emits. Low-battery warnings are posted
 * through mHandler, which builds a toast. Scan failures go to handleError, which only logs them.
 */
package com.velnenor.android.hostapp.sbh56.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.widget.Toast;

import com.velnenor.android.hostapp.sbh56.R;
import com.velnenor.android.hostapp.sbh56.SBH56Application;
import com.velnenor.android.hostapp.sbh56.bluetooth.BluetoothManagerImpl;
import com.velnenor.android.hostapp.sbh56.bluetooth.Device;
import com.velnenor.android.hostapp.sbh56.bluetooth.exception.BluetoothScanException;
import com.velnenor.android.hostapp.sbh56.util.BatteryUtil;
import com.velnenor.android.hostapp.sbh56.util.BluetoothUtils;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.StringUtil;
import com.velnenor.android.hostapp.sbh56.util.Utils;

import rx.functions.Action1;

public class RequestUpdateFWReceiver extends BroadcastReceiver{

    private static final String TAG = "[RequestUpdateFWReceiver] ";
    /**
     * This is the only message code mHandler acts on; any other code falls through with no effect.
     */
    private static final int SHOW_LOW_BATTERY_MSG = 1;
    /**
     * Created without a Looper argument, so the Handler binds to the looper of the thread that
     * constructs the receiver, and the toast is shown from handleMessage on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == SHOW_LOW_BATTERY_MSG) {
                // The context comes from SBH56Application because handleMessage has no access to
                // the context passed to onReceive.
                Context context = SBH56Application.getInstance().getApplicationContext();
                // The lowest level that getBatteryStateBy does not treat as LOW_0_TO_15.
                String message = String.format(
                        context.getString(R.string.host_rosemary_strings_firmware_low_battery_dialog_descrip_txt),
                        String.valueOf(BluetoothUtils.FW_UPDATE_MINIMUM_BATTER_REQUEST));
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Only the exact UPDATE_FW_ACTION string goes on; a null intent or any other action
        // returns before any battery or Bluetooth work.
        if (intent == null) {
            return;
        } else if (StringUtil.isNotEqual(intent.getAction(), "com.velnenor.android.hostapp.sbh56.UPDATE_FW_ACTION")) {
            return;
        }
        LogUtil.info(TAG + "onReceive>>");
        final BluetoothManagerImpl bluetoothManager = BluetoothManagerImpl.get(context);
        int battery = BatteryUtil.getDeviceBattery(context);
        // Only LOW_0_TO_15 triggers the warning, so 15 warns while 16 goes on to the connection
        // checks. A -1 from getDeviceBattery maps to NO_BATTERY, not LOW_0_TO_15, so it also skips
        // the warning.
        BatteryUtil.BatteryState batteryState = BatteryUtil.BatteryState.getBatteryStateBy(battery);
        if (batteryState == BatteryUtil.BatteryState.LOW_0_TO_15) {
            LogUtil.debug(TAG + "RequestUpdateFWReceiver>> Low battery");
            // This branch only shows the toast and refreshes the notification; no transfer is
            // requested.
            mHandler.sendEmptyMessage(SHOW_LOW_BATTERY_MSG);
            bluetoothManager.updateServiceNotification();
        } else if (bluetoothManager.isSPPConnected()) {
            LogUtil.info(TAG + "onReceive>> Current connected thread is still alive. Keep it!");
            bluetoothManager.requestStartTransferringFW();
            bluetoothManager.updateServiceNotification();
            // Only the already-connected branch sends this local broadcast; the scan path below
            // does not.
            Utils.sendLocalBroadcast(context,
                    new Intent("com.velnenor.android.hostapp.sbh56.REQUEST_START_TRANSFER_FW_FROM_NOTI"));
        } else {
            LogUtil.info(TAG + "onReceive>> Current connected thread is not alive. Start scan new...");
            // The emitted Device itself is not used; each emission requests the transfer and
            // refreshes the notification.
            bluetoothManager.getDeviceByBluetoothScan()
                    .subscribe(new Action1<Device>() {
                        @Override
                        public void call(Device device) {
                            bluetoothManager.requestStartTransferringFW();
                            bluetoothManager.updateServiceNotification();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // The error is cast to BluetoothScanException before it is passed on,
                            // because handleError reads its reason code.
                            RequestUpdateFWReceiver.this.handleError((BluetoothScanException) throwable);
                        }
                    });
        }
    }

    /**
     * Handle exception
     * @param bleScanException {@link BluetoothScanException}
     */
    private void handleError(BluetoothScanException bleScanException) {
        // Each named reason gets its own log line, and any other code takes the default.
        // Errors are only logged, and the notification is not updated.
        switch (bleScanException.getReason()) {
            case BluetoothScanException.BLUETOOTH_CANNOT_START:
                LogUtil.error("handleBleScanException: BLUETOOTH_CANNOT_START");
                break;
            case BluetoothScanException.BLUETOOTH_DISABLED:
                LogUtil.error("handleBleScanException: Enable bluetooth and try again");
                break;
            case BluetoothScanException.BLUETOOTH_NOT_AVAILABLE:
                LogUtil.error("handleBleScanException: Bluetooth is not available");
                break;
            case BluetoothScanException.CONNECT_TIMEOUT:
                LogUtil.error("handleBleScanException: Scan timeout...It seems there is no device around here.");
                break;
            case BluetoothScanException.KANT_CONNECT:
                LogUtil.error("handleBleScanException: KANT_CONNECT");
                break;
            default:
                LogUtil.error("handleBleScanException: Unable to startBluetoothServiceIfNeed scanning");
                break;
        }
    }
}
