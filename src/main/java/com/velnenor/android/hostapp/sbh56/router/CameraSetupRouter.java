package com.velnenor.android.hostapp.sbh56.router;

/**
 *  Defines the interface for router which is dealing with the window transition in Camera Setup screen.
 */
public interface CameraSetupRouter {

    void transitToLandingView();

    void openCamera(String gattAddress);

    void openNextScreen();

    /**
     * Success and failure each have their own screen transition.
     */
    void showSuccessScreen();

    void showFailureScreen();

}
