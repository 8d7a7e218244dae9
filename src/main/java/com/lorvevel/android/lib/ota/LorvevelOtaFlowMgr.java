/*
 * Drives a headset firmware update as a chain of steps, where mStep names the answer awaited and
 * each answer, handled on the main thread, sends the next command. The order is: version, DSP
 * suspend, flash inquiry, init, boot code check, unlock, an erase and polling loop for each
 * region, then one program command per page. The boot code check reports through mHandler
 * messages, and its result decides whether the boot code region is rewritten along with the image.
 * Failed or short answers resend the last command a limited number of times, and fail resumes the
 * DSP and reports through the listener. The caller finishes with applyOTA after OnOtaStartApplyUI.
 */
package com.lorvevel.android.lib.ota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lorvevel.android.lib.spp.LorvevelLink;
import com.lorvevel.android.lib.spp.mmi.LorvevelMMICmd;
import com.lorvevel.android.lib.util.Common;
import com.lorvevel.android.lib.util.Converter;
import com.lorvevel.android.lib.util.FileUtils;
import com.lorvevel.android.lib.util.flash.FM25Q08A;
import com.lorvevel.android.lib.util.flash.FlashType;
import com.lorvevel.android.lib.util.flash.GD25Q128C;
import com.lorvevel.android.lib.util.flash.GD25Q32C;
import com.lorvevel.android.lib.util.flash.GD25Q64C;
import com.lorvevel.android.lib.util.flash.IFlashInfo;
import com.lorvevel.android.lib.util.flash.MD25D80;
import com.lorvevel.android.lib.util.flash.MX25L8035E;
import com.lorvevel.android.lib.util.flash.MX25R1635F;
import com.lorvevel.android.lib.util.flash.MX25R3235F;
import com.lorvevel.android.lib.util.flash.MX25U8033E;
import com.lorvevel.android.lib.util.ota.ACL_OGF;
import com.lorvevel.android.lib.util.ota.LorvevelOtaLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a firmware update over the link. Every step waits for the headset's answer to the one
 * before; the flow runs on the main thread.
 *
 * ACL commands, phone to headset: 02 00 0F LEN_LO LEN_HI OCF 04 params..., LEN = 2 + params.
 *   17 inquiry, 01 / 19 internal / external init, 12 unlock, 20 erase polling: no params
 *   05 / 1A internal / external erase: address (3 bytes) and size (3 bytes), most significant first
 *   08 / 1B internal / external program: address (3 bytes) and at most PAGE_SIZE data bytes
 *   09 read: address (3 bytes) and length (2 bytes) (ACL_CHECK_FW_VERSION)
 *   11 lock, then 0E apply: no params and no answer; the headset boots the image and restarts
 * ACL answers, headset to phone: 02 00 0F LEN_LO LEN_HI 30 00 OCF 04 STATUS data...
 *   STATUS 00 is success. Inquiry data: flash type (ACL_RET), maker id, memory type, density.
 *   Polling data: 01 while the erase runs, 00 when it is done.
 *   The read answer instead: 02 00 0F LEN_LO LEN_HI 09 04 STATUS A2 A1 A0 data...
 *
 * Flash layout: the boot code at 0 (BOOT_CODE_SIZE bytes), the firmware image at FW_ADDR.
 */
public class LorvevelOtaFlowMgr {
    private static final String TAG = "LorvevelOtaFlowMgr";

    /**
     * Both files are read from the app's files directory; the setters replace these names.
     */
    public static final String UPDATE_BOOT_CODE_NAME = "bootcode.bootcode";
    public static final String UPDATE_FW_NAME = "update.bin";

    public static final int BOOT_CODE_SIZE = 0x2000;
    public static final int FW_ADDR = 0x10000;
    public static final int PAGE_SIZE = 256;
    /**
     * Erase sizes are rounded up to whole multiples of this many bytes.
     */
    private static final int ERASE_UNIT = 0x1000;
    /**
     * The fifth failed answer in a row for a step ends the update, so a command is sent at most
     * five times.
     */
    private static final int MAX_RETRY = 5;

    public static final byte OCF_INQUIRY = 0x17;
    public static final byte OCF_IN_INIT = 0x01;
    public static final byte OCF_EX_INIT = 0x19;
    public static final byte OCF_UNLOCK = 0x12;
    public static final byte OCF_IN_ERASE = 0x05;
    public static final byte OCF_EX_ERASE = 0x1A;
    public static final byte OCF_POLLING = 0x20;
    public static final byte OCF_IN_PROGRAM = 0x08;
    public static final byte OCF_EX_PROGRAM = 0x1B;
    public static final byte OCF_LOCK = 0x11;
    public static final byte OCF_APPLY = 0x0E;

    /**
     * In an answer 02 00 0F LEN_LO LEN_HI 30 00 OCF 04 STATUS data, the status is byte 9 and the
     * data starts at byte 10.
     */
    private static final int STATUS_INDEX = 9;
    private static final int DATA_INDEX = 10;

    /**
     * Values of msg.what that mHandler passes to onBootCodeCheckMessage.
     */
    static final int MSG_BOOT_CODE_EQUAL = 13;
    static final int MSG_BOOT_CODE_DIFFERENT = 14;
    static final int MSG_CHUNK_READ = 20;

    /**
     * An inquiry answer is matched against the maker id, memory type and density of each entry.
     */
    private static final IFlashInfo[] FLASH_TABLE = { new FM25Q08A(), new GD25Q128C(),
            new GD25Q32C(), new GD25Q64C(), new MD25D80(), new MX25L8035E(), new MX25R1635F(),
            new MX25R3235F(), new MX25U8033E() };

    private enum Step {
        IDLE, VERSION, SUSPEND, INQUIRY, INIT, CHECK_BOOT_CODE, UNLOCK, ERASE, POLLING, PROGRAM,
        WAIT_APPLY, ENDED
    }

    private final Context mCtx;
    private final OnLorvevelOtaEventListener mListener;
    private final Handler mHandler;

    private String mBootcodeFileName = UPDATE_BOOT_CODE_NAME;
    private String mBinFileName = UPDATE_FW_NAME;

    private LorvevelLink mLink;
    private Step mStep = Step.IDLE;
    /**
     * Kept so retry and erase polling can resend exactly the command last sent.
     */
    private byte[] mLastCmd;
    /**
     * Counts failed answers in a row for the current step; each success answer resets it.
     */
    private int mRetryCnt;
    /**
     * Chooses the internal or the external OCF for init, erase and program.
     */
    private boolean mIsExternal;
    private ACL_CHECK_FW_VERSION mBootCodeCheck;

    /**
     * Erase ranges are {address, size} pairs, used from the front; each page holds a 3-byte
     * address and up to PAGE_SIZE data bytes.
     */
    private final List<int[]> mEraseRanges = new ArrayList<int[]>();
    private final List<byte[]> mPages = new ArrayList<byte[]>();
    private int mPageIdx;
    /**
     * The last whole percent reported, so the listener only gets the increase.
     */
    private int mProgress;

    public LorvevelOtaFlowMgr(Context ctx, OnLorvevelOtaEventListener listener) {
        mCtx = ctx;
        mListener = listener;
        LorvevelOtaLog.setLogDir(ctx.getFilesDir());
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Every message reaching this handler comes from the boot code check.
                onBootCodeCheckMessage(msg.what);
            }
        };
    }

    public void setBootcodeFileName(String name) {
        mBootcodeFileName = name;
    }

    public void setBinFileName(String name) {
        mBinFileName = name;
    }

    /**
     * Starts the update: the headset's version is asked and logged, its audio suspended and the
     * link's MMI traffic held off until the update ends.
     */
    public void startOTA(LorvevelLink link) {
        mLink = link;
        link.setAclEventListener(mAclListener);
        link.setOnOtaGetFwVersion(new OnOtaGetFwVersionListener() {
            @Override
            public void OnGetFwVersion(final String fwVersion) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An indication that arrives outside the version step, for example after a
                        // failure, does not restart the flow.
                        if (mStep != Step.VERSION)
                            return;
                        LorvevelOtaLog.LogToFile("DEVICE FW VERSION: " + fwVersion + "\n");
                        suspend();
                    }
                });
            }
        });
        mStep = Step.VERSION;
        LorvevelOtaLog.LogToFile("OTA START\n");
        link.getFwVersion();
    }

    /**
     * Tells the headset to boot the programmed image; it restarts and the link drops.
     */
    public void applyOTA() {
        LorvevelOtaLog.LogToFile("OTA APPLY\n");
        // Setting ENDED first drops any answer still posted for an earlier step.
        mStep = Step.ENDED;
        unregister();
        // Neither command has an answer to wait for, so both go out at once and the send results
        // are ignored.
        mLink.sendCommand(aclCmd(OCF_LOCK, new byte[0]));
        mLink.sendCommand(aclCmd(OCF_APPLY, new byte[0]));
        mLink.filterMmiSendForOta(false);
    }

    private void suspend() {
        mStep = Step.SUSPEND;
        // MMI sends are held off and the queue is emptied so no other command reaches the headset
        // during the ACL steps.
        mLink.filterMmiSendForOta(true);
        mLink.clearMmiQueue();
        IntentFilter filter = new IntentFilter("DSP_SUSPEND_PACKET");
        // RECEIVER_NOT_EXPORTED exists from Android 13; there it limits the receiver to broadcasts
        // from inside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mCtx.registerReceiver(mSuspendReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mCtx.registerReceiver(mSuspendReceiver, filter);
        }
        LorvevelOtaLog.LogToFile("DSP SUSPEND\n");
        mLink.sendCommand(LorvevelMMICmd.DSP_SUSPEND);
    }

    private final BroadcastReceiver mSuspendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] resp = intent.getByteArrayExtra("DSP_SUSPEND_RESP");
            if (mStep != Step.SUSPEND || resp == null)
                return;
            // Success needs byte 5 of the response to be 00; a short or non-zero response ends the
            // update.
            if (resp.length > 5 && resp[5] == 0x00) {
                LorvevelOtaLog.LogToFile("INQUIRY SEND\n");
                send(Step.INQUIRY, aclCmd(OCF_INQUIRY, new byte[0]));
            } else {
                fail("DSP suspend");
            }
        }
    };

    private void unregister() {
        try {
            mCtx.unregisterReceiver(mSuspendReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "suspend receiver not registered");
        }
    }

    private final OnLorvevelAclEventListener mAclListener = new OnLorvevelAclEventListener() {
        @Override
        public void OnAclReadResp(byte[] packet) {
            post(Step.CHECK_BOOT_CODE, packet);
        }

        @Override
        public void OnAclInquiryResp(byte[] packet) {
            post(Step.INQUIRY, packet);
        }

        @Override
        public void OnAclInternalInitResp(byte[] packet) {
            post(Step.INIT, packet);
        }

        @Override
        public void OnAclExInitResp(byte[] packet) {
            post(Step.INIT, packet);
        }

        // No step waits for this answer, so it is dropped.
        @Override
        public void OnAclRegResp(byte[] packet) {
        }

        @Override
        public void OnAclUnlockResp(byte[] packet) {
            post(Step.UNLOCK, packet);
        }

        @Override
        public void OnAclInternalEraseResp(byte[] packet) {
            post(Step.ERASE, packet);
        }

        @Override
        public void OnAclExternalEraseResp(byte[] packet) {
            post(Step.ERASE, packet);
        }

        @Override
        public void OnAclErasePollingResp(byte[] packet) {
            post(Step.POLLING, packet);
        }

        @Override
        public void OnAclInternalProgramResp(byte[] packet) {
            post(Step.PROGRAM, packet);
        }

        @Override
        public void OnAclExternalProgramResp(byte[] packet) {
            post(Step.PROGRAM, packet);
        }
    };

    /**
     * Answers arrive on the link's reader thread; each is handled on the main thread, and only
     * when it answers the step in progress.
     */
    private void post(final Step step, final byte[] packet) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // An answer for any other step, such as a late duplicate after a retry, is
                // dropped.
                if (mStep == step)
                    onAnswer(packet);
            }
        });
    }

    private void onAnswer(byte[] packet) {
        LorvevelOtaLog.LogToFile(mStep + " RECEIVE: " + Converter.byte2HexStr(packet) + "\n");
        if (mStep == Step.CHECK_BOOT_CODE) {
            // The read answer has a different layout, with its status at byte 7, so the status
            // check below does not apply to it.
            mBootCodeCheck.handleResp(packet);
            return;
        }
        // A short answer or a non-zero status counts as a failure of the current step.
        if (packet.length <= STATUS_INDEX || packet[STATUS_INDEX] != 0x00) {
            retry();
            return;
        }
        mRetryCnt = 0;
        switch (mStep) {
            case INQUIRY:
                onInquiry(packet);
                break;
            case INIT:
                // Internal and external init answers both land here; the boot code check then runs
                // and reports through mHandler.
                mBootCodeCheck = new ACL_CHECK_FW_VERSION(mCtx, mHandler, mLink);
                mStep = Step.CHECK_BOOT_CODE;
                mBootCodeCheck.SendCmd();
                break;
            case UNLOCK:
                mStep = Step.ERASE;
                sendErase();
                break;
            case ERASE:
                // An erase answer only means the erase started; polling tells when it finishes.
                send(Step.POLLING, aclCmd(OCF_POLLING, new byte[0]));
                break;
            case POLLING:
                // A data byte of 01 means the erase is still running, so the same polling command
                // is sent again, without counting as a retry.
                if (packet.length > DATA_INDEX && packet[DATA_INDEX] != 0x00) {
                    send(Step.POLLING, mLastCmd);
                } else if (mEraseRanges.isEmpty()) {
                    mPageIdx = 0;
                    mProgress = 0;
                    sendPage();
                } else {
                    mStep = Step.ERASE;
                    sendErase();
                }
                break;
            case PROGRAM:
                onPageWritten();
                break;
            default:
                break;
        }
    }

    private void onInquiry(byte[] packet) {
        // The flash type, maker id, memory type and density take bytes 10 to 13, so at least 14
        // bytes are needed.
        if (packet.length < DATA_INDEX + 4) {
            fail("inquiry");
            return;
        }
        mIsExternal = packet[DATA_INDEX] == FlashType.EXTERNAL;
        IFlashInfo chip = null;
        // The loop has no break, so if several entries matched, the last one in the table would be
        // used.
        for (IFlashInfo info : FLASH_TABLE) {
            if (info.MafID() == packet[DATA_INDEX + 1] && info.MemoryType() == packet[DATA_INDEX + 2]
                    && info.MemoryDesity() == packet[DATA_INDEX + 3])
                chip = info;
        }
        if (chip == null) {
            fail("unknown flash");
            return;
        }
        LorvevelOtaLog.LogToFile("FLASH: " + chip.getClass().getSimpleName() + " " + chip.Size()
                + (mIsExternal ? " external\n" : " internal\n"));
        send(Step.INIT, aclCmd(mIsExternal ? OCF_EX_INIT : OCF_IN_INIT, new byte[0]));
    }

    /**
     * The boot code check's Handler messages: the image is programmed either way, the boot code
     * only when it differs from the headset's.
     */
    private void onBootCodeCheckMessage(int what) {
        // MSG_CHUNK_READ only marks progress within the check; messages that arrive after the flow
        // has left this step are ignored.
        if (mStep != Step.CHECK_BOOT_CODE || what == MSG_CHUNK_READ)
            return;
        LorvevelOtaLog.LogToFile("BOOT CODE " + (what == MSG_BOOT_CODE_EQUAL ? "EQUAL" : "DIFFERENT")
                + "\n");
        // the check has ended and removed its own receiver
        mBootCodeCheck = null;
        mEraseRanges.clear();
        mPages.clear();
        try {
            // The boot code region is queued ahead of the image, so it is erased first and
            // programmed first.
            if (what == MSG_BOOT_CODE_DIFFERENT) {
                addRegion(0, readFile(mBootcodeFileName));
            }
            addRegion(FW_ADDR, readFile(mBinFileName));
        } catch (IOException e) {
            fail("file " + e.getMessage());
            return;
        }
        send(Step.UNLOCK, aclCmd(OCF_UNLOCK, new byte[0]));
    }

    private byte[] readFile(String name) throws IOException {
        return FileUtils.readAll(new File(mCtx.getFilesDir(), name));
    }

    private void addRegion(int addr, byte[] data) {
        // Rounds up to the erase unit: a 5000-byte file gives (5000 + 4095) / 4096 * 4096 = 8192
        // bytes to erase.
        int size = (data.length + ERASE_UNIT - 1) / ERASE_UNIT * ERASE_UNIT;
        mEraseRanges.add(new int[] { addr, size });
        // A 5000-byte image at 0x10000 gives 20 pages, 19 of 256 bytes and a last one of 136,
        // addressed 0x10000, 0x10100 and so on.
        for (int off = 0; off < data.length; off += PAGE_SIZE) {
            int count = Math.min(PAGE_SIZE, data.length - off);
            byte[] params = new byte[3 + count];
            put24(params, 0, addr + off);
            System.arraycopy(data, off, params, 3, count);
            mPages.add(params);
        }
    }

    private void sendErase() {
        // Ranges are taken from the front, in the order addRegion queued them.
        int[] range = mEraseRanges.remove(0);
        byte[] params = new byte[6];
        put24(params, 0, range[0]);
        put24(params, 3, range[1]);
        send(Step.ERASE, aclCmd(mIsExternal ? OCF_EX_ERASE : OCF_IN_ERASE, params));
    }

    private void sendPage() {
        send(Step.PROGRAM, aclCmd(mIsExternal ? OCF_EX_PROGRAM : OCF_IN_PROGRAM,
                mPages.get(mPageIdx)));
    }

    private void onPageWritten() {
        mPageIdx++;
        // Progress over all pages of both regions, in whole percent. With 300 pages the third page
        // gives 1 and the call reports 1; the last page always gives 100.
        int progress = mPageIdx * 100 / mPages.size();
        if (progress > mProgress) {
            mListener.OnUpdateProgressbar(progress - mProgress);
            mProgress = progress;
        }
        if (mPageIdx < mPages.size()) {
            sendPage();
        } else {
            LorvevelOtaLog.LogToFile("PROGRAM DONE\n");
            mStep = Step.WAIT_APPLY;
            mListener.OnOtaStartApplyUI();
        }
    }

    /** Three bytes of value at params[at], most significant first. */
    private static void put24(byte[] params, int at, int value) {
        byte[] a = Converter.intToByteArray(value);
        params[at] = a[2];
        params[at + 1] = a[1];
        params[at + 2] = a[0];
    }

    private void send(Step step, byte[] cmd) {
        // The step is set before the command goes out, so the answer is matched to it in post.
        mStep = step;
        mLastCmd = cmd;
        LorvevelOtaLog.LogToFile(step + " SEND: " + Converter.byte2HexStr(cmd, Math.min(cmd.length, 16))
                + "\n");
        // A negative result from the link ends the update without waiting for an answer.
        if (mLink.sendCommand(cmd) < 0)
            fail(step + " send");
    }

    private void retry() {
        mRetryCnt++;
        LorvevelOtaLog.LogToFile(mStep + " RETRY CNT: " + mRetryCnt + "\n");
        // The first four failures each resend mLastCmd; the fifth ends the update.
        if (mRetryCnt >= MAX_RETRY)
            fail(mStep.toString());
        else
            send(mStep, mLastCmd);
    }

    private void fail(String reason) {
        LorvevelOtaLog.LogToFile("OTA FAIL: " + reason + "\n");
        // ENDED makes post drop every later answer; the receivers are removed so no suspend or
        // boot code result restarts the flow.
        mStep = Step.ENDED;
        unregister();
        if (mBootCodeCheck != null)
            mBootCodeCheck.unregisterReceiver();
        // Undoes the DSP suspend and releases the MMI filter set in suspend.
        mLink.sendCommand(LorvevelMMICmd.DSP_RESUME);
        mLink.filterMmiSendForOta(false);
        mListener.OnOtaResult(false, reason);
    }

    /**
     * An ACL command: 02 00 0F LEN_LO LEN_HI OCF 04 params...
     */
    private static byte[] aclCmd(byte ocf, byte[] params) {
        // Every flash command goes in the ACL_VCMD group with all of params.
        return Common.combineAclCmd(ocf, ACL_OGF.ACL_VCMD, params, 0, params.length);
    }
}
