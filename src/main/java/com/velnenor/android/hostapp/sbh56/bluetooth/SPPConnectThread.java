package com.velnenor.android.hostapp.sbh56.bluetooth;

import android.bluetooth.BluetoothAdapter;

import com.lorvevel.android.lib.spp.LorvevelLink;
import com.lorvevel.android.lib.spp.connection.OnLorvevelSppStateListener;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.Utils;

import java.util.ArrayList;

/**
 * A thread that tries the given Bluetooth addresses in turn, either connecting over SPP
 * or creating a bond, and stops at the first success.
 */
class SPPConnectThread extends Thread {

    public static final String TAG = "[SPPConnectThread] ";
    private BluetoothAdapter mBluetoothAdapter;
    private ArrayList<String> mBluetoothAddresses;
    private BluetoothService mBluetoothService;
    /**
     * Set true by the constructor and run, and false at the end of run or by cancel. The loop in
     * run stops at the next address once cancel clears it.
     */
    private volatile boolean mIsRunning;

    private SPPConnectListener mSPPConnectListener;
    private LorvevelLink mSppConnection;
    private OnLorvevelSppStateListener mLorvevelSppStateListener;

    private boolean mIsAutoConnect = false;
    private boolean mIsConnectingWithPairedDevice = false;

    /**
     * Constructor of SSPConnectThread
     * 
     * @param bluetoothService : bluetooth service owning the connection
     * @param bluetoothAdapter : bluetooth adapter
     * @param address : Mac addresses of devices to try
     * @param isAutoConnect : true if connect automatically, otherwise false
     * @param isConnectingWithPairedDevice : true if connect with a paired SBH56 device, otherwise false
     * @param sppConnectListener : spp connected listener
     * @param lorvevelSppStateListener : lorvevel spp state listener
     */
    SPPConnectThread(final BluetoothService bluetoothService,
                     final BluetoothAdapter bluetoothAdapter,
                     final ArrayList<String> address,
                     boolean isAutoConnect,
                     boolean isConnectingWithPairedDevice,
                     final SPPConnectListener sppConnectListener,
                     final OnLorvevelSppStateListener lorvevelSppStateListener) {
        mBluetoothService = bluetoothService;
        mBluetoothAdapter = bluetoothAdapter;
        mBluetoothAddresses = address;
        // Already true before start(), so isRunning reports true for a thread that has not begun.
        mIsRunning = true;

        mIsAutoConnect = isAutoConnect;
        mIsConnectingWithPairedDevice = isConnectingWithPairedDevice;

        mSPPConnectListener = sppConnectListener;
        mLorvevelSppStateListener = lorvevelSppStateListener;
    }

    @Override
    public void run() {
        // Run connection based on isConnectingWithPairedDevice
        boolean isSppConnectedSuccess = false;
        boolean isBoundSuccess = false;
        // Only paired-device mode sets this. In bond mode onSPPConnectFailureAll is never called.
        boolean isSppConnectRun = false; // true once an SPP connect was attempted
        mIsRunning = true;


        LogUtil.logSeparateLine(TAG);
        LogUtil.info(TAG + "run>> BEGIN mConnectThread");
        setName("SPPConnectThread");
        logInfo();

        // One LorvevelLink is reused across all addresses.
        mSppConnection = new LorvevelLink(mBluetoothService);

        mSPPConnectListener.onSPPConnecting();
        for (final String btAddress : mBluetoothAddresses) {
            // cancel() from another thread ends the attempts; no further address is tried.
            if (!mIsRunning) {
                break;
            }
            if (mSppConnection == null) {
                mSppConnection = new LorvevelLink(mBluetoothService);
            }

            LogUtil.debug(TAG + "run>> connecting to address {" + btAddress + "}");
            mSPPConnectListener.onSPPConnectingTo(btAddress);
            // Reattached on every pass because the link may have just been recreated.
            mSppConnection.setOnSppStateListener(mLorvevelSppStateListener);

            if (mIsConnectingWithPairedDevice) {
                LogUtil.debug(TAG + "run>> Connecting with paired device => call connect(" + btAddress + ")");
                isSppConnectedSuccess = mSppConnection.connect(btAddress);
                isSppConnectRun = true;
            } else {
                LogUtil.debug(TAG + "run>> Connecting with paired device => call lorvevelLink.createBondConnection(" + btAddress + ")");
                isBoundSuccess = mSppConnection.createBondConnection(btAddress);
            }

            // Both flags only become true right before a break, so reaching the else branch means
            // this address failed.
            if (isSppConnectedSuccess) {
                LogUtil.info(TAG + "run>> connect successfully to {" + btAddress + "}");
                mSPPConnectListener.onSPPConnectSuccess(mSppConnection, btAddress, mIsAutoConnect);
                // The first success stops the loop; later addresses are not tried.
                break;

            } else if (isBoundSuccess) {
                LogUtil.info(TAG + "run>> createBondConnection successfully to {" + btAddress + "}");
                // Bonding success fires no listener callback. The failure-all callback is skipped
                // as well, because no SPP connect ran.
                break;

            } else {
                LogUtil.error(TAG + "run>> connect failure to {" + btAddress + "}");
            }

        } // End for loop with bt addresses

        // Example: three addresses that all fail in paired mode give one onSPPConnectFailureAll
        // after the loop. An empty list or a cancel gives no callback at all.
        if (!isSppConnectedSuccess && isSppConnectRun && mIsRunning) {
            LogUtil.error(TAG + "run>> All SBH56 devices are connected failure!");

            mSPPConnectListener.onSPPConnectFailureAll(mIsConnectingWithPairedDevice);
        }

        mIsRunning = false;
        LogUtil.info(TAG + "run>> END mConnectThread");
    }

    private void logInfo() {
        StringBuilder info = new StringBuilder(TAG + "run>> device bt address {");
        for (final String tmp : mBluetoothAddresses) {
            info.append(tmp).append(", ");
        }
        String infoStr = info.toString();
        // With ["A", "B"] the builder holds "...{A, B, " and dropping the last two characters
        // gives "...{A, B}". With an empty list the trim removes " {" and the output ends in
        // "address}".
        LogUtil.debug(infoStr.substring(0, infoStr.length() - 2).concat("}"));
        LogUtil.debug(TAG + "run>> mIsAutoConnect: " + mIsAutoConnect);
        LogUtil.debug(TAG + "run>> mIsConnectingWithPairedDevice: " + mIsConnectingWithPairedDevice);
    }

    /**
     * Cancel function to quit while connecting or quit connected device
     */
    void cancel() {
        mIsRunning = false;

        // The link and the listener are cleared only when a link exists. Otherwise only the
        // running flag changes.
        if (Utils.isNotNull(mSppConnection)) {
            mSppConnection.disconnect();
            mSppConnection = null;
            mSPPConnectListener = null;
        }
    }

    boolean isRunning() {
        return mIsRunning;
    }

    void setIsRunning(boolean isRunning) {
        mIsRunning = isRunning;
    }
}
