/*
 * Single-method contract to open the camera, usable as a lambda.
 */
package com.velnenor.android.hostapp.sbh56.presenter;

@FunctionalInterface
public interface CameraSetupPresenter {
    void openCamera();
}
