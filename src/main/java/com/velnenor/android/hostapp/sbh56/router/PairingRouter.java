package com.velnenor.android.hostapp.sbh56.router;

/**
 *  Defines the interface for router which is dealing with the window transition in Pairing screen.
 */
public interface PairingRouter {

    void transitPairingSuccessScreen();

    /**
     * Manual pairing opens in its normal view or straight in its guideline view, and callers
     * choose which one to open.
     */
    void transitToManualPairing();

    void transitToManualPairingGuideline();

    void transitToLandingView();

    void closeScreen();

}
