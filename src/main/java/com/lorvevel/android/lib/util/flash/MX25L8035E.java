/*
 * Fixed description of an 8M flash part; shares MafID 0xC2 with the other MX25 classes but has
 * MemoryType 0x20.
 */
package com.lorvevel.android.lib.util.flash;

public class MX25L8035E implements IFlashInfo {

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
		return 0x20;
	}

	@Override
	public byte MemoryDesity() {
		return 0x14;
	}

}
