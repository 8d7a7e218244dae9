package com.lorvevel.android.lib.spp.mmi;

/**
 * The class is the UART command header definition helper.
 */
public class UartCmdHeader {
    /**
     * Hex command (UINT8).
     */
    public static final byte H0 = 0x01;
    /**
     * HCI command code (UINT16), made of H1 and H2.
     */
    public static final byte H1 = 0x00;
    /**
     * The cast is needed because 0xFC is outside the signed byte range.
     */
    public static final byte H2 = (byte) 0xFC;
}
