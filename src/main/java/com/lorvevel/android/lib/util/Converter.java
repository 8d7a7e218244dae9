package com.lorvevel.android.lib.util;

/**
 * Byte order helpers for the SPP and ACL packets.
 */
public class Converter {

    /**
     * Joins a high and a low byte into an unsigned 16-bit value.
     */
    public static int BytesToU16(byte hi, byte lo) {
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }

    /**
     * Joins four bytes into an int; the device sends them most significant first, so callers pass
     * false.
     */
    public static int BytesToInt(byte[] b, boolean isLittleEndian) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int idx = isLittleEndian ? 3 - i : i;
            value = (value << 8) | (b[idx] & 0xFF);
        }
        return value;
    }

    /**
     * Least significant byte first: [0] is the low byte.
     */
    public static byte[] ShortToBytes(short s) {
        return new byte[] { (byte) s, (byte) (s >> 8) };
    }

    /**
     * Least significant byte first: [0] is bits 0-7, [3] bits 24-31.
     */
    public static byte[] intToByteArray(int value) {
        return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16),
                (byte) (value >> 24) };
    }

    public static String byte2HexStr(byte[] b) {
        return byte2HexStr(b, b.length);
    }

    /**
     * The first len bytes as upper-case hex pairs separated by spaces.
     */
    public static String byte2HexStr(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (i > 0)
                sb.append(' ');
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }
}
