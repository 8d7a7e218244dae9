/*
 * Checks that BluetoothService and SPPConnectThread stop cleanly, using the bonded headset that
 * PairedPhone sets up. One test destroys a connected service and expects both the link and its
 * local broadcast receivers to be gone. The other cancels a connect attempt at its first callback
 * and expects no further calls, errors or link.
 */
package com.velnenor.android.hostapp.sbh56.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothAdapter;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvevel.android.lib.spp.LorvevelLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.Host;
import testutil.PairedPhone;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest extends PairedPhone {

    @Test
    public void destroyedServiceEndsItsLinkAndItsReceivers() throws Exception {
        connect();
        Host.service(BluetoothService.class).onDestroy();
        Host.settle(100);
        assertFalse(headset.isLinked());

        // Reads LocalBroadcastManager's private mReceivers map by reflection; a receiver whose
        // class is nested in BluetoothService would still be registered after onDestroy.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        for (Object receiver : ((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(app))).keySet())
            assertFalse(receiver.getClass().getEnclosingClass() == BluetoothService.class);
    }

    @Test
    public void cancelledConnectTriesNoFurtherAddress() throws Exception {
        List<String> calls = new ArrayList<>();
        List<Throwable> errors = new ArrayList<>();
        // A one-element array lets the anonymous listener reach the thread it is passed to.
        SPPConnectThread[] thread = new SPPConnectThread[1];
        thread[0] = new SPPConnectThread(Robolectric.buildService(BluetoothService.class).get(),
                BluetoothAdapter.getDefaultAdapter(), new ArrayList<>(Collections.singletonList(headset.address)),
                false, true, new SPPConnectListener() {
                    public void onSPPConnecting() {
                        // Cancelling here, before any address is tried, is what the test
                        // exercises.
                        thread[0].cancel();
                    }

                    public void onSPPConnectingTo(String btAddress) {
                        calls.add(btAddress);
                    }

                    public void onSPPConnectSuccess(LorvevelLink link, String btAddress, boolean isAutoConnect) {
                        calls.add("success");
                    }

                    public void onSPPConnectFailureAll(boolean isConnectingWithPairedDevice) {
                        calls.add("failure");
                    }
                }, null);
        // Collects exceptions from the thread, which would otherwise not fail the test; join waits
        // for the run to end.
        thread[0].setUncaughtExceptionHandler((t, e) -> errors.add(e));
        thread[0].start();
        thread[0].join();
        // No address tried, no success and no failure-all callback.
        assertEquals(Collections.emptyList(), calls);
        assertEquals(Collections.emptyList(), errors);
        assertFalse(headset.isLinked());
    }
}
