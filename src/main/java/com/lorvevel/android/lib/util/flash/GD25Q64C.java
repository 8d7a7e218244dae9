/*
 * Fixed description of a 64M flash part; MemoryDesity 0x17 sits between the 32M (0x16) and 128M
 * (0x18) siblings.
 */
package com.lorvevel.android.lib.util.flash;

public class GD25Q64C implements IFlashInfo{

	@Override
	public String Size() {
		return FlashSize.M_64;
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
		return (byte)0x17;
	}
}
