/*
 * Single callback, used by AutoPairingPresenterImpl, that reports Bluetooth is unsupported.
 */
package com.velnenor.android.hostapp.sbh56.mvp_view;

public interface PairingMVPView {
    void showNoBluetoothSupportMsg();
}
