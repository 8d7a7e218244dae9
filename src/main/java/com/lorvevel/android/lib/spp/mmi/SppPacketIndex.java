/*
 * Holds zero-based byte offsets into an MMI AirApp SPP packet: the OCF at 3, the OGF at 4, and
 * payload fields from 5 onward.
 */
package com.lorvevel.android.lib.spp.mmi;

/**
 * The class is the MMI AirApp SPP packet index helper.
 */
public class SppPacketIndex {
    /**
     * Many constants share one offset, so the name picked only says how that byte is read for a
     * given packet; byte 5 alone is read as a status, volume, response code or length.
     */
    public static final int OCF = 3;
    public static final int OGF = 4;
    public static final int VP_STATUS = 5;
    public static final int VP_LANG = 5;
    public static final int VOL = 5;
    public static final int DEVICE_NAME_LEN = 5;
    public static final int RESP = 5;
    public static final int BAT_STATUS = 5;
    public static final int VIB_COUNTER = 5;
    public static final int FW_MAJOR = 5;
    public static final int CALLER_NAME_STATUS = 5;
    public static final int VOICE_CMD_STATUS = 5;
    public static final int PEQ_A2DP = 5;
    public static final int DEVICE_NAME_START = 6;
    public static final int PEQ_AUX = 6;
    public static final int FW_MINOR = 6;
    public static final int PEQ_A2DP_Num = 7;
    /**
     * FW_BUILDNUM_H and FW_BUILDNUM_L, like FW_REVNUM_H and FW_REVNUM_L, sit at adjacent offsets
     * with the H byte first.
     */
    public static final int FW_BUILDNUM_H = 7;
    public static final int PEQ_AUX_Num = 8;
    public static final int FW_BUILDNUM_L = 8;
    public static final int FW_REVNUM_H = 9;
    public static final int IS_USE_DEFAULT_PEQ = 9;
    public static final int FW_REVNUM_L = 10;
}
