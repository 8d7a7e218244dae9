/*
 * Fixed description of a 16M flash part; MemoryType 0x28 matches MX25R3235F, and MemoryDesity 0x15
 * is one below its 0x16.
 */
package com.lorvevel.android.lib.util.flash;

public class MX25R1635F implements IFlashInfo{

	@Override
	public String Size() {
		return FlashSize.M_16;
	}

	@Override
	public byte MafID() {
		return (byte)0xC2;
	}

	@Override
	public byte MemoryType() {
		return 0x28;
	}

	@Override
	public byte MemoryDesity() {
		return 0x15;
	}
}
