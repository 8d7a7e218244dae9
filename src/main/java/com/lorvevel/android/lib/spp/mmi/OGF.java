package com.lorvevel.android.lib.spp.mmi;

/**
 * The class is the MMI OGF definition helper.
 */
public class OGF {
    /**
     * OGF: Indicates the request commands that send an indication unsolicited.
     */
    public static final byte LORVEVEL_1520_IND_UNSOLICITED = 0x4A;
    /**
     * OGF: Indicates the response of request commands.
     */
    public static final byte LORVEVEL_1520_AIRAPP_RESP = 0x49;
    /**
     * OGF: Indicates the request commands from MMI.
     */
    public static final byte LORVEVEL_1520_CMD_OGF = 0x48;
    /**
     * OGF: Indicates the request commands that send an indication solicited.
     */
    public static final byte LORVEVEL_1520_IND_SOLICITED = 0x4B;

    /**
     * Check it the OGF type is LORVEVEL_1520_IND_UNSOLICITED.
     *
     * @param ogf The field OGF of a MMI packet
     * @return The result indicating whether the OGF is LORVEVEL_1520_IND_UNSOLICITED
     */
    public static boolean isIndUnsolictited(byte ogf) {
        // All named OGFs (0x48 to 0x4B) are below 0x80, so comparing the signed byte directly
        // needs no masking.
        return (LORVEVEL_1520_IND_UNSOLICITED == ogf);
    }

    /**
     * Check it the OGF type is LORVEVEL_1520_IND_SOLICITED.
     *
     * @param ogf The field OGF of a MMI packet
     * @return The result indicating whether the OGF is LORVEVEL_1520_IND_SOLICITED
     */
    public static boolean isIndSolictited(byte ogf) {
        return (LORVEVEL_1520_IND_SOLICITED == ogf);
    }

    /**
     * Check it the OGF type is LORVEVEL_1520_AIRAPP_RESP or 0x4F.
     *
     * @param ogf The field OGF of a MMI packet
     * @return The result indicating whether the OGF is response
     */
    public static boolean isResp(byte ogf) {
        // 0x4F also counts as a response even though no constant names it.
        return (LORVEVEL_1520_AIRAPP_RESP == ogf) || (0x4F == ogf);
    }
}
