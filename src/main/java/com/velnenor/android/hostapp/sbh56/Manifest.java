package com.velnenor.android.hostapp.sbh56;

/**
 * This string must stay equal to the permission name declared in the manifest.
 */
public final class Manifest {
	public static final class permission {
		/** If declared, this is a permission requiring the holder to listen to local broadcast message. */
		public static final String RECEIVER_LOCAL_BROADCAST = "com.velnenor.android.hostapp.sbh56.RECEIVER_LOCAL_BROADCAST";
	}
}
