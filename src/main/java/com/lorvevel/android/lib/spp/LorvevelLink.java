/*
 * Manages one Bluetooth RFCOMM link to a device and the command traffic over it. connect opens a
 * socket by MAC address, keeps its streams and starts a reader thread. disconnect stops that
 * reader and closes the streams and socket. Outgoing commands go through sendOrEnqueue, which lets
 * one command wait for its answer at a time and queues the rest. The reader frames incoming bytes
 * by their first byte, gathers them into packets and hands finished ones to the air-dump, MMI,
 * caller-name or ACL dispatchers, and an active response releases the next queued command. The
 * connected flag, streams and command queue are shared between caller threads and the reader, and
 * the methods that change connection or queue state are synchronized on the instance.
 */
package com.lorvevel.android.lib.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.lorvevel.android.lib.ota.OnLorvevelAclEventListener;
import com.lorvevel.android.lib.ota.OnOtaGetFwVersionListener;
import com.lorvevel.android.lib.spp.Broadcaster.AclPacketBroadcaster;
import com.lorvevel.android.lib.spp.Commander.QueuedCmdsCommander;
import com.lorvevel.android.lib.spp.Commander.QueuedRespIndCommander;
import com.lorvevel.android.lib.spp.PacketParser.AclPacketDispatcher;
import com.lorvevel.android.lib.spp.PacketParser.CallerNamePacketDispatcher;
import com.lorvevel.android.lib.spp.PacketParser.MmiPacketDispatcher;
import com.lorvevel.android.lib.spp.connection.OnLorvevelSppStateListener;
import com.lorvevel.android.lib.spp.mmi.LorvevelMMICmd;
import com.lorvevel.android.lib.spp.mmi.OnLorvevelCallerNameEventListener;
import com.lorvevel.android.lib.spp.mmi.OnLorvevelMmiEventListener;
import com.lorvevel.android.lib.spp.mmi.UartCmdHeader;
import com.lorvevel.android.lib.util.Common;
import com.lorvevel.android.lib.util.Converter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * One instance holds at most one link; calling connect again first tears down the current one.
 */
public class LorvevelLink
{
    private static final String TAG = "LorvevelLink";
    /**
     * The standard Bluetooth Serial Port Profile service class UUID, in string form.
     */
    private static final String UUID_SPP = "00001101-0000-1000-8000-00805F9B34FB";
    /**
     * Sixteen bytes that getUuidFromByteArray turns into a UUID, the first eight as the high half
     * and the last eight as the low half; createRfcomm tries this UUID before the SPP one.
     */
    private static final byte[] UUID_LORVEVEL1520 = { (byte) 0x00, (byte) 0x00, (byte) 0x00,
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
        (byte) 0x99, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF };

    public static final String ACTION_SPP_EXEPTION = "ACTION_SPP_EXEPTION";

    /**
     * Length of the three-byte MMI command prefix that isMmiCmd compares.
     */
    static final int HEADER_SIZE = 3;

    /**
     * The reader compares each frame's first byte against these two values to choose the header
     * layout.
     */
    static final byte SPP_EVENT_START = 4; // 0x04
    static final byte ACL_VCMD_START = 2; // 0x02

    private Context mCtx;

    /**
     * Set only after the socket connected and both streams were obtained; sendCommand writes
     * nothing and disconnect does nothing while it is false.
     */
    private boolean mIsConnectOk = false;

    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothSocket mbsSocket = null;
    private ConnectedThread mConnectedThread;

    private InputStream mInStream = null;
    private OutputStream mOutStream = null;

    private OnOtaGetFwVersionListener mOnOtaGetFwVersion;
    private OnLorvevelMmiEventListener mOnMiEventListener;
    private OnLorvevelCallerNameEventListener mOnCallerNameEventListener;
    private OnLorvevelSppStateListener mSppStateListener;
    private OnLorvevelAclEventListener mAclEventListener;

    /**
     * Holds the outgoing command queue and the isResponded flag; connect replaces it, so commands
     * queued for an earlier link are dropped.
     */
    private QueuedCmdsCommander mQueuedCmdsCommander = new QueuedCmdsCommander();

    private String mMAC;

    // when set, MMI commands are dropped so they don't disturb an OTA
    private boolean mIsFilterMmiSendForOta = false;

    /**
     * The context is kept for the reader thread, which passes it to the dispatchers that
     * broadcast.
     */
    public LorvevelLink(Context ctx)
    {
        Log.d(TAG, "Ver:" + getSdkVer());

        this.mCtx = ctx;
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    }

    /**
     * Blocks the calling thread until BluetoothSocket.connect returns or fails. Returns true only
     * when the socket connected and the reader started; false when Bluetooth is off, no socket
     * could be created, or an IOException was thrown.
     */
    public final boolean connect(String mac)
    {
        Log.d(TAG, "createConn");
        
        this.mMAC = mac;

        boolean success = false;

        if (!mBluetoothAdapter.isEnabled())
            return false;

        // An existing link is closed first, which also cancels its reader.
        if (mIsConnectOk)
        {
            disconnect();
        }

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mMAC);

        try
        {
            mbsSocket = createRfcomm(device);
            if (mbsSocket == null)
                return false;

            mbsSocket.connect();

            mOutStream = mbsSocket.getOutputStream();
            mInStream = mbsSocket.getInputStream();

            // Set the flag
            mIsConnectOk = true;
            Log.d(TAG, "mIsConnectOK true");

            // A fresh commander starts the new link with an empty queue. The reader must be
            // started after the streams are assigned, because it copies mInStream when it is
            // constructed.
            mQueuedCmdsCommander = new QueuedCmdsCommander();

            // Start connected thread
            startConnectedThread();

            success = true;
        }
        catch (IOException e)
        {
            Log.d(TAG, "createConn, exception:" + e.getMessage());

            disconnect();
            // The flag is still false here, so disconnect() leaves the socket to be closed.
            try
            {
                mbsSocket.close();
            }
            catch (IOException ce)
            {
                Log.d(TAG, "createConn, close exception:" + ce.getMessage());
            }
        }

        return success;
    }

    /**
     * Stops the reader before closing anything: cancel only clears its flag, and the reader's
     * blocked read then fails on the closed stream, which it logs as user-initiated and reports
     * through OnDisconnected. If a close throws, the references are cleared and the flag dropped
     * anyway, so the link counts as closed either way.
     */
    public synchronized void disconnect()
    {
        if (mIsConnectOk)
        {
            try
            {
                stopConnectedThread();

                // Close all the stream & socket object
                if (mInStream != null)
                    mInStream.close();
                if (mOutStream != null)
                    mOutStream.close();

                if (mbsSocket != null)
                    mbsSocket.close();

                // disable the flag
                mIsConnectOk = false;
                Log.d(TAG, "mIsConnectOK false, normal");
            }
            catch (IOException e)
            {
                mInStream = null;
                mOutStream = null;
                mbsSocket = null;
                mIsConnectOk = false;

                Log.d(TAG, "mIsConnectOK false, exception");
            }

        }
    }

    /**
     * Only starts pairing and returns the result of createBond; it records the MAC but opens no
     * socket, so connect is still needed afterwards.
     */
    public boolean createBondConnection(String mac)
    {
    	this.mMAC = mac;
    	
    	BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    	boolean ret = d.createBond();
    	
    	Log.d("createBond", "started:"+ret);
    	
    	return ret;
    }
    
    /**
     * Reads the array as two big-endian longs, bytes 0 to 7 as the most significant half and 8 to
     * 15 as the least; an array shorter than 16 bytes makes getLong throw
     * BufferUnderflowException.
     */
    private static UUID getUuidFromByteArray(byte[] ba)
    {
        ByteBuffer bb = ByteBuffer.wrap(ba);
        long high = bb.getLong();
        long low = bb.getLong();
        return new UUID(high, low);
    }

    /**
     * Returns an unconnected socket, or null if creating it threw; the blocking connect happens in
     * connect.
     */
    private BluetoothSocket createRfcomm(BluetoothDevice d)
    {
        BluetoothSocket s;

        UUID u = getUuidFromByteArray(UUID_LORVEVEL1520);
        UUID uSpp = UUID.fromString(UUID_SPP);

        try
        {
            // try the Lorvevel UUID first, fall back to the standard SPP UUID
            s = d.createRfcommSocketToServiceRecord(u);
            if (s == null)
                s = d.createRfcommSocketToServiceRecord(uSpp);
        }
        catch (IOException e)
        {
            s = null;
        }

        return s;
    }

    /**
     * Reports the flag only; it changes when connect succeeds, when disconnect runs, or when a
     * failed write or read closes the link.
     */
    public boolean isConnected()
    {
        return mIsConnectOk;
    }

    /**
     * Writes the whole array and flushes, without going through the queue. Returns the byte count
     * on success, -2 when not connected and nothing was written, and -3 when the write threw, by
     * which point the link is already closed.
     */
    public int sendCommand(byte[] sData)
    {
        int dataWrite = -2;

        if (mIsConnectOk)
            try
            {
                mOutStream.write(sData);
                mOutStream.flush();
                dataWrite = sData.length;

            }
            catch (IOException e)
            {
                // disconnect
                disconnect();
                dataWrite = -3;
            }

        return dataWrite;
    }

    // reads incoming packets and dispatches them to the listeners
    private class ConnectedThread extends Thread
    {
        private Context mCtx;

        /**
         * Gathers bytes across loop passes until it recognizes a whole packet of one kind, so a
         * packet may span several frames.
         */
        private QueuedRespIndCommander mmRespIndCmr;

        /**
         * The stream of the link this reader was started for. A reader cancelled while a new link
         * opens goes on reading its own, closed stream, never the new link's.
         */
        private final InputStream mmInStream = mInStream;

        private boolean mmIsRunning = false;

        /**
         * The running flag is set before start, so a cancel issued before run begins still keeps
         * the loop from starting.
         */
        public ConnectedThread(Context c)
        {
            mCtx = c;

            mmRespIndCmr = new QueuedRespIndCommander();

            mmIsRunning = true;
        }

        /**
         * Reports OnConnected once, then reads one frame per pass until it is cancelled or a read
         * fails.
         */
        public void run()
        {
            Log.d("ConnectedThread", "running");
            notifySppConnected();

            while (mmIsRunning)
            {
                try
                {

                    byte[] bAry = new byte[1024];
                    byte[] bAryTmp = new byte[1024];

                    int result = 0;
                    int leng;
                    byte b;

                    // available is only logged; the read below blocks until a byte arrives.
                    int m = mmInStream.available();
                    Log.d("byte result:", "" + m);
                    // Any first byte other than the two start values leaves result at 0, so
                    // addArrayToPacket is given a length of 0 and that byte is not kept in bAry.
                    b = (byte) mmInStream.read();

                    if (b == SPP_EVENT_START) // SPP event packet, header: 04
                    {
                        // Three-byte header: the start byte, one more byte, then the payload
                        // length.
                        bAry[0] = b;
                        b = (byte) mmInStream.read();
                        bAry[1] = b;
                        b = (byte) mmInStream.read();
                        bAry[2] = b;

                        // the third byte is the payload length
                        result = Math.min(b & 0xFF, bAry.length - 3 - 3);
                        // readFully blocks until the whole payload has arrived, or throws
                        // EOFException if the stream ends first, which takes the disconnect path
                        // below.
                        new DataInputStream(mmInStream).readFully(bAryTmp, 0, result);
                        // The payload read is capped at 1018 (1024 - 6) and waits for all of it.
                        // For a length byte of 0x0A, 10 bytes are read, and result becomes 13.
                        System.arraycopy(bAryTmp, 0, bAry, 3, result + 3);
                        result = result + 3;
                    }
                    else if (b == ACL_VCMD_START) // ACL packet, header: 02
                    {
                        // Five-byte header: the start byte, two more bytes, then a two-byte
                        // payload length.
                        bAry[0] = b;
                        b = (byte) mmInStream.read();
                        bAry[1] = b;
                        b = (byte) mmInStream.read();
                        bAry[2] = b;

                        // bytes 3 and 4 hold the payload length (little endian)
                        b = (byte) mmInStream.read();
                        bAry[3] = b;
                        b = (byte) mmInStream.read();
                        bAry[4] = b;
                        leng = Converter.BytesToU16(bAry[4], bAry[3]);

                        // The payload read is capped at 1014 (1024 - 10) and waits for all of it,
                        // however many reads it arrives in. For a length of 20, 20 bytes are read,
                        // and result becomes 25.
                        result = Math.min(leng, bAry.length - 5 - 3 - 2);
                        new DataInputStream(mmInStream).readFully(bAryTmp, 0, result);
                        System.arraycopy(bAryTmp, 0, bAry, 5, result + 3 + 2);
                        result = result + 5;
                    }

                    // Appends this frame to the collector. The checks below test what it has
                    // gathered so far in a fixed priority order, and each match dispatches the
                    // packet and clears the collector.
                    mmRespIndCmr.addArrayToPacket(bAry, result);
                    
                    byte[] total = mmRespIndCmr.getPacket();
                    
                    // Air-dump packets are broadcast through the context rather than given to a
                    // listener.
                    if (mmRespIndCmr.isAirDumpCollected())
                    {
                    	// do air dump
                    	AclPacketBroadcaster.parseSend(mCtx, total);
                    	mmRespIndCmr.resetPacket(); // clear for next
                    }
                    else
                    {
                	    if (mmRespIndCmr.isSppPacketCollected())
                	    {
                          // The same SPP packet goes to the MMI dispatcher, together with the OTA
                          // firmware-version listener, and to the caller-name exit handler.
                          MmiPacketDispatcher.parseSend(mCtx, total, mOnMiEventListener, mOnOtaGetFwVersion);
                    	  CallerNamePacketDispatcher.parseSendCallerNameInExit(total, mOnCallerNameEventListener);

                          mmRespIndCmr.resetPacket(); // clear for next

                          // Only an active response marks the last command answered and releases
                          // the next one. checkQueuedActions sleeps on this thread, so nothing is
                          // read during that half second.
                          if (MmiPacketDispatcher.isActiveResp(total))
                              checkQueuedActions();
                       }
                	     else if (mmRespIndCmr.isCallerReportPacketCollected())
                	     {
                		      CallerNamePacketDispatcher.parseSendCallerNameProgress(total, mOnCallerNameEventListener);

                          mmRespIndCmr.resetPacket(); // clear for next
                	     }
                	     else 
                	     if ( mmRespIndCmr.isAclPacketCollectedG2())
                	     {
                          AclPacketDispatcher.parseSend(total, mAclEventListener);

                          mmRespIndCmr.resetPacket(); // clear for next                       
                	     }
                	     else
                         if ( !mmRespIndCmr.isCallerEventPacket() && !mmRespIndCmr.isSppEventPacket()
                                 &&  !mmRespIndCmr.isAclPacketCollectedG2() && !mmRespIndCmr.isAirDumpCollected()  )
                	     {
                 		     // if not caller event
                 		     // continue to detect packet header.
                		      mmRespIndCmr.resetPacket();
                	     }
                	      
                    }
                }

                catch (IOException io)
                {
                    // The flag is already false when disconnect or a new connect cancelled this
                    // reader and closed its stream, which is what made the read fail.
                    if (mmIsRunning)
                    {
                        Log.d("ConnectedT io exec.", String.valueOf(io.getMessage()));
                        // The remote end dropped the link: it is closed here as well, so
                        // isConnected() reports false, unless a connect or disconnect has
                        // cancelled this reader meanwhile.
                        synchronized (LorvevelLink.this)
                        {
                            if (mmIsRunning)
                                disconnect();
                        }
                    }
                    else
                    {
                        Log.d("ConnectedT io exec.", io.getMessage() + "--by user");
                    }

                    // OnDisconnected is reported in both cases, including a disconnect the app
                    // requested.
                    notifySppDisconnected();

                    break;
                }
                catch (IndexOutOfBoundsException loex)
                {
                    // Other exceptions are logged and the loop carries on with the next frame
                    // instead of ending the link.
                    Log.d("Connected thread ioobe", String.valueOf(loex.getMessage()));
                }
                catch (Exception gex)
                {
                    Log.d("Connected thread Except", String.valueOf(gex.getMessage()));
                }
            } // while
        }

        /**
         * Does not interrupt a blocked read; the loop ends once the current pass finishes or its
         * read fails on a closed stream.
         */
        public void cancel()
        {
            mmIsRunning = false;
            Log.d("ConnectedThread", "cancel");

        }

    };

    /**
     * Both notifiers run on the reader thread, so listeners are called there; with no listener set
     * nothing happens.
     */
    private void notifySppDisconnected()
    {
        if (mSppStateListener != null)
            mSppStateListener.OnDisconnected();
    }

    private void notifySppConnected()
    {
        if (mSppStateListener != null)
            mSppStateListener.OnConnected();
    }

    /**
     * Any previous reader is only flagged to stop; its stream is closed by disconnect, not here.
     */
    private synchronized void startConnectedThread()
    {
        // Cancel any thread currently running a connection
        if (mConnectedThread != null)
        {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(mCtx);
        mConnectedThread.start();
    }

    /**
     * Not synchronized itself; its caller, disconnect, already holds the instance lock.
     */
    private void stopConnectedThread()
    {
        // Cancel any thread currently running a connection
        if (mConnectedThread != null)
        {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

    }

    /**
     * Flow control: one sent command waits for its answer at a time, and later ones stay in the
     * commander's queue until checkQueuedActions releases them.
     */
    public synchronized void sendOrEnqueue(byte[] data)
    {
        // While the OTA filter is on, data starting with the MMI header is dropped rather than
        // queued; other data still passes.
        if (mIsFilterMmiSendForOta && isMmiCmd(data))
        {
            Log.d(TAG, "someone trying to bothering OTA, protected!!!");
            return;
        }

        // send directly only when nothing is queued and the last command was answered
        if (mQueuedCmdsCommander.isQueueEmpty() && mQueuedCmdsCommander.isResponded)
        {
            Log.d(TAG, "soe: cmd send");

            // send it!!
            sendCommand(data);

            // Cleared after sending, so later calls are queued until the reader sees an active
            // response.
            mQueuedCmdsCommander.isResponded = false;
        }
        else
        {
            // put to queue wait
            Log.d(TAG, "soe: cmd enqueue");
            mQueuedCmdsCommander.enqueneCmd(data);
        }

    }

    /**
     * Runs on the reader thread after an active response. The sleep happens while the instance
     * lock is held, so sendOrEnqueue, disconnect and the other synchronized calls wait for it. The
     * dequeued command goes straight to sendCommand, without the OTA filter check.
     */
    private synchronized void checkQueuedActions()
    {
        Log.d("checkQueuedActions", "set responded");

        mQueuedCmdsCommander.isResponded = true;

        byte[] sc = mQueuedCmdsCommander.getNextCmd();

        // give the firmware time before sending the next command
        SystemClock.sleep(PREVENT_FW_EXHAUST_TIME);

        if (sc != null)
            sendCommand(sc);

    }

    /**
     * Delay in milliseconds passed to SystemClock.sleep.
     */
    private static final int PREVENT_FW_EXHAUST_TIME = 500;

    /**
     * This and the request methods below only send or queue a fixed command; replies come back
     * later through the reader and the registered listeners, not as return values.
     */
    public void getBattery()
    {
        sendOrEnqueue(LorvevelMMICmd.GET_BATTERY);
    }

    public void getTwsSlaveBattery()
    {
        sendOrEnqueue(LorvevelMMICmd.GET_RIGHT_BATTERY);
    }

    public void playFindTone()
    {
        sendOrEnqueue(LorvevelMMICmd.FIND_MY_ACCESSORY);
    }

    public void getVolume()
    {
        sendOrEnqueue(LorvevelMMICmd.GET_VOLUME);
    }

    public void enableVoicePrompt()
    {
        sendOrEnqueue(LorvevelMMICmd.VOICE_PROMPT_ENABLE);
    }

    public void disableVoicePrompt()
    {
        sendOrEnqueue(LorvevelMMICmd.VOICE_PROMPT_DISABLE);
    }

    public void enableVoiceCommand()
    {
        sendOrEnqueue(LorvevelMMICmd.VOICE_COMMAND_ENABLE);
    }

    public void disableVoiceCommand()
    {
        sendOrEnqueue(LorvevelMMICmd.VOICE_OMMAND_DISABLE);
    }

    /**
     * Rejects negative values, so accepted volumes are 0 to 127; for example, (byte) 0x80 is -128
     * and throws.
     */
    public void setVolume(byte vol) throws IOException
    {
        if (vol > 127 || vol < 0)
            throw new IOException("Incorrect param, should be 0~127");

        byte[] volb = new byte[1];
        volb[0] = vol;
        sendOrEnqueue(Common.combineComplexCmd(LorvevelMMICmd.SET_VOLUME, volb));
    }

    /**
     * The index byte is passed on without a range check; setAuxEq and setVoicePromptLang work the
     * same way.
     */
    public void setA2dpEq(byte idx)
    {
        byte[] idxb = new byte[1];
        idxb[0] = idx;
        sendOrEnqueue(Common.combineComplexCmd(LorvevelMMICmd.SET_PEQ_A2DP, idxb));
    }

    public void setAuxEq(byte idx)
    {
        byte[] idxb = new byte[1];
        idxb[0] = idx;
        sendOrEnqueue(Common.combineComplexCmd(LorvevelMMICmd.SET_PEQ_AUX, idxb));
    }

    public void checkEQ()
    {
        sendOrEnqueue(LorvevelMMICmd.GET_PEQ);
    }

    public void changeEQMode()
    {
        sendOrEnqueue(LorvevelMMICmd.KEY_PEQ_MODE_CHANGE);
    }

    public void checkVoicePrompt()
    {
        sendOrEnqueue(LorvevelMMICmd.GET_VOICE_PROMPT);
    }

    public void nextVoicePromptLang()
    {
        sendOrEnqueue(LorvevelMMICmd.VOICE_PROMPT_LANG_CHANGE_NEXT);
    }

    public void setVoicePromptLang(byte idx)
    {
        byte[] idxb = new byte[1];
        idxb[0] = idx;
        sendOrEnqueue(Common.combineComplexCmd(LorvevelMMICmd.SET_VP_LANG, idxb));
    }

    public void setCallerNameOn()
    {
        sendOrEnqueue(LorvevelMMICmd.CALLER_NAME_ON);
    }

    public void setCallerNameOff()
    {
        sendOrEnqueue(LorvevelMMICmd.CALLER_NAME_OFF);
    }

    public void getFwVersion()
    {
        sendOrEnqueue(LorvevelMMICmd.GET_FW_VERSION);
    }

    public void getBatteryChargeStatus()
    {
        sendOrEnqueue(LorvevelMMICmd.GET_CHG_BAT_STATUS);
    }
    
    public void getBatteryChageStatusFollower()
    {
    	sendOrEnqueue(LorvevelMMICmd.GET_CHG_BAT_STATUS_FOLLOWER);
    }

    /**
     * Listener fields are read by the reader thread on each packet, so they can be set or replaced
     * while a link is open.
     */
    public void setOnOtaGetFwVersion(OnOtaGetFwVersionListener listener)
    {
        mOnOtaGetFwVersion = listener;
    }

    public void setOnMmiEventListener(OnLorvevelMmiEventListener listener)
    {
        mOnMiEventListener = listener;
    }

    /**
     * Passing null turns off the connect and disconnect callbacks, because both notifiers check
     * for it.
     */
    public void setOnSppStateListener(OnLorvevelSppStateListener listener)
    {
        mSppStateListener = listener;
    }

    public void setOnCallerNameEventListener(OnLorvevelCallerNameEventListener listener)
    {
        mOnCallerNameEventListener = listener;
    }

    public void getVoiceCommandStatus()
    {
        sendOrEnqueue(LorvevelMMICmd.GET_VOICE_COMMAND_STATUS);
    }

    public void getCallerNameStatus()
    {
        sendOrEnqueue(LorvevelMMICmd.GET_CALLER_NAME_STATUS);
    }

    public void setShutterKeyType(byte bShutterTypeId)
    {
    	// not supported, does nothing
    }

    public void readDebugLogData()
    {
        sendOrEnqueue(LorvevelMMICmd.GET_ASSERT_MSG);
    }

    public void readDeviceInfo()
    {
        sendOrEnqueue(LorvevelMMICmd.GET_DEVICE_INFO);
    }

    public void readKeyCounters()
    {
        sendOrEnqueue(LorvevelMMICmd.GET_KEY_COUNTER);
    }

    public void getCBTMacAddress()
    {
        sendOrEnqueue(LorvevelMMICmd.GET_LOCAL_BD_ADDR);
    }

    public String getSdkVer()
    {
        return "1.0.65.F";
    }

    public void getCurrentLinkCount()
    {
        sendOrEnqueue(LorvevelMMICmd.GET_CURRENT_LINK_COUNT);
    }

    public void getCameraStatus()
    {
        sendOrEnqueue(LorvevelMMICmd.GET_CAMERA_STATUS);
    }

    /**
     * Writes the on/off flag into index 6 of SET_CAMERA_FUNCTION, then sends or queues that array.
     */
    public void setCameraFunction(boolean isOn)
    {
        if (isOn)
            LorvevelMMICmd.SET_CAMERA_FUNCTION[6] = 1;
        else
            LorvevelMMICmd.SET_CAMERA_FUNCTION[6] = 0;

        sendOrEnqueue(LorvevelMMICmd.SET_CAMERA_FUNCTION);
    }

    /**
     * Affects only later sendOrEnqueue calls; commands already queued are still released by
     * checkQueuedActions.
     */
    public void filterMmiSendForOta(boolean isFilterMmiSendForOta)
    {
        mIsFilterMmiSendForOta = isFilterMmiSendForOta;
        Log.d("LorvevelLink", "MMI filter:" + mIsFilterMmiSendForOta);
    }

    /**
     * Arrays shorter than the header are never treated as MMI commands.
     */
    private static boolean isMmiCmd(byte[] data)
    {
        return (data.length >= HEADER_SIZE) && data[0] == UartCmdHeader.H0 && data[1] == UartCmdHeader.H1
                && data[2] == UartCmdHeader.H2;
    }

    /**
     * Drops pending commands and marks the last one answered, so the next sendOrEnqueue sends at
     * once even if a reply is still outstanding.
     */
    public synchronized void clearMmiQueue()
    {
        mQueuedCmdsCommander.isResponded = true;
        mQueuedCmdsCommander.clearQueue();
    }

    /**
     * This listener receives packets that the reader recognizes with isAclPacketCollectedG2.
     */
    public void setAclEventListener(OnLorvevelAclEventListener listener)
    {
        mAclEventListener = listener;
    }
}
