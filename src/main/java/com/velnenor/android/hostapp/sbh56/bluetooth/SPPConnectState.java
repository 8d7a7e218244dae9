package com.velnenor.android.hostapp.sbh56.bluetooth;

/**
 * Interface fields are implicitly public static final. STATE_NONE is 0; the other states count up
 * from 1.
 */
public interface SPPConnectState {
	/** Notify other that device is ready to connect */
	static final int STATE_LISTEN = 1;
	/** Notify other that device is trying to connect to other devices, e.g connecting to SBH56 device */
	static final int STATE_CONNECTING = 2;
	/** Notify other that device has connected successful to a SBH56 device */
	static final int STATE_CONNECTED = 3;
	static final int STATE_NONE = 0;
}
