/*
 * Stand-in for the phone's Bluetooth stack where Robolectric lacks it: what the stack shows when
 * the headset stand-in pairs and connects. Its shadows (named in robolectric.properties) answer
 * discovery with the switched-on headsets in range, bond a headset on createBond, and connect a
 * headset's A2DP and headset profiles on the profiles' connect calls, which every proxy of the
 * profile then lists; each change is broadcast as the stack broadcasts it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.ParcelUuid;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothHeadset;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PhoneBluetooth {
    static final ParcelUuid SPP = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** The A2DP and headset profile proxies the adapter hands out. */
    static void setUpProfiles() {
        ShadowBluetoothAdapter shadow = shadowOf(adapter());
        if (!shadow.hasActiveProfileProxy(BluetoothProfile.A2DP))
            shadow.setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        if (!shadow.hasActiveProfileProxy(BluetoothProfile.HEADSET))
            shadow.setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
    }

    /** The headset shows as bonded, named SBH56 with the SPP service. */
    static BluetoothDevice bond(Headset headset) {
        BluetoothDevice device = adapter().getRemoteDevice(headset.address);
        shadowOf(device).setName("SBH56");
        shadowOf(device).setUuids(new ParcelUuid[] { SPP });
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter().getBondedDevices());
        bonded.add(device);
        shadowOf(adapter()).setBondedDevices(bonded);
        setUpProfiles();
        return device;
    }

    /**
     * The profile's connection to the headset changes: the adapter, the profile's proxies and its
     * broadcast show it.
     */
    static void setProfileState(Headset headset, int profile, int state) {
        BluetoothDevice device = adapter().getRemoteDevice(headset.address);
        setUpProfiles();
        shadowOf(adapter()).setProfileConnectionState(profile, state);
        if (state == BluetoothProfile.STATE_CONNECTED)
            headset.profiles.add(profile);
        else
            headset.profiles.remove(profile);
        Intent intent = new Intent(profile == BluetoothProfile.A2DP
                ? BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED
                : BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        intent.putExtra(BluetoothProfile.EXTRA_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** The headsets connected to the profile, which every proxy of the profile lists. */
    private static List<BluetoothDevice> connectedDevices(int profile) {
        List<BluetoothDevice> devices = new ArrayList<>();
        for (Headset headset : Headset.all())
            if (headset.profiles.contains(profile))
                devices.add(adapter().getRemoteDevice(headset.address));
        return devices;
    }

    /** Connects the profile to the headset the device names, when it is switched on. */
    private static boolean connectProfile(int profile, BluetoothDevice device) {
        Headset headset = Headset.at(device.getAddress());
        if (headset == null || !headset.switchedOn)
            return false;
        setProfileState(headset, profile, BluetoothProfile.STATE_CONNECTED);
        return true;
    }

    @Implements(BluetoothA2dp.class)
    public static class A2dpShadow extends ShadowBluetoothA2dp {
        @Implementation
        protected boolean connect(BluetoothDevice device) {
            return connectProfile(BluetoothProfile.A2DP, device);
        }

        @Implementation
        @Override
        protected List<BluetoothDevice> getConnectedDevices() {
            return connectedDevices(BluetoothProfile.A2DP);
        }
    }

    @Implements(BluetoothHeadset.class)
    public static class HeadsetProfileShadow extends ShadowBluetoothHeadset {
        @Implementation
        @Override
        protected boolean connect(BluetoothDevice device) {
            return connectProfile(BluetoothProfile.HEADSET, device);
        }

        @Implementation
        @Override
        protected List<BluetoothDevice> getConnectedDevices() {
            return connectedDevices(BluetoothProfile.HEADSET);
        }
    }

    /** Discovery finds the switched-on headsets that are not bonded yet. */
    @Implements(BluetoothAdapter.class)
    public static class AdapterShadow extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean startDiscovery() {
            super.startDiscovery();
            for (Headset headset : Headset.all()) {
                BluetoothDevice device = adapter().getRemoteDevice(headset.address);
                if (!headset.switchedOn || device.getBondState() == BluetoothDevice.BOND_BONDED)
                    continue;
                shadowOf(device).setName("SBH56");
                Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                RuntimeEnvironment.getApplication().sendBroadcast(found);
            }
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            return true;
        }
    }

    /**
     * Bonding a switched-on headset: bonding, then bonded is broadcast, and the headset then
     * connects its A2DP and headset profiles, as a headset does after pairing.
     */
    static boolean createBond(BluetoothDevice device) {
        Headset headset = Headset.at(device.getAddress());
        if (headset == null || !headset.switchedOn)
            return false;
        bondStateChanged(device, BluetoothDevice.BOND_BONDING);
        bond(headset);
        bondStateChanged(device, BluetoothDevice.BOND_BONDED);
        setProfileState(headset, BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        setProfileState(headset, BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        return true;
    }

    private static void bondStateChanged(BluetoothDevice device, int state) {
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
