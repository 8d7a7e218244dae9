package com.lorvevel.android.lib.spp.connection;

/**
 * The callback for the SPP link state; both run on the link's reader thread.
 */
public interface OnLorvevelSppStateListener {
    /**
     * The reader thread of a new link has started.
     */
    void OnConnected();

    /**
     * The link was closed, by the device or by disconnect().
     */
    void OnDisconnected();
}
