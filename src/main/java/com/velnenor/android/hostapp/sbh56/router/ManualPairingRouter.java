package com.velnenor.android.hostapp.sbh56.router;

/**
 *  Defines the interface for router which is dealing with the window transition in
 *  Manual Pairing screen.
 */
@FunctionalInterface
public interface ManualPairingRouter {

    /**
     * Closes the Manual Pairing screen.
     */
    void closeScreen();

}
