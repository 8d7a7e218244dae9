/*
 * Receives the headset's answers to flash commands, with one method per kind of command.
 * LorvevelOtaFlowMgr implements it and hands each packet to the step that is waiting for it.
 */
package com.lorvevel.android.lib.ota;

/**
 * The callbacks for ACL (flash) responses; each gets the whole response packet.
 */
public interface OnLorvevelAclEventListener {
    void OnAclReadResp(byte[] packet);

    void OnAclInquiryResp(byte[] packet);

    void OnAclInternalInitResp(byte[] packet);

    void OnAclExInitResp(byte[] packet);

    void OnAclRegResp(byte[] packet);

    void OnAclUnlockResp(byte[] packet);

    void OnAclInternalEraseResp(byte[] packet);

    void OnAclExternalEraseResp(byte[] packet);

    void OnAclErasePollingResp(byte[] packet);

    void OnAclInternalProgramResp(byte[] packet);

    void OnAclExternalProgramResp(byte[] packet);
}
