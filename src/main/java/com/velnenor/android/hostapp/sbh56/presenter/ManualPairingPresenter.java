package com.velnenor.android.hostapp.sbh56.presenter;

/**
 * Drives the manual pairing screen: scanning, stopping it, and Bluetooth enable results.
 */
public interface ManualPairingPresenter {

    /**
     * Starts scanning device.
     */
    void scanDevice();

    /**
     * Stops Scanning
     */
    void stopScanDevice();

    /**
     * Checks whether the bluetooth has been enabled.
     * @param requestCode requestcode
     * @param resultCode resultcode
     */
    void checkBluetoothEnableAccept(int requestCode, int resultCode);

    void displayGuidelineView();
}
