package com.lorvevel.android.lib.spp.PacketParser;

import android.util.Log;

import com.lorvevel.android.lib.spp.mmi.OnLorvevelCallerNameEventListener;
import com.lorvevel.android.lib.util.Converter;

/**
 * Turns the headset's caller-name packets into OnLorvevelCallerNameEventListener calls.
 *
 * Caller-name commands, phone to headset (ACL form, group 07), LEN = 2 + number of params:
 *   02 00 0F LEN_LO LEN_HI OCF 07 params...
 *   OCF 01 START  params: the audio length, 4 bytes, most significant first
 *   OCF 02 DATA   params: the next audio bytes, at most MAX_DATA_SIZE of them
 *   OCF 03 END    no params
 *   OCF 04 STOP   no params
 * Each command waits for the headset's answer before the next one is sent.
 *
 * Caller-name events, headset to phone:
 *   02 00 0F 04 00 EVT 07 OCF STATUS
 *   EVT 01 the answer to the command OCF; STATUS 00 is success, anything else a failure
 *   EVT 02 an incoming call entered (OCF and STATUS 00)
 *   EVT 03 the incoming call exited (OCF and STATUS 00)
 *   EVT 04 the headset stopped the read-out (OCF and STATUS 00)
 *
 * The exit indication also arrives as an SPP unsolicited report:
 *   04 FF 03 CF 4A 00
 */
public class CallerNamePacketDispatcher {
    private static final String TAG = "CallerNamePacketDispatcher";

    public static final byte GROUP = 0x07;

    public static final byte OCF_START = 0x01;
    public static final byte OCF_DATA = 0x02;
    public static final byte OCF_END = 0x03;
    public static final byte OCF_STOP = 0x04;

    public static final int MAX_DATA_SIZE = 512;

    public static final byte EVT_RESP = 0x01;
    public static final byte EVT_ENTER_INCOMING_CALL = 0x02;
    public static final byte EVT_EXIT_INCOMING_CALL = 0x03;
    public static final byte EVT_STOP = 0x04;

    /**
     * The OCF of the SPP report that carries the exit indication.
     */
    public static final byte REPORT_EXIT_INCOMING_CALL = (byte) 0xCF;

    private static final int EVT_INDEX = 5;
    private static final int GROUP_INDEX = 6;
    private static final int OCF_INDEX = 7;
    private static final int STATUS_INDEX = 8;

    public static void parseSendCallerNameProgress(byte[] packet,
            OnLorvevelCallerNameEventListener listener) {
        if (listener == null || packet.length <= STATUS_INDEX || packet[GROUP_INDEX] != GROUP)
            return;

        Log.d(TAG, "caller name event: " + Converter.byte2HexStr(packet));
        byte ocf = packet[OCF_INDEX];
        switch (packet[EVT_INDEX]) {
            case EVT_RESP:
                if (packet[STATUS_INDEX] == 0x00)
                    listener.OnReportSuccessResp(ocf);
                else
                    listener.OnReportFailResp(ocf);
                break;
            case EVT_ENTER_INCOMING_CALL:
                listener.OnReportEnterIncomingCall();
                break;
            case EVT_EXIT_INCOMING_CALL:
                listener.OnReportExitIncomingCall();
                break;
            case EVT_STOP:
                listener.OnReportStopResp();
                break;
            default:
                Log.d(TAG, "unknown caller name event");
        }
    }

    /**
     * Every SPP event passes here; only the exit report reaches the listener.
     */
    public static void parseSendCallerNameInExit(byte[] packet,
            OnLorvevelCallerNameEventListener listener) {
        if (listener == null || packet.length < 5)
            return;

        if (packet[3] == REPORT_EXIT_INCOMING_CALL && packet[4] == 0x4A)
            listener.OnReportExitIncomingCall();
    }
}
