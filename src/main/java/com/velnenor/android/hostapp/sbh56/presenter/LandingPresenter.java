/*
 * Actions a landing screen triggers for firmware updates, reconnecting and Bluetooth enabling.
 */
package com.velnenor.android.hostapp.sbh56.presenter;

public interface LandingPresenter {

    void onClickFWUpdateNow();

    void onClickUpdateFWLater();

    void onClickOKToFWCompleted();

    void reconnect();

    void checkBluetoothEnableAccept(int requestCode, int resultCode);

}
