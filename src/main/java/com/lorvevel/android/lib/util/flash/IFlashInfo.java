/*
 * Contract for a flash part: a FlashSize label plus three identification bytes, each
 * implementation returning constants.
 */
package com.lorvevel.android.lib.util.flash;

public interface IFlashInfo {
	public String Size();
	public byte MafID();
	public byte MemoryType();
	public byte MemoryDesity();

}
