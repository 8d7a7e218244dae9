/*
 * String labels for flash capacities, returned by the IFlashInfo implementations from Size().
 */
package com.lorvevel.android.lib.util.flash;

public class FlashSize {
	public static final String M_8 = "8M";
	public static final String M_16 = "16M";
	public static final String M_32 = "32M";
	public static final String M_64 = "64M";
    public static final String M_128 = "128M";
}
