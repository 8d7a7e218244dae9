package com.lorvevel.android.lib.spp.mmi;

/**
 * The result codes of a UART command response.
 */
public class Resp {
    /**
     * The UART command execution completed normally.
     */
    public static final byte Success = 0x00;
    /**
     * The UART command execution failed.
     */
    public static final byte Fail = (byte) 0xFF;
}
