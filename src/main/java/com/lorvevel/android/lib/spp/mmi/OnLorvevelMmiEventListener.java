/*
 * Declares the callbacks a link makes as headset packets arrive. A ...Resp method gets the status
 * byte of a command's response, and the matching ...Ind method gets the data of its indication.
 * The ...Report methods carry changes the headset sends unasked. Unasked packets also come through
 * some ...Ind methods: a camera key press arrives as OnLaunchCameraInd.
 */
package com.lorvevel.android.lib.spp.mmi;

/**
 * The callbacks for MMI responses (status byte), indications (data) and reports, as
 * MmiPacketDispatcher makes them.
 */
public interface OnLorvevelMmiEventListener {
    void OnGetBatteryChargeStatusResp(byte b);

    void OnGetBatteryChargeStatusInd(BatteryChargeStatus batteryChargeStatus);

    void OnGetBatteryChargeStatusFollowerResp(byte b);

    void OnLaunchCameraInd();

    void OnGetCBTMacAddressResp(byte b);

    void OnGetCBTMacAddressInd(byte[] macAddress);

    void OnGetBatteryResp(byte b);

    void OnGetCurrentLinkCountResp(byte b);

    void OnGetCurrentLinkCountInd(byte b);

    void OnReportCurrentLinkCountChanged(byte b);

    void OnGetCameraStatusResp(byte b);

    void OnGetCameraStatusInd(boolean b);

    void OnSetCameraFunctionResp(byte b);

    void OnSetCameraFunctionInd(boolean b);

    /**
     * Carries both the answer to GET_BATTERY and the headset's own battery reports, so it can fire
     * with no request pending; a request can give 64 and a later report 30.
     */
    void OnGetBatteryInd(byte battery);

    void OnGetTwsSlaveBatteryResp(byte b);

    void OnGetTwsSlaveBatteryInd(byte b);

    void OnGetVolumeResp(byte b);

    void OnGetVolumeInd(byte volume);

    void OnSetVolumeResp(byte b);

    void OnEnableVoicePromptResp(byte b);

    void OnDisableVoicePromptResp(byte b);

    void OnEnableVoiceCommandResp(byte b);

    void OnDisableVoiceCommandResp(byte b);

    void OnPlayFindToneResp(byte b);

    void OnCheckVoicePromptResp(byte b);

    void OnCheckVoicePromptInd(byte vpStatus, byte currentLanguageIndex, byte maxLanguageIndex, byte[] languageIndexs);

    void OnNextVoicePromptLangResp(byte b);

    void OnReportVoicePromptStatus(byte b);

    void OnReportVoicePromptLangChanged(byte b);

    void OnSetVoicePromptLangResp(byte b);

    void OnCheckEqResp(byte b);

    void OnCheckEqInd(byte a2dpCurrentEq, byte auxCurrentEq, byte a2dpMaxEq, byte auxMaxEq, byte defaultEq);

    void OnChangeEqModeResp(byte b);

    void OnSetA2dpEqResp(byte b);

    void OnReportA2dpEqChanged(byte b);

    void OnSetAuxEqResp(byte b);

    void OnReportAuxEqChanged(byte b);

    void OnGetFwVersionInd(String fwVersion);

    void OnGetDeviceNameInd(String deviceName);

    void OnGetChargeBatteryStatusFollowerInd(byte b);

    void OnGetVoiceCommandStatusInd(byte b);

    void OnGetCallerNameStatusInd(byte b);

    void OnSetCallerNameResp(byte b);

    void OnSetShutterKeyTypeResp(byte b);

    void OnReadDebugLogDataResp(byte b);

    void OnReadDebugLogDataInd(byte[] debugMsgs);

    void OnReadDeviceInfoResp(byte b);

    void OnReadDeviceInfoInd(DeviceInfo deviceInfo);

    void OnReadKeyCountersResp(byte b);

    void OnReadKeyCountersInd(KeyCounters keyCounter);
}
