package com.lorvevel.android.lib.spp.mmi;

public enum BatteryChargeStatus {
    /**
     * Battery is well.
     */
    WELL,
    /**
     * Battery is low.
     */
    LOW,
    /**
     * Charger in.
     */
    CHARGER_IN,
    CHARGER_RECHARGE,
    /**
     * Charging full.
     */
    CHARGING_FULL;
    /**
     * Get the battery status from the corresponding byte
     *
     * @param b The byte value
     * @return The battery status that mapped to the byte, or null if unknown
     */
    public static BatteryChargeStatus fromByte(byte b) {
        // Only bytes 0 to 4 are mapped. Any other value, including negative bytes, returns null,
        // so callers must check for null.
        switch (b) {
            case 0:
                return WELL;
            case 1:
                return LOW;
            case 2:
                return CHARGER_IN;
            case 3:
                return CHARGER_RECHARGE;
            case 4:
                return CHARGING_FULL;
            default:
                return null;
        }
    }
}
