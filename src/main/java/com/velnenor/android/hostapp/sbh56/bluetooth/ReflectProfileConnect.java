/*
 * Connects the A2DP or Headset profile of one remote device by calling the hidden
 * connect(BluetoothDevice) method through reflection. connectProfile stores the adapter and
 * address, then asks for the profile proxy; the shared listener receives the proxy later, hands it
 * to the A2DP or Headset helper, and closes it afterwards. The stored address is read only during
 * that callback, so a second connectProfile call made before it arrives changes which device gets
 * connected.
 */
package com.velnenor.android.hostapp.sbh56.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.velnenor.android.hostapp.sbh56.util.LogUtil;

import java.lang.reflect.Method;

/**
 * This class connects 2 Bluetooth profiles: A2DP and Headset,
 * calling their hidden connect method through reflection
 */
class ReflectProfileConnect {

    private static final String TAG = "[ReflectProfileConnect] ";
    private static ReflectProfileConnect sReflectProfileConnect;
    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothAddress;
    private Context mApplicationContext;

    private ReflectProfileConnect(Context context) {
        // The application context is kept because the instance lives in a static field for the
        // life of the process, so no Activity is retained.
        mApplicationContext = context.getApplicationContext();
    }

    public static ReflectProfileConnect getInstance(Context context) {
        if (sReflectProfileConnect == null) {
            sReflectProfileConnect = new ReflectProfileConnect(context);
        }
        return sReflectProfileConnect;
    }

    private BluetoothProfile.ServiceListener mA2DPAndHeadsetProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceDisconnected(int profile) {
            LogUtil.debug(TAG + "mA2DPAndHeadsetProfileListener_profile_onServiceDisconnected>> profile: " + profile);
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            LogUtil.debug(TAG + "mA2DPAndHeadsetProfileListener_profile_onServiceConnected>>");

            // A proxy for any other profile value gets no connect call but is still closed below.
            if (profile == BluetoothProfile.A2DP) {
                doInvokeA2DP(proxy);
            } else if (profile == BluetoothProfile.HEADSET) {
                doInvokeHeadset(proxy);
            }
            // The proxy was needed only for the connect call.
            mBluetoothAdapter.closeProfileProxy(profile, proxy);
        }
    };

    private void doInvokeA2DP(BluetoothProfile proxy) {
        LogUtil.debug(TAG + "mA2DPAndHeadsetProfileListener_profile_onServiceConnected>> BluetoothProfile.A2DP");
        
        // getProfileConnectionState reports the adapter's state for the whole profile, not for
        // mBluetoothAddress, so if any device already has A2DP connected the connect call is
        // skipped.
        boolean isA2DPAlive = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED;
        if (!isA2DPAlive) {
            try {
                BluetoothA2dp a2dpProfile = (BluetoothA2dp) proxy;
                // getRemoteDevice throws IllegalArgumentException for a malformed address; that, a
                // missing connect method or a refused reflective call all land in the catch and
                // are only logged.
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mBluetoothAddress);
                Method method = BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
                method.setAccessible(true);
                method.invoke(a2dpProfile, device);
            } catch (Exception e) {
                LogUtil.error(TAG, e);
            } finally {
                LogUtil.info(TAG + "mA2DPAndHeadsetProfileListener_profile_onServiceConnected>> A2DP _ finally");
            }
        }
    }

    private void doInvokeHeadset(BluetoothProfile proxy) {
        LogUtil.debug(TAG + "mA2DPAndHeadsetProfileListener_profile_onServiceConnected>> BluetoothProfile.HEADSET");
        
        // Same adapter-wide check as for A2DP: any device already connected on the Headset profile
        // suppresses the call.
        boolean isHeadsetAlive = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        if (!isHeadsetAlive) {
            try {
                BluetoothHeadset headsetProfile = (BluetoothHeadset) proxy;
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mBluetoothAddress);
                Method method = BluetoothHeadset.class.getDeclaredMethod("connect", BluetoothDevice.class);
                method.setAccessible(true);
                method.invoke(headsetProfile, device);
            } catch (Exception e) {
                LogUtil.error(TAG, e);
            } finally {
                LogUtil.info(TAG + "mA2DPAndHeadsetProfileListener_profile_onServiceConnected>> HEADSET _ finally");
            }
        }
    }

    /**
     * Connect a profile of the device with the given address
     * 
     * @param bluetoothAdapter : bluetooth adapter
     * @param bluetoothAddress : bluetooth address to connect
     * @param bluetoothProfile : type of profile like A2DP, headset,...
     */
    void connectProfile(BluetoothAdapter bluetoothAdapter, String bluetoothAddress, int bluetoothProfile) {
        mBluetoothAdapter = bluetoothAdapter;
        mBluetoothAddress = bluetoothAddress;

        // Returns at once; the connect happens later in onServiceConnected of
        // mA2DPAndHeadsetProfileListener.
        mBluetoothAdapter.getProfileProxy(mApplicationContext, mA2DPAndHeadsetProfileListener, bluetoothProfile);
    }
}
