/*
 * Fixed description of a 32M flash part; identical to its 64M and 128M siblings except
 * MemoryDesity, which is 0x16 here.
 */
package com.lorvevel.android.lib.util.flash;

public class GD25Q32C implements IFlashInfo{

	@Override
	public String Size() {
		return FlashSize.M_32;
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
		return (byte)0x16;
	}
}
