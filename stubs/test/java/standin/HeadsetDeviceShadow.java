/*
 * Stand-in, not the phone's Bluetooth stack: Robolectric's BluetoothDevice, giving a new socket
 * for each RFCOMM request that knows the device it is for, so that HeadsetSocketShadow reaches the
 * headset stand-in at that address, and bonding through PhoneBluetooth. Named in
 * src/test/resources/robolectric.properties.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class HeadsetDeviceShadow extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ((HeadsetSocketShadow) Shadow.extract(socket)).device = device;
        return socket;
    }

    @Implementation
    @Override
    protected boolean createBond() {
        return PhoneBluetooth.createBond(device);
    }
}
