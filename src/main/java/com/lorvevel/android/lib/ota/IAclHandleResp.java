package com.lorvevel.android.lib.ota;

/**
 * An ACL command object that takes the headset's answer to the command it sent.
 */
public interface IAclHandleResp {
    void handleResp(byte[] packet);
}
