/*
 * Package-private auto-pairing contract, implemented by AutoPairingPresenterImpl, covering scan
 * start and stop and the Bluetooth-enable result.
 */
package com.velnenor.android.hostapp.sbh56.presenter;

import com.velnenor.android.hostapp.sbh56.activity.BaseActivity;

interface AutoPairingPresenter {
    void tipForPairing();
    void stopScan();
    void checkBluetoothEnableAccept(int requestCode, int resultCode);
    void startDiscovery(BaseActivity activity);
}
