/*
 * Contract for the Bluetooth service: start and stop, SPP connection queries, scan and disconnect
 * as Rx Observables, and requests sent to the connected device with no return value.
 */
package com.velnenor.android.hostapp.sbh56.bluetooth;

import rx.Observable;

public interface BluetoothManager {

    void startBluetoothServiceWithoutAction();

    void stopBluetoothService();

    // General
    boolean isSPPConnected();

    boolean isSPPConnecting();

    void updateServiceNotification();

    Observable<Boolean> stopAutoScan();

    Observable<Device> getDeviceByBluetoothScan();

    Observable<Boolean> disconnect();

    // LorvevelLink
    void requestLinkCount();

    void requestBattery();

    void requestCallerNameSetting();

    void requestFWVersion();

    void requestStartTransferringFW();

    void requestCameraSetting();
}
