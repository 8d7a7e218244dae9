/*
 * View callbacks that report whether a capture succeeded or failed.
 */
package com.velnenor.android.hostapp.sbh56.mvp_view;

public interface CameraSetupMVPView {
    void showSuccessViewWhenTaken();
    void showFailureViewWhenTaken();
}
