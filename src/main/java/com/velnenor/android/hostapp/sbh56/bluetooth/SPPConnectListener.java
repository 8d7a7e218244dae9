/*
 * Callbacks for an SPP connection attempt: its start, each address tried, success with its
 * LorvevelLink, or failure of all.
 */
package com.velnenor.android.hostapp.sbh56.bluetooth;

import com.lorvevel.android.lib.spp.LorvevelLink;

interface SPPConnectListener {

    void onSPPConnecting();

    void onSPPConnectingTo(String btAddress);

    void onSPPConnectSuccess(LorvevelLink lorvevelLink, String btAddress, boolean isAutoConnect);

    void onSPPConnectFailureAll(boolean isConnectingThroughAddress);
}
