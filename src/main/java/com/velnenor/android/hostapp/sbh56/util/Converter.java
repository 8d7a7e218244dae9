package com.velnenor.android.hostapp.sbh56.util;

public class Converter {

    /**
     * The byte as an unsigned value, 0 to 255.
     */
    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * The int's four bytes, most significant first.
     */
    public static byte[] toBytes(int value) {
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8),
                (byte) value };
    }
}
