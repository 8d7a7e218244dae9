/*
 * Reads an incoming caller's contact name (or the number), or the text of an SNS broadcast, out on
 * the headset. The text is split into runs by LongStrPsr, each run is synthesised to its own WAV
 * file, and the files are joined into one byte array. That array then goes to the headset as a
 * START packet, DATA packets and an END packet, each sent only after the headset's success answer
 * to the one before. A generation counter ties TextToSpeech callbacks to the read-out that started
 * them, and stopReadOut ends a read-out from any source: call state, the display listener, a
 * headset event or a failure.
 */
package com.lorvevel.android.lib.callerName;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.lorvevel.android.lib.motion.DisplayFacingManager;
import com.lorvevel.android.lib.nls.SNSNotificationService;
import com.lorvevel.android.lib.spp.LorvevelLink;
import com.lorvevel.android.lib.spp.PacketParser.CallerNamePacketDispatcher;
import com.lorvevel.android.lib.spp.mmi.OnLorvevelCallerNameEventListener;
import com.lorvevel.android.lib.ttswavprocessor.LongStrPsr;
import com.lorvevel.android.lib.ttswavprocessor.StrInfo;
import com.lorvevel.android.lib.util.Common;
import com.lorvevel.android.lib.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Reads out the caller's name on the headset: an incoming call's contact name (or number), or an
 * SNS message, is synthesised run by run with TextToSpeech and the audio is sent to the headset in
 * the caller-name packets CallerNamePacketDispatcher documents, each after the headset's answer to
 * the one before. Everything runs on the main thread.
 */
public class LorvevelCallerNameManager {
    private static final String TAG = "LorvevelCallerNameManager";
    /**
     * Prefix of the utterance ids and cache file names: run 2 of generation 7 has the id
     * "callername_7_2" and the file "callername_2.wav".
     */
    private static final String UTTERANCE = "callername_";

    private final LorvevelLink mLink;
    private final Context mCtx;
    /**
     * TextToSpeech and headset callbacks are posted to this main-thread handler before they touch
     * any read-out state.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final TelephonyManager mTelephonyManager;
    private final DisplayFacingManager mDisplayFacingManager;
    private final TextToSpeech mTts;

    /**
     * Set only by an onInit status of SUCCESS; before that a text waits in mPendingText, and
     * onTtsInit replays only the latest one.
     */
    private boolean mIsTtsReady;
    private String mPendingText;

    /** Raised by each read-out, so the callbacks of an earlier one are ignored. */
    private int mGeneration;
    /**
     * mRuns is null when no synthesis is waiting, mRunsDone counts the onDone callbacks of the
     * current generation, and mAudio is the joined WAV bytes, of which mSentBytes have gone out in
     * DATA packets.
     */
    private List<StrInfo> mRuns;
    private int mRunsDone;
    private byte[] mAudio;
    private int mSentBytes;
    /**
     * True from the START packet until stopReadOut, so only a read-out the headset knows of gets a
     * STOP and takes answers.
     */
    private boolean mIsSending;

    public LorvevelCallerNameManager(LorvevelLink link, Context ctx) {
        mLink = link;
        // The application context keeps the manager from holding on to an activity.
        mCtx = ctx.getApplicationContext();
        mLink.setOnCallerNameEventListener(mCallerNameEventListener);

        mDisplayFacingManager = new DisplayFacingManager(mCtx);

        mTts = new TextToSpeech(mCtx, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(final int status) {
                // onInit is not assumed to arrive on the main thread, so the status is handed to
                // mHandler.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onTtsInit(status);
                    }
                });
            }
        });
        mTts.setOnUtteranceProgressListener(mUtteranceListener);

        mTelephonyManager = (TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        LocalBroadcastManager.getInstance(mCtx).registerReceiver(mSnsReceiver,
                new IntentFilter(SNSNotificationService.ACTION_SNS_INCOMING));
    }

    /**
     * Stops the phone listener and everything the manager started.
     */
    public void unregisterPhoneListner() {
        // Runs before the TTS shutdown and the removal of the link listener, so a read-out in
        // progress can still be stopped and the headset told.
        stopReadOut(true);
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        LocalBroadcastManager.getInstance(mCtx).unregisterReceiver(mSnsReceiver);
        mLink.setOnCallerNameEventListener(null);
        mTts.shutdown();
        mIsTtsReady = false;
        mPendingText = null;
    }

    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.d(TAG, "call state: " + state);
            // A ringing call with a number starts a read-out; any other state ends the one in
            // progress and sends STOP when audio is being sent.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (!TextUtils.isEmpty(incomingNumber))
                    readOut(lookUpName(incomingNumber));
            } else {
                stopReadOut(true);
            }
        }
    };

    private final BroadcastReceiver mSnsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String text = intent.getStringExtra(SNSNotificationService.EXTRA_SNS_TEXT);
            if (!TextUtils.isEmpty(text))
                readOut(text);
        }
    };

    /**
     * The contact's name for the number, or the number when no contact has it.
     */
    private String lookUpName(String number) {
        // PhoneLookup matches the encoded number against stored contacts; the first row's display
        // name wins, and an empty name counts as no match.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        try (Cursor c = mCtx.getContentResolver().query(uri,
                new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst() && !TextUtils.isEmpty(c.getString(0)))
                return c.getString(0);
        } catch (RuntimeException e) {
            Log.d(TAG, "contact lookup failed: " + e.getMessage());
        }
        return number;
    }

    private void onTtsInit(int status) {
        mIsTtsReady = status == TextToSpeech.SUCCESS;
        if (mIsTtsReady && mPendingText != null) {
            String text = mPendingText;
            mPendingText = null;
            readOut(text);
        }
    }

    private void readOut(String text) {
        // Ends any earlier read-out first, which also clears an older pending text, so only the
        // newest text is read or kept waiting.
        stopReadOut(true);
        if (!mIsTtsReady) {
            mPendingText = text;
            return;
        }
        // A second increment after the one in stopReadOut; the ids queued below carry this value.
        mGeneration++;
        mRuns = LongStrPsr.toStrInfoList(text);
        mRunsDone = 0;
        // The display listener is active only while a read-out runs; stopReadOut removes it.
        mDisplayFacingManager.startListening(mDisplayListener);
        for (int i = 0; i < mRuns.size(); i++) {
            StrInfo run = mRuns.get(i);
            mTts.setLanguage(run.Lang);
            // Every run is queued at once, each with its own Lang and its own file, and each
            // finishes with an onDone or onError.
            mTts.synthesizeToFile(run.Content, null, runFile(i), UTTERANCE + mGeneration + "_" + i);
        }
    }

    private File runFile(int i) {
        return new File(mCtx.getCacheDir(), UTTERANCE + i + ".wav");
    }

    private final UtteranceProgressListener mUtteranceListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(final String utteranceId) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onRunSynthesised(utteranceId);
                }
            });
        }

        @Override
        public void onError(String utteranceId) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "synthesis failed");
                    // A failure of any run ends the whole read-out; the headset has not yet
                    // received START, so no STOP is needed.
                    stopReadOut(false);
                }
            });
        }
    };

    private void onRunSynthesised(String utteranceId) {
        // Drops callbacks of stopped read-outs: after a stop the generation has moved on, so an id
        // like "callername_6_0" no longer matches the prefix "callername_7_".
        if (mRuns == null || !utteranceId.startsWith(UTTERANCE + mGeneration + "_"))
            return;
        mRunsDone++;
        // Counts callbacks, not which runs finished; the files are joined only after the last one.
        if (mRunsDone < mRuns.size())
            return;

        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        try {
            // Files are read in run order, whatever order the callbacks came in.
            for (int i = 0; i < mRuns.size(); i++)
                audio.write(FileUtils.readAll(runFile(i)));
        } catch (IOException e) {
            Log.d(TAG, "wave file unreadable: " + e.getMessage());
            stopReadOut(false);
            return;
        }
        mAudio = audio.toByteArray();
        mSentBytes = 0;
        mIsSending = true;
        int len = mAudio.length;
        // The length goes out in four bytes, most significant first: 1000 bytes become 00 00 03
        // E8.
        send(CallerNamePacketDispatcher.OCF_START,
                new byte[] { (byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len },
                0, 4);
    }

    private void send(byte ocf, byte[] params, int offset, int count) {
        mLink.sendCommand(Common.combineAclCmd(ocf, CallerNamePacketDispatcher.GROUP, params,
                offset, count));
    }

    /**
     * Called after each success answer to START or DATA. For 1000 bytes the answers trigger DATA
     * with 512 bytes at offset 0, then DATA with 488 at offset 512, then END.
     */
    private void sendNext() {
        if (mSentBytes < mAudio.length) {
            int count = Math.min(CallerNamePacketDispatcher.MAX_DATA_SIZE, mAudio.length - mSentBytes);
            int offset = mSentBytes;
            mSentBytes += count;
            send(CallerNamePacketDispatcher.OCF_DATA, mAudio, offset, count);
        } else {
            send(CallerNamePacketDispatcher.OCF_END, null, 0, 0);
        }
    }

    /**
     * Ends the read-out in progress; the headset is told to stop when it is taking audio and
     * tellHeadset is set.
     */
    private void stopReadOut(boolean tellHeadset) {
        // Raising the generation makes onRunSynthesised ignore any synthesis still finishing.
        mGeneration++;
        mRuns = null;
        mPendingText = null;
        mDisplayFacingManager.stopListening();
        // The engine is only stopped once it has initialised successfully.
        if (mIsTtsReady)
            mTts.stop();
        // STOP goes only to a headset that has already had START, and only when the stop comes
        // from the phone's side.
        if (mIsSending && tellHeadset)
            send(CallerNamePacketDispatcher.OCF_STOP, null, 0, 0);
        mIsSending = false;
        mAudio = null;
    }

    private final DisplayFacingManager.Listener mDisplayListener = new DisplayFacingManager.Listener() {
        @Override
        public void onDisplayFacingChanged(boolean isKeepTTS) {
            // A false value ends the read-out and tells the headset to stop.
            if (!isKeepTTS)
                stopReadOut(true);
        }
    };

    private final OnLorvevelCallerNameEventListener mCallerNameEventListener =
            new OnLorvevelCallerNameEventListener() {
        @Override
        public void OnReportSuccessResp(final byte ocf) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Answers that arrive after a stop, or before any START, are ignored.
                    if (!mIsSending)
                        return;
                    if (ocf == CallerNamePacketDispatcher.OCF_END) {
                        // The END answer closes the read-out; the headset already has all the
                        // audio, so it gets no STOP.
                        stopReadOut(false);
                    } else if (ocf == CallerNamePacketDispatcher.OCF_START
                            || ocf == CallerNamePacketDispatcher.OCF_DATA) {
                        sendNext();
                    }
                }
            });
        }

        @Override
        public void OnReportFailResp(byte ocf) {
            Log.d(TAG, "headset refused caller name packet " + ocf);
            postStop();
        }

        @Override
        public void OnReportEnterIncomingCall() {
            Log.d(TAG, "headset entered incoming call");
        }

        @Override
        public void OnReportExitIncomingCall() {
            postStop();
        }

        @Override
        public void OnReportStopResp() {
            postStop();
        }
    };

    /**
     * tellHeadset is false because the headset itself has refused a packet, left the call or
     * stopped.
     */
    private void postStop() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                stopReadOut(false);
            }
        });
    }
}
