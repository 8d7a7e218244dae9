/*
 * Byte constants INERNAL (0) and EXTERNAL (1) marking which flash is meant.
 */
package com.lorvevel.android.lib.util.flash;

public class FlashType {
	public static final byte INERNAL = 0;
	public static final byte EXTERNAL = 1;

}
