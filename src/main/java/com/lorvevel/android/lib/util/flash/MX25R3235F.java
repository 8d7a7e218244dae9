/*
 * Fixed description of a 32M flash part, identical to MX25R1635F except Size and MemoryDesity
 * 0x16.
 */
package com.lorvevel.android.lib.util.flash;

public class MX25R3235F implements IFlashInfo{

	@Override
	public String Size() {
		return FlashSize.M_32;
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
		return 0x16;
	}
}
