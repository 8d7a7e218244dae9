package com.velnenor.android.hostapp.sbh56.bluetooth.exception;

/**
 * The type Bluetooth scan exception.
 */
public class BluetoothScanException extends BluetoothException {
    /**
     * The constant BLUETOOTH_CANNOT_START.
     */
    public static final int BLUETOOTH_CANNOT_START = 0;
    /**
     * The constant BLUETOOTH_DISABLED.
     */
    public static final int BLUETOOTH_DISABLED = 1;
    /**
     * The constant BLUETOOTH_NOT_AVAILABLE.
     */
    public static final int BLUETOOTH_NOT_AVAILABLE = 2;
    /**
     * The constant CONNECT_TIMEOUT.
     */
    public static final int CONNECT_TIMEOUT = 3;
    /**
     * The constant KANT_CONNECT.
     */
    public static final int KANT_CONNECT = 4;
    /**
     * Holds whichever int the constructor was given, usually one of the constants above; the value
     * is not checked against their range.
     */
    private final int reason;

    /**
     * Instantiates a new Bluetooth scan exception.
     *
     * @param cause the cause
     */
    public BluetoothScanException(int cause) {
        reason = cause;
    }

    /**
     * Gets reason.
     *
     * @return the reason
     */
    public int getReason() {
        // Callers compare this against the constants above to tell the scan failures apart.
        return reason;
    }
}
