/*
 * Drives the caller-name manager end to end under Robolectric. A Headset at a fixed address
 * answers a real LorvevelLink, while phone state, contacts, text-to-speech and the accelerometer
 * are shadowed. Each test checks what is spoken and which ACL-form caller-name packets reach the
 * headset. Holding the headset's answers shows that the manager sends one packet and waits for its
 * answer before sending the next.
 */
package com.lorvevel.android.lib.callerName;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.text.SpannableString;

import com.lorvevel.android.lib.nls.SNSMsgParser;
import com.lorvevel.android.lib.nls.SNSNotificationService;
import com.lorvevel.android.lib.spp.LorvevelLink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;

import standin.Contacts;
import standin.Headset;

@RunWith(RobolectricTestRunner.class)
public class LorvevelCallerNameManagerTest {
    private static final String ADDRESS = "8C:DE:52:10:56:03";

    private final Application app = RuntimeEnvironment.getApplication();
    private Headset headset;
    private LorvevelLink link;
    private LorvevelCallerNameManager manager;
    private TelephonyManager telephony;
    private SensorManager sensors;

    /**
     * Permissions, Bluetooth, the accelerometer and a connected link are set up before the manager
     * is built with that link. Text-to-speech init and file synthesis are then made to succeed so
     * that later rings can produce audio.
     */
    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        Contacts.install();
        headset = Headset.install(ADDRESS);
        headset.callerName = true;
        link = new LorvevelLink(app);
        assertTrue(link.connect(ADDRESS));

        manager = new LorvevelCallerNameManager(link, app);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        tts.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        idle();
    }

    @After
    public void tearDown() {
        link.disconnect();
    }

    /**
     * Runs tasks waiting on the main looper; callbacks posted there only run when this is called.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastSpoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
                .getLastSynthesizeToFileText();
    }

    /** The OCFs of the caller-name packets the headset got, in order. */
    private List<Integer> callerNamePackets() {
        // Keeps ACL-form packets (first byte 0x02) whose group byte at index 6 is 0x07, and takes
        // the OCF from index 5, the layout Common.combineAclCmd builds.
        List<Integer> ocfs = new ArrayList<>();
        for (byte[] p : headset.received())
            if (p[0] == 0x02 && p[6] == 0x07)
                ocfs.add((int) p[5]);
        return ocfs;
    }

    /**
     * Polls for up to 2000 rounds of 5 ms, about 10 s, idling the main looper each round. The
     * closing 100 ms sleep and idle let packets sent after the audio arrive before the caller
     * checks them.
     */
    private void awaitAudio(int count) throws InterruptedException {
        for (int i = 0; i < 2000 && headset.callerNameAudio.size() < count; i++) {
            idle();
            Thread.sleep(5);
        }
        assertEquals(count, headset.callerNameAudio.size());
        Thread.sleep(100);
        idle();
    }

    private void awaitPackets(int count) throws InterruptedException {
        for (int i = 0; i < 2000 && callerNamePackets().size() < count; i++) {
            idle();
            Thread.sleep(5);
        }
        assertEquals(count, callerNamePackets().size());
    }

    @Test
    public void contactNameIsSentPacketByPacket() throws Exception {
        // The stored number has spaces and the ringing number has none, so a plain string
        // comparison would not find Alice.
        Contacts.add("Alice", "+886 912 345 678");
        // With answers held, only the first packet may leave; the extra 50 ms wait proves the
        // second one waits for an answer.
        headset.holdAnswers(true);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+886912345678");
        idle();

        assertEquals("Alice", lastSpoken());
        awaitPackets(1);
        Thread.sleep(50);
        idle();
        assertEquals(1, callerNamePackets().size());

        headset.holdAnswers(false);
        awaitAudio(1);
        // Once answers flow, the headset gets the name plus a newline as its audio, and OCFs 1, 2
        // and 3 in that order.
        assertEquals("Alice\n", new String(headset.callerNameAudio.get(0)));
        List<Integer> expected = new ArrayList<>();
        expected.add(1);
        expected.add(2);
        expected.add(3);
        assertEquals(expected, callerNamePackets());
    }

    @Test
    public void unknownNumberIsReadAsDigitsUntilTheCallIsAnswered() throws Exception {
        headset.holdAnswers(true);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0912");
        idle();
        // A number with no contact is spoken digit by digit, each digit followed by a space.
        assertEquals("0 9 1 2 ", lastSpoken());
        awaitPackets(1);

        // Going off-hook while the number is read out sends OCF 4 as the second packet, and the
        // headset stops reading out.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "0912");
        idle();
        headset.holdAnswers(false);
        awaitPackets(2);
        assertEquals(Integer.valueOf(4), callerNamePackets().get(1));
        assertFalse(headset.isReadingOut());

        // After unregistering, a new ring changes neither the last spoken text nor the packet
        // count.
        manager.unregisterPhoneListner();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0987");
        idle();
        Thread.sleep(50);
        idle();
        assertEquals("0 9 1 2 ", lastSpoken());
        assertEquals(2, callerNamePackets().size());
    }

    @Test
    public void lineMessageIsReadOutAndDisplayDownStopsIt() throws Exception {
        SNSNotificationService service = Robolectric.setupService(SNSNotificationService.class);
        Notification n = new Notification();
        n.extras.putCharSequence(Notification.EXTRA_TITLE, new SpannableString("Bob"));
        n.extras.putString(Notification.EXTRA_TEXT, "hello");
        // Posts a notification from SNSMsgParser.PKG_NAME_LINE titled Bob with text hello; the
        // first line of the resulting audio is the title.
        service.onNotificationPosted(new StatusBarNotification(SNSMsgParser.PKG_NAME_LINE,
                SNSMsgParser.PKG_NAME_LINE, 1, null, 0, 0, n, Process.myUserHandle(), null, 0));
        idle();
        awaitAudio(1);
        assertEquals("Bob", new String(headset.callerNameAudio.get(0)).split("\n")[0]);

        headset.holdAnswers(true);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0912");
        idle();
        // Four packets by now: the message's packets plus the call's first one, with answers held.
        awaitPackets(4);
        SensorEventListener facing = shadowOf(sensors).getListeners().get(0);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        facing.onAccuracyChanged(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        // A reading of z = -9.8 with no x or y puts gravity along negative z, so the phone lies
        // screen down. The first registered sensor listener is taken as the manager's.
        facing.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer,
                new float[] { 0f, 0f, -9.8f }).build());
        idle();
        headset.holdAnswers(false);
        // The fifth packet is OCF 4, the same one an answered call sends, so turning the display
        // down ends the read-out.
        awaitPackets(5);
        assertEquals(Integer.valueOf(4), callerNamePackets().get(4));
    }
}
