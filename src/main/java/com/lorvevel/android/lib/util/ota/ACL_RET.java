/*
 * Byte codes 0 and 1 for internal and external flash, the same values as FlashType.
 */
package com.lorvevel.android.lib.util.ota;

public class ACL_RET
{
    public static final byte INTERNAL_FLASH = 0;
    public static final byte EXTERNAL_FLASH = 1;
}
