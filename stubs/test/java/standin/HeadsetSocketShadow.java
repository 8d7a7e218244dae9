/*
 * Stand-in, not the phone's Bluetooth stack: Robolectric's BluetoothSocket with its streams joined
 * to the headset stand-in (Headset) at the address of the device that made it
 * (HeadsetDeviceShadow). Named in
 * src/test/resources/robolectric.properties, so every Robolectric run uses it.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class HeadsetSocketShadow extends ShadowBluetoothSocket {
    BluetoothDevice device;

    private Headset.Link link;

    @Implementation
    @Override
    protected void connect() throws IOException {
        Headset headset = Headset.at(device.getAddress());
        if (headset == null)
            throw new IOException("read failed, socket might closed or timeout");
        link = headset.accept();
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return link == null ? super.getInputStream() : link.in;
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return link == null ? super.getOutputStream() : link.out;
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        return link != null && !link.isClosed();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (link != null)
            link.close();
        super.close();
    }
}
