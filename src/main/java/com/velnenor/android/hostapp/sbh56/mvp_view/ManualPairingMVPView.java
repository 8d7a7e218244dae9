/*
 * Adds pairing screen transitions and a no-Bluetooth message to the inherited loading calls.
 */
package com.velnenor.android.hostapp.sbh56.mvp_view;

public interface ManualPairingMVPView extends LoadingMVPView {
    void displayLandingViewScreen();
    void displayPairingSuccessScreen();
    void displayGuidelineView();
    void showNoBluetoothSupportMsg();
}
