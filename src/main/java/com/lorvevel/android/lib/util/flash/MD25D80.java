/*
 * Fixed description of an 8M flash part; MemoryType and MemoryDesity match FM25Q08A, and only
 * MafID differs.
 */
package com.lorvevel.android.lib.util.flash;

public class MD25D80 implements IFlashInfo {

	@Override
	public String Size() {
		return FlashSize.M_8;
	}

	@Override
	public byte MafID() {
		return 0x51;
	}

	@Override
	public byte MemoryType() {
		return 0x40;
	}

	@Override
	public byte MemoryDesity() {
		return 0x14;
	}

}
