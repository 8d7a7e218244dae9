/*
 * Fixed description of an 8M flash part whose MemoryType 0x25 and MemoryDesity 0x34 differ from
 * the other 8M classes.
 */
package com.lorvevel.android.lib.util.flash;

public class MX25U8033E implements IFlashInfo{

	@Override
	public String Size() {
		return FlashSize.M_8;
	}

	@Override
	public byte MafID() {
		return (byte)0xC2;
	}

	@Override
	public byte MemoryType() {
		return 0x25;
	}

	@Override
	public byte MemoryDesity() {
		return 0x34;
	}
}
