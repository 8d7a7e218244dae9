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

    /**
     * An ACL-form command: 02 00 0F LEN_LO LEN_HI OCF GROUP params..., LEN = 2 + count, low byte
     * first as LorvevelLink reads it; the params are count bytes of params from offset.
     */
    public static byte[] combineAclCmd(byte ocf, byte group, byte[] params, int offset, int count) {
        byte[] cmd = new byte[7 + count];
        byte[] len = Converter.ShortToBytes((short) (2 + count));
        cmd[0] = 0x02;
        cmd[1] = 0x00;
        cmd[2] = 0x0F;
        cmd[3] = len[0];
        cmd[4] = len[1];
        cmd[5] = ocf;
        cmd[6] = group;
        if (count > 0)
            System.arraycopy(params, offset, cmd, 7, count);
        return cmd;
    }
}
