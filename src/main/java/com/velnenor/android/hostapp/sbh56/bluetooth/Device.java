package com.velnenor.android.hostapp.sbh56.bluetooth;

/**
 * A headset found by a scan: its name and address.
 */
public class Device {
    public final String name;
    public final String address;

    public Device(String name, String address) {
        this.name = name;
        this.address = address;
    }
}
