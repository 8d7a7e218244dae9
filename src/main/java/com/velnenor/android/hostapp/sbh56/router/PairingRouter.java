package com.velnenor.android.hostapp.sbh56.router;

/**
 *  Defines the interface for router which is dealing with the window transition in Pairing screen.
 */
public interface PairingRouter {

    void transitPairingSuccessScreen();

    /**
     * There are two separate NFC transitions, and callers choose which one to open.
     */
    void transitToNFC2_4_1();

    void transitToNFC2_4_2();

    void transitToLandingView();

    void closeScreen();

}
