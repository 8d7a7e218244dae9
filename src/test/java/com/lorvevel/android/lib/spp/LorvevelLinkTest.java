/*
 * Exercises LorvevelLink against a Headset at a fixed address. The cases cover request queuing,
 * unasked reports, drops, reassembly of split and long packets, parameter commands, the byte order
 * of multi-byte fields, and ACL lengths. State, MMI and firmware-version callbacks go to a
 * Recorder, whose await yields the recorded call as text, such as OnGetBatteryInd[64].
 */
package com.lorvevel.android.lib.spp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.lorvevel.android.lib.ota.OnLorvevelAclEventListener;
import com.lorvevel.android.lib.ota.OnOtaGetFwVersionListener;
import com.lorvevel.android.lib.spp.Commander.QueuedRespIndCommander;
import com.lorvevel.android.lib.spp.connection.OnLorvevelSppStateListener;
import com.lorvevel.android.lib.spp.mmi.OnLorvevelMmiEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import standin.Headset;
import testutil.Recorder;

@RunWith(RobolectricTestRunner.class)
public class LorvevelLinkTest {
    private static final String ADDRESS = "8C:DE:52:10:56:01";

    private Headset headset;
    private LorvevelLink link;
    private final Recorder recorder = new Recorder();

    @Before
    public void connect() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        headset = Headset.install(ADDRESS);
        link = new LorvevelLink(RuntimeEnvironment.getApplication());
        link.setOnSppStateListener(recorder.listener(OnLorvevelSppStateListener.class));
        link.setOnMmiEventListener(recorder.listener(OnLorvevelMmiEventListener.class));
        link.setOnOtaGetFwVersion(recorder.listener(OnOtaGetFwVersionListener.class));
        assertTrue(link.connect(ADDRESS));
    }

    @After
    public void disconnect() {
        link.disconnect();
    }

    @Test
    public void secondRequestWaitsForTheFirstAnswer() throws Exception {
        // A request on a link that never connected, followed by clearMmiQueue, must not throw. The
        // later count of one received packet shows none of it reached the headset.
        LorvevelLink unconnected = new LorvevelLink(RuntimeEnvironment.getApplication());
        unconnected.getBattery();
        unconnected.clearMmiQueue();
        headset.battery = 64;
        headset.volume = 11;
        headset.holdAnswers(true);

        // Both requests are queued, but with answers held only the battery request goes out within
        // 100 ms.
        link.getBattery();
        link.getVolume();
        Thread.sleep(100);
        assertEquals(1, headset.received().size());

        headset.holdAnswers(false);
        assertEquals("OnGetBatteryInd[64]", recorder.await("OnGetBatteryInd"));
        assertEquals("OnGetVolumeInd[11]", recorder.await("OnGetVolumeInd"));
        List<byte[]> sent = headset.received();
        assertEquals(2, sent.size());
        // Once the battery request is answered the volume request follows; its index 4 is 0xFC,
        // GET_VOLUME's OCF.
        assertEquals((byte) 0xFC, sent.get(1)[4]);
    }

    @Test
    public void reportReachesListenerAndDropDisconnects() throws Exception {
        recorder.await("OnConnected");
        // The camera key and the battery report arrive unasked and still reach the listener.
        headset.pressCameraKey();
        recorder.await("OnLaunchCameraInd");
        headset.reportBattery(30);
        assertEquals("OnGetBatteryInd[30]", recorder.await("OnGetBatteryInd"));

        // A drop on the headset side ends the link with OnDisconnected, and isConnected turns
        // false.
        headset.drop();
        recorder.await("OnDisconnected");
        assertFalse(link.isConnected());
    }

    @Test
    public void splitLongAndNamePacketsReachTheListener() throws Exception {
        byte[] battery = Headset.event(0xF9, Headset.IND, 42);
        // The first 4 bytes arrive alone and the rest 100 ms later, yet the listener gets one
        // whole indication.
        headset.send(Arrays.copyOf(battery, 4));
        Thread.sleep(100);
        headset.send(Arrays.copyOfRange(battery, 4, battery.length));
        assertEquals("OnGetBatteryInd[42]", recorder.await("OnGetBatteryInd"));

        // An indication with 130 zero parameters must not stall the reader: a battery report sent
        // right after it still arrives.
        headset.send(Headset.event(0x01, Headset.IND, new int[130]));
        headset.reportBattery(30);
        recorder.await("OnGetBatteryInd[30]");

        // The name indication has a length byte of 5 before the characters, which come out as
        // SBH56.
        headset.send(Headset.event(0xF5, Headset.IND, 5, 'S', 'B', 'H', '5', '6'));
        assertEquals("OnGetDeviceNameInd[SBH56]", recorder.await("OnGetDeviceNameInd"));
    }

    @Test
    public void shortBuffersAreNoPackets() {
        // Buffers holding no bytes or one byte must answer false for every packet kind rather than
        // read past their end.
        QueuedRespIndCommander buffer = new QueuedRespIndCommander();
        assertFalse(buffer.isAclPacketCollectedG2() || buffer.isAirDumpCollected());
        buffer.addToPacket((byte) 0x02);
        assertFalse(buffer.isCallerEventPacket());
        buffer.resetPacket();
        buffer.addToPacket((byte) 0x04);
        assertFalse(buffer.isAirDumpCollected() || buffer.isSppPacketCollected());
    }

    @Test
    public void parameterCommandsCarryTheirLengthAndValue() throws Exception {
        // setVolume appends 5 to SET_VOLUME, and combineComplexCmd sets the length byte to 2 + 1 =
        // 3, giving 01 00 FC 03 AB 48 05.
        link.setVolume((byte) 5);
        link.setCameraFunction(true);
        recorder.await("OnSetCameraFunctionInd[true]");

        assertArrayEquals(new byte[] { 0x01, 0x00, (byte) 0xFC, 0x03, (byte) 0xAB, 0x48, 0x05 },
                headset.received().get(0));
        assertEquals(5, headset.volume);
        assertTrue(headset.cameraFunction);
    }

    @Test
    public void multiByteFieldsAreReadMostSignificantFirst() throws Exception {
        // Values above 255 test the byte order: 70000 needs three bytes and 260 needs two. The
        // device info's last field, 196868, equals 3 × 65536 + 260.
        headset.version = new int[] { 2, 3, 260 };
        headset.keyCounters[0] = 70000;
        headset.keyCounters[7] = 3;
        link.readDeviceInfo();
        link.readKeyCounters();
        link.getFwVersion();

        assertEquals("OnReadDeviceInfoInd[1;10;86;256;2;196868]", recorder.await("OnReadDeviceInfoInd"));
        assertEquals("OnReadKeyCountersInd[70000;0;0;0;0;0;0;3;0]",
                recorder.await("OnReadKeyCountersInd"));
        assertEquals("OnGetFwVersion[2.3.260.0]", recorder.await("OnGetFwVersion["));
    }

    @Test
    public void aclLengthIsReadLowByteFirst() throws Exception {
        link.setAclEventListener(recorder.listener(OnLorvevelAclEventListener.class));
        // Length bytes 06 01 read low byte first give 0x0106 = 262, so the packet is 5 header
        // bytes + 262 = 267 bytes. Read high byte first they would give 0x0601, and these bytes
        // would not form a whole packet.
        byte[] answer = new byte[5 + 0x0106];
        answer[0] = 0x02;
        answer[2] = 0x0F;
        answer[3] = 0x06;
        answer[4] = 0x01;
        answer[5] = 0x09;
        answer[6] = 0x04;
        headset.send(answer);

        // The recorded call has one comma-separated part per byte, so the whole 267-byte packet
        // reached OnAclReadResp.
        String call = recorder.await("OnAclReadResp");
        assertEquals(answer.length, call.split(",").length);
    }
}
