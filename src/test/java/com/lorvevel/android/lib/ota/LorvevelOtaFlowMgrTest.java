/*
 * Runs the OTA flow manager against a Headset that keeps a flash array. The checks cover which ACL
 * program commands reach the headset, what lands in flash, the progress and result callbacks a
 * Recorder captures, and the log file. Each test writes the image and boot code into the app's
 * files directory before startOTA, then waits for the apply prompt or the result.
 */
package com.lorvevel.android.lib.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.lorvevel.android.lib.spp.LorvevelLink;
import com.lorvevel.android.lib.spp.mmi.OnLorvevelMmiEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import standin.Headset;
import testutil.Recorder;

@RunWith(RobolectricTestRunner.class)
public class LorvevelOtaFlowMgrTest {
    private static final String ADDRESS = "8C:DE:52:10:56:02";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    private Headset headset;
    private LorvevelLink link;
    private byte[] image;
    private byte[] bootCode;

    /**
     * The image is 1000 bytes of 0x5A headed by a version line. The boot code copies the start of
     * the headset's flash, so left unchanged it matches what is already there.
     */
    @Before
    public void connect() throws IOException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        headset = Headset.install(ADDRESS);
        link = new LorvevelLink(ctx);
        link.setOnMmiEventListener(recorder.listener(OnLorvevelMmiEventListener.class));
        assertTrue(link.connect(ADDRESS));
        image = new byte[1000];
        Arrays.fill(image, (byte) 0x5A);
        byte[] head = "SBH56_V1.0.6\n".getBytes();
        System.arraycopy(head, 0, image, 0, head.length);
        bootCode = Arrays.copyOf(headset.flash, Headset.BOOT_CODE_SIZE);
        write(LorvevelOtaFlowMgr.UPDATE_FW_NAME, image);
    }

    @After
    public void disconnect() {
        link.disconnect();
    }

    private void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), name))) {
            out.write(data);
        }
    }

    private LorvevelOtaFlowMgr start() {
        LorvevelOtaFlowMgr mgr = new LorvevelOtaFlowMgr(ctx,
                recorder.listener(OnLorvevelOtaEventListener.class));
        mgr.setBootcodeFileName("bootcode.bootcode");
        mgr.setBinFileName("update.bin");
        mgr.startOTA(link);
        return mgr;
    }

    /**
     * Counts ACL-form packets (first byte 0x02) whose OCF at index 5 equals ocf.
     */
    private int programCommands(int ocf) {
        int n = 0;
        for (byte[] p : headset.received())
            if (p[0] == 0x02 && p[5] == ocf)
                n++;
        return n;
    }

    @Test
    public void wholeUpdateWritesTheImageAndTheHeadsetRestartsOnIt() throws Exception {
        write(LorvevelOtaFlowMgr.UPDATE_BOOT_CODE_NAME, bootCode);
        LorvevelOtaFlowMgr mgr = start();
        recorder.await("OnOtaStartApplyUI");

        // The digits of every OnUpdateProgressbar call are summed, so the steps' increments must
        // add up to exactly 100.
        int sum = 0;
        for (String c : recorder.calls())
            if (c.startsWith("OnUpdateProgressbar"))
                sum += Integer.parseInt(c.replaceAll("\\D", ""));
        assertEquals(100, sum);
        // With matching boot code only the image is programmed: four commands for the 1000-byte
        // image and none for the boot code, against 32 + 4 when the boot code differs.
        assertEquals(4, programCommands(LorvevelOtaFlowMgr.OCF_IN_PROGRAM));
        String log = new String(java.nio.file.Files.readAllBytes(
                new File(ctx.getFilesDir(), "LorvevelOta.log").toPath()));
        assertTrue(log.contains("FLASH: MX25L8035E") && log.contains("PROGRAM DONE"));
        assertArrayEquals(image, Arrays.copyOfRange(headset.flash, Headset.FW_ADDR,
                Headset.FW_ADDR + image.length));

        // applyOTA restarts the headset once. After BOOT_TIME on the main looper it accepts a new
        // connection and reports the version from the image's head line, 1.0.6 as 1.0.6.0.
        mgr.applyOTA();
        assertEquals(1, headset.restarts);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Headset.BOOT_TIME));
        assertTrue(link.connect(ADDRESS));
        link.getFwVersion();
        assertEquals("OnGetFwVersionInd[1.0.6.0]", recorder.await("OnGetFwVersionInd[1.0.6"));
    }

    @Test
    public void differentBootCodeIsProgrammedToo() throws Exception {
        // One changed byte makes the boot code differ from flash, so it is programmed too: 32
        // commands on top of the image's 4, after which flash starts with it.
        bootCode[100] = 1;
        write(LorvevelOtaFlowMgr.UPDATE_BOOT_CODE_NAME, bootCode);
        start();
        recorder.await("OnOtaStartApplyUI");
        assertEquals(32 + 4, programCommands(LorvevelOtaFlowMgr.OCF_IN_PROGRAM));
        assertArrayEquals(bootCode, Arrays.copyOf(headset.flash, Headset.BOOT_CODE_SIZE));
    }

    @Test
    public void failedStepEndsTheUpdateWithoutApply() throws Exception {
        write(LorvevelOtaFlowMgr.UPDATE_BOOT_CODE_NAME, bootCode);
        // Every UNLOCK fails and the command is sent five times. OnOtaResult then reports false
        // with the step's name, and neither the apply prompt nor a restart follows.
        headset.failAclOcf = LorvevelOtaFlowMgr.OCF_UNLOCK;
        start();
        assertEquals("OnOtaResult[false, UNLOCK]", recorder.await("OnOtaResult"));
        assertEquals(5, programCommands(LorvevelOtaFlowMgr.OCF_UNLOCK));
        assertFalse(recorder.calls().contains("OnOtaStartApplyUI"));
        assertEquals(0, headset.restarts);
    }
}
