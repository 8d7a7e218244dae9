package com.velnenor.android.hostapp.sbh56.bluetooth.exception;

/**
 * The superclass of the Bluetooth exceptions.
 */
class BluetoothException extends RuntimeException {
}
