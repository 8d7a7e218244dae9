package com.lorvevel.android.lib.spp.mmi;

/**
 * The MMI commands: 01 00 FC LEN OCF 48 params..., LEN = 2 + number of params. The headset answers
 * with a response (OGF 49) carrying the same OCF and, for a request, an indication (OGF 4B) with
 * the data. Commands that take a parameter chosen by the caller are given without it and go
 * through Common.combineComplexCmd; CALLER_NAME_ON/OFF and SET_CAMERA_FUNCTION carry theirs.
 */
public class LorvevelMMICmd {
    public static final byte[] GET_BATTERY = { 0x01, 0x00, (byte) 0xFC, 0x02, (byte) 0xF9, 0x48 };
    public static final byte[] GET_RIGHT_BATTERY = { 0x01, 0x00, (byte) 0xFC, 0x02, (byte) 0xB8, 0x48 };
    public static final byte[] FIND_MY_ACCESSORY = { 0x01, 0x00, (byte) 0xFC, 0x02, (byte) 0xB7, 0x48 };
    public static final byte[] GET_VOLUME = { 0x01, 0x00, (byte) 0xFC, 0x02, (byte) 0xFC, 0x48 };
    public static final byte[] SET_VOLUME = { 0x01, 0x00, (byte) 0xFC, 0x02, (byte) 0xAB, 0x48 };
    public static final byte[] VOICE_PROMPT_ENABLE = { 0x01, 0x00, (byte) 0xFC, 0x02, 0x21, 0x48 };
    public static final byte[] VOICE_PROMPT_DISABLE = { 0x01, 0x00, (byte) 0xFC, 0x02, 0x22, 0x48 };
    public static final byte[] VOICE_PROMPT_LANG_CHANGE_NEXT = { 0x01, 0x00, (byte) 0xFC, 0x02, 0x23, 0x48 };
    public static final byte[] GET_VOICE_PROMPT = { 0x01, 0x00, (byte) 0xFC, 0x02, (byte) 0xFB, 0x48 };
    public static final byte[] SET_VP_LANG = { 0x01, 0x00, (byte) 0xFC, 0x02, (byte) 0xF6, 0x48 };
    public static final byte[] VOICE_COMMAND_ENABLE = { 0x01, 0x00, (byte) 0xFC, 0x02, (byte) 0xD3, 0x48 };
    public static final byte[] VOICE_OMMAND_DISABLE = { 0x01, 0x00, (byte) 0xFC, 0x02, (byte) 0xD4, 0x48 };
    public static final byte[] GET_VOICE_COMMAND_STATUS = { 0x01, 0x00, (byte) 0xFC, 0x02, (byte) 0xD5, 0x48 };
    public static final byte[] GET_PEQ = { 0x01, 0x00, (byte) 0xFC, 0x02, (byte) 0xFA, 0x48 };
    public static final byte[] SET_PEQ_A2DP = { 0x01, 0x00, (byte) 0xFC, 0x02, (byte) 0xF7, 0x48 };
    public static final byte[] SET_PEQ_AUX = { 0x01, 0x00, (byte) 0xFC, 0x02, (byte) 0xF8, 0x48 };
    public static final byte[] KEY_PEQ_MODE_CHANGE = { 0x01, 0x00, (byte) 0xFC, 0x02, 0x62, 0x48 };
    public static final byte[] CALLER_NAME_ON = { 0x01, 0x00, (byte) 0xFC, 0x03, (byte) 0xFE, 0x48, 0x01 };
    public static final byte[] CALLER_NAME_OFF = { 0x01, 0x00, (byte) 0xFC, 0x03, (byte) 0xFE, 0x48, 0x00 };
    public static final byte[] GET_CALLER_NAME_STATUS = { 0x01, 0x00, (byte) 0xFC, 0x02, (byte) 0xD2, 0x48 };
    public static final byte[] GET_FW_VERSION = { 0x01, 0x00, (byte) 0xFC, 0x02, (byte) 0xF0, 0x48 };
    public static final byte[] GET_CHG_BAT_STATUS = { 0x01, 0x00, (byte) 0xFC, 0x02, (byte) 0xB9, 0x48 };
    public static final byte[] GET_CHG_BAT_STATUS_FOLLOWER = { 0x01, 0x00, (byte) 0xFC, 0x02, (byte) 0xBA, 0x48 };
    public static final byte[] GET_ASSERT_MSG = { 0x01, 0x00, (byte) 0xFC, 0x02, (byte) 0xC0, 0x48 };
    public static final byte[] GET_DEVICE_INFO = { 0x01, 0x00, (byte) 0xFC, 0x02, (byte) 0xC2, 0x48 };
    public static final byte[] GET_KEY_COUNTER = { 0x01, 0x00, (byte) 0xFC, 0x02, (byte) 0xC3, 0x48 };
    public static final byte[] GET_LOCAL_BD_ADDR = { 0x01, 0x00, (byte) 0xFC, 0x02, (byte) 0xC4, 0x48 };
    public static final byte[] GET_CURRENT_LINK_COUNT = { 0x01, 0x00, (byte) 0xFC, 0x02, (byte) 0xC5, 0x48 };
    public static final byte[] GET_CAMERA_STATUS = { 0x01, 0x00, (byte) 0xFC, 0x02, (byte) 0xC6, 0x48 };
    public static final byte[] SET_CAMERA_FUNCTION = { 0x01, 0x00, (byte) 0xFC, 0x03, (byte) 0xC7, 0x48, 0x00 };
    /** Suspends the headset's audio before a firmware update; the answer is broadcast as DSP_SUSPEND_PACKET. */
    public static final byte[] DSP_SUSPEND = { 0x01, 0x00, (byte) 0xFC, 0x02, 0x10, 0x48 };
    /** Resumes the headset's audio after a failed update; the answer is broadcast as DSP_RESUME_PACKET. */
    public static final byte[] DSP_RESUME = { 0x01, 0x00, (byte) 0xFC, 0x02, 0x11, 0x48 };
}
