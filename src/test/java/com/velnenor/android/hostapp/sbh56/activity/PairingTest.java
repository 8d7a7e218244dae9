/*
 * Drives the pairing screens under Robolectric against a Headset installed at a fixed address.
 * Host.settle lets the app run for a set number of milliseconds, and each test then reads which
 * screen an activity started. Each test begins from Host.reset and a fresh Headset, so bonding,
 * power and Bluetooth state are chosen per test. The cases cover a bonded headset, discovery of an
 * unbonded one, nothing found, Bluetooth off with two screens open, manual pairing waiting for the
 * headset, and the camera key offer after pairing.
 */
package com.velnenor.android.hostapp.sbh56.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.velnenor.android.hostapp.sbh56.R;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AppStart;
import standin.Headset;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private Headset headset;

    @Before
    public void setUp() throws Exception {
        // Reset comes before install, so nothing from an earlier test's run reaches this test's
        // headset.
        Host.reset();
        headset = Headset.install("8C:DE:52:00:56:01");
    }

    /**
     * Each call takes the next started activity off the shadow, so a second call returns only what
     * was started later, or null; the short name is relative to the app package, as
     * ".activity.PairingDoneActivity".
     */
    private String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getShortClassName();
    }

    @Test
    public void bondedHeadsetConnectsAndPairingIsDone() throws Exception {
        headset.pair();
        AutoPairingActivity activity = Robolectric.setupActivity(AutoPairingActivity.class);
        Host.settle(3000);
        assertEquals(".activity.PairingDoneActivity", nextScreen(activity));
    }

    @Test
    public void discoveryFindsAnUnbondedHeadsetAndConnectsIt() throws Exception {
        // Bluetooth is on but the headset is not paired, so it can only be reached by discovery;
        // isLinked then shows that a link was made, not just that the screen changed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AutoPairingActivity activity = Robolectric.setupActivity(AutoPairingActivity.class);
        Host.settle(4000);
        assertEquals(".activity.PairingDoneActivity", nextScreen(activity));
        assertTrue(headset.isLinked());
    }

    @Test
    public void nothingFoundOpensManualPairing() throws Exception {
        headset.switchedOn = false;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AutoPairingActivity activity = Robolectric.setupActivity(AutoPairingActivity.class);
        // With the headset switched off, the search has nothing to find; 11 s of app time pass
        // before manual pairing is expected.
        Host.settle(11000);
        assertEquals(".activity.ManualPairingActivity", nextScreen(activity));
    }

    @Test
    public void bluetoothOffAsksToEnableAndOnlyTheOpenScreenActsOnTheResult() throws Exception {
        headset.pair();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Both screens are built while Bluetooth is off, and left is the one whose enable request
        // is read below.
        ActivityController<AutoPairingActivity> left = Robolectric.buildActivity(AutoPairingActivity.class).setup();
        Host.settle(100);
        ActivityController<AutoPairingActivity> open = Robolectric.buildActivity(AutoPairingActivity.class).setup();
        Intent enable = shadowOf(left.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Left gets the enable result and is destroyed right after it, so 3 s later no link may
        // have come from it.
        shadowOf(left.get()).receiveResult(enable, Activity.RESULT_OK, null);
        left.pause().stop().destroy();
        Host.settle(3000);
        assertFalse("nothing is started after leaving", headset.isLinked());

        // The screen still open gets the same result and must go on to pairing done.
        shadowOf(open.get()).receiveResult(enable, Activity.RESULT_OK, null);
        Host.settle(4000);
        assertEquals(".activity.PairingDoneActivity", nextScreen(open.get()));
        open.pause().stop().destroy();
        // Clears the recorded starts, so the last nextScreen sees only what the reconnection
        // triggers.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The link is dropped and A2DP turned off and on again; the app relinks the headset, but
        // the destroyed screen must start nothing.
        headset.drop();
        headset.setProfile(BluetoothProfile.A2DP, false);
        Host.settle(3000);
        headset.setProfile(BluetoothProfile.A2DP, true);
        Host.settle(5000);
        assertTrue(headset.isLinked());
        assertEquals("a closed screen takes no later connection", null, nextScreen(open.get()));
    }

    @Test
    public void manualPairingMovesOnWhenTheHeadsetConnects() throws Exception {
        headset.switchedOn = false;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ManualPairingActivity activity = Robolectric.setupActivity(ManualPairingActivity.class);
        // 12 s with the headset off: the screen shows its manual text and starts nothing.
        Host.settle(12000);
        assertTrue(AppStart.describe(activity).contains("Pair manually"));
        assertEquals(null, nextScreen(activity));

        headset.switchedOn = true;
        Host.settle(12000);
        assertEquals(".activity.PairingDoneActivity", nextScreen(activity));
        // A second read being null shows the connection started just one screen.
        assertEquals("the success runs once", null, nextScreen(activity));
    }

    @Test
    public void pairingDoneOffersTheCameraKeySetUp() throws Exception {
        headset.pair();
        Robolectric.setupActivity(AutoPairingActivity.class);
        Host.settle(3000);
        PairingDoneActivity done = Robolectric.setupActivity(PairingDoneActivity.class);
        done.findViewById(R.id.activity_pairing_done_continue_image).performClick();
        assertEquals(".activity.CameraConfigureActivity", nextScreen(done));
        assertEquals(".activity.CameraConfigureActivity",
                CameraConfigureActivity.intent(done).getComponent().getShortClassName());

        CameraConfigureActivity offer = Robolectric.setupActivity(CameraConfigureActivity.class);
        // Opening the camera set-up leads to camera settings and stores KEY_OOBE_CAMERA_SETTING as
        // true.
        offer.findViewById(R.id.activity_camera_config_btn_open).performClick();
        assertEquals(".activity.CameraSettingActivity", nextScreen(offer));
        assertTrue(PreferenceUtils.getBoolean(offer, "KEY_OOBE_CAMERA_SETTING"));

        // A fresh offer screen is needed because the first one has already acted on its click.
        offer = Robolectric.setupActivity(CameraConfigureActivity.class);
        offer.findViewById(R.id.activity_camera_do_it_later).performClick();
        assertEquals(".activity.LandingViewActivity", nextScreen(offer));
    }
}
