/*
 * Four byte constants grouped under ACL_OGF: two VEVT values (0x00, 0x30) and two VCMD values
 * (0x04, 0x02).
 */
package com.lorvevel.android.lib.util.ota;

public class ACL_OGF {
	public static final byte ACL_VEVT   = (byte) 0x00;
	public static final byte ACL_VCMD = (byte) 0x04;
	public static final byte ACL_VCMD_02 = (byte) 0x02;
	public static final byte ACL_VEVT_V2   = (byte) 0x30;	
}
