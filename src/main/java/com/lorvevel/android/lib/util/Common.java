package com.lorvevel.android.lib.util;

public class Common {

    /**
     * Byte 3 of an MMI command is its length: the OCF and OGF bytes and the parameters.
     */
    private static final int LEN_INDEX = 3;

    /**
     * Returns a new command: cmd with params appended and its length byte set to 2 + params.
     */
    public static byte[] combineComplexCmd(byte[] cmd, byte[] params) {
        byte[] out = new byte[cmd.length + params.length];
        System.arraycopy(cmd, 0, out, 0, cmd.length);
        System.arraycopy(params, 0, out, cmd.length, params.length);
        out[LEN_INDEX] = (byte) (out.length - LEN_INDEX - 1);
        return out;
    }
}
