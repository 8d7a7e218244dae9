/*
 * Decodes a fixed-layout byte array of key counters into nine public int fields and renders them
 * as one ';'-separated line. The constructor reads eight 4-byte counters at offsets 0, 4, 8 and so
 * on through 28, each passed to Converter.BytesToInt with false, then one booting mode byte at
 * offset 32, logging every value under TAG as it goes.
 */
package com.lorvevel.android.lib.spp.mmi;

import android.util.Log;

import com.lorvevel.android.lib.util.Converter;

/**
 * The data wrapper of key counters
 */
public class KeyCounters {
    private static final String TAG = "KeyCounters";
    public final int CameraShutter;
    public final int SelfTimer;
    public final int LaunchCameraApp;
    public final int TalkWithLoudSpeaker;
    public final int TalkWithHeadphone;
    public final int MusicPlay;
    public final int BootingSingleModeCounter;
    public final int BootingMultiModeCounter;
    public final int BootingMode;

    /**
     * Construct a KeyCounters object
     *
     * @param data The parameters of key counters
     */
    public KeyCounters(byte[] data) {
        //CameraShutter
        byte[] realData = new byte[4];
        // data must hold at least 33 bytes; a shorter array makes one of the arraycopy calls or
        // the read at index 32 throw ArrayIndexOutOfBoundsException before any field is set. The
        // same 4-byte realData buffer is reused for every counter, which works because each copy
        // overwrites all four bytes.
        System.arraycopy(data, 0, realData, 0, 4);
        CameraShutter = Converter.BytesToInt(realData, false);
        Log.d(TAG, "CameraShutter: " + CameraShutter);
        //SelfTimer
        System.arraycopy(data, 4, realData, 0, 4);
        SelfTimer = Converter.BytesToInt(realData, false);
        Log.d(TAG, "SelfTimer: " + SelfTimer);
        //LaunchCameraApp
        System.arraycopy(data, 8, realData, 0, 4);
        LaunchCameraApp = Converter.BytesToInt(realData, false);
        Log.d(TAG, "LaunchCameraApp: " + LaunchCameraApp);
        //TalkWithLoudSpeaker
        System.arraycopy(data, 12, realData, 0, 4);
        TalkWithLoudSpeaker = Converter.BytesToInt(realData, false);
        Log.d(TAG, "TalkWithLoudSpeaker: " + TalkWithLoudSpeaker);
        //TalkWithHeadphone
        System.arraycopy(data, 16, realData, 0, 4);
        TalkWithHeadphone = Converter.BytesToInt(realData, false);
        Log.d(TAG, "TalkWithHeadphone: " + TalkWithHeadphone);
        //MusicPlay
        System.arraycopy(data, 20, realData, 0, 4);
        MusicPlay = Converter.BytesToInt(realData, false);
        Log.d(TAG, "MusicPlay: " + MusicPlay);
        //BootingSingleModeCounter
        System.arraycopy(data, 24, realData, 0, 4);
        BootingSingleModeCounter = Converter.BytesToInt(realData, false);
        Log.d(TAG, "BootingSingleModeCounter: " + BootingSingleModeCounter);
        //BootingMultiModeCounter
        System.arraycopy(data, 28, realData, 0, 4);
        // Bytes 28 to 31 hold the last counter, so the eight counters fill offsets 0 to 31 with no
        // gaps and BootingMode comes right after.
        BootingMultiModeCounter = Converter.BytesToInt(realData, false);
        Log.d(TAG, "BootingMultiModeCounter: " + BootingMultiModeCounter);
        //BootingMode
        BootingMode = data[32];
        Log.d(TAG, "BootingMode: " + BootingMode);
    }

    /**
     * Get the key counters as text.
     *
     * @return The key counters separated by ';'.
     */
    @Override
    public String toString() {
        // Values follow declaration order, nine values joined by eight separators, with
        // BootingMode last.
        return CameraShutter + ";" + SelfTimer + ";" + LaunchCameraApp + ";"
                + TalkWithLoudSpeaker + ";" + TalkWithHeadphone + ";" + MusicPlay + ";"
                + BootingSingleModeCounter + ";" + BootingMultiModeCounter + ";" + BootingMode;
    }
}
