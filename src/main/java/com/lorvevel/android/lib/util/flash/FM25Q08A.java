/*
 * Describes one flash part as fixed values: the 8M size label and three constant identification
 * bytes.
 */
package com.lorvevel.android.lib.util.flash;

public class FM25Q08A implements IFlashInfo{

	@Override
	public String Size() {
		return FlashSize.M_8;
	}

	@Override
	public byte MafID() {
		return (byte)0xA1;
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
