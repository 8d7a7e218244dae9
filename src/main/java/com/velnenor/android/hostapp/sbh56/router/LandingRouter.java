package com.velnenor.android.hostapp.sbh56.router;

/**
 *  Defines the interface for router which is dealing with the window transition in Landing screen.
 */
public interface LandingRouter {

    void openAboutScreen();

    void openSupportScreen();

    /**
     * The camera shutter opens as a dialog, unlike the other screen transitions.
     */
    void openCameraShutterDialog();

    void openCameraSettingScreen();

    void openReadOutScreen();

}
