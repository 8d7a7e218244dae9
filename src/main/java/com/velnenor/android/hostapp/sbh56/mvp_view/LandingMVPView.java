/*
 * View contract a presenter drives for battery, connection and firmware update state, reconnect
 * messages and dialogs. Several methods take a boolean that both shows and hides the same section,
 * while updateBatteryInfo and updateConnectionInfo pair display text with a level or an image
 * resource id.
 */
package com.velnenor.android.hostapp.sbh56.mvp_view;

public interface LandingMVPView {
    void showLowBatteryDialog();
    void updateBatteryInfo(String batteryInfo, int batteryLevel);
    void showBatteryInfo();
    void hideBatteryInfo();
    void showReconnectingMessage();
    void showReconnectSuccessMessage();
    void showReconnectFailMessage();
    void showInCompleteLayout(boolean isShow);
    void showUpdatingViewWhileTransferringData(int progress);
    void showUpdatingViewWhileApplyingOtaInDeviceSide();
    void updateDeviceInfoWhenSecondDevicePairingSuccess();
    void showUpdateFWReadMore(boolean isShow);
    void showUpdateFWUpdating(boolean isShow);
    void showUpdateFWFailure(boolean isShow);
    void showUpdateFWComplete(boolean isShow);
    void enableAllItem(boolean isFinishChargeState);
    void displayButtonToMakeAppCrashForTestingIfNeed();
    void updateConnectionInfo(String connectionInfo, int connectionImageId);
    void updateBatteryInfoImg(int imgresource);
}
