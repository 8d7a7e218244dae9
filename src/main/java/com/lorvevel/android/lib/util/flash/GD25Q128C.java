/*
 * Fixed description of a 128M flash part; MafID and MemoryType match GD25Q32C and GD25Q64C, and
 * only MemoryDesity (0x18) differs.
 */
package com.lorvevel.android.lib.util.flash;

public class GD25Q128C implements IFlashInfo {

    @Override
    public String Size() {
        return FlashSize.M_128;
    }

    @Override
    public byte MafID() {
        return (byte)0xC8;
    }

    @Override
    public byte MemoryType() {
        return (byte)0x40;
    }

    @Override
    public byte MemoryDesity() {
        return (byte)0x18;
    }
}
