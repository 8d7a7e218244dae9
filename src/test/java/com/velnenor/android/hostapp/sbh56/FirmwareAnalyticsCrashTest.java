/*
 * Robolectric tests for the firmware update flow, the daily analytics counter alarm, and crash-log
 * reporting, built on the simulated headset from PairedPhone. Update tests start the transfer from
 * the landing card or the notification. They can pause or fail it through headset hooks, then
 * check the headset's flash, version and restart count against the update state in FotaUtils.
 * Analytics tests fire the scheduled alarm by hand and read the pushed events from the log tagged
 * GaGtmUtils. Crash tests raise or inject a crash, then press the dialog's positive button and
 * read the clipboard.
 */
package com.velnenor.android.hostapp.sbh56;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.velnenor.android.hostapp.sbh56.activity.FWCrashCopyActivity;
import com.velnenor.android.hostapp.sbh56.activity.GACounterShowingActivity;
import com.velnenor.android.hostapp.sbh56.activity.LandingViewActivity;
import com.velnenor.android.hostapp.sbh56.analytics.GoogleAnalyticsUtils;
import com.velnenor.android.hostapp.sbh56.bluetooth.BluetoothManagerImpl;
import com.velnenor.android.hostapp.sbh56.bluetooth.BluetoothService;
import com.velnenor.android.hostapp.sbh56.bluetooth.fota_func.FotaUpdateService;
import com.velnenor.android.hostapp.sbh56.bluetooth.fota_func.FotaUtils;
import com.velnenor.android.hostapp.sbh56.util.BluetoothUtils;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;
import com.velnenor.android.hostapp.sbh56.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.util.Arrays;

import standin.AppStart;
import standin.Headset;
import standin.Host;
import testutil.PairedPhone;

@RunWith(RobolectricTestRunner.class)
public class FirmwareAnalyticsCrashTest extends PairedPhone {

    /**
     * Scans every packet the headset received. Packets starting with 0x02 carry the code at byte
     * 5, and packets starting with 0x01 carry it at byte 4. The `(byte)` cast makes a code above
     * 0x7F match: 0xC3 becomes -61, the same as the stored signed byte.
     */
    private boolean sent(int ocf) {
        for (byte[] p : headset.received())
            if ((p[0] == 0x02 && p[5] == ocf) || (p[0] == 0x01 && p[4] == (byte) ocf))
                return true;
        return false;
    }

    /**
     * Reads a whole bundled asset into memory. The size comes from `available()`, and the
     * assertion fails the test if one `read` does not fill the buffer.
     */
    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            byte[] data = new byte[in.available()];
            assertEquals(data.length, in.read(data));
            return data;
        }
    }

    @Test
    public void updateNowTransfersTheFirmwareAndTheHeadsetRestartsOnIt() throws Exception {
        LandingViewActivity landing = connect();
        assertTrue(showsSoon(landing, R.id.activity_landing_view_update_fw_readmore_layout));

        // The headset stops answering after the 0x08 step, so the transfer pauses at a point where
        // the progress text reads 6% and the updating layout can be checked. `holdAnswers(false)`
        // then lets it finish.
        headset.holdAfterAcl(0x08);
        landing.findViewById(R.id.activity_landing_view_update_fw_start_update_button).performClick();
        assertTrue(soon(() -> AppStart.describe(landing).contains("Updating: 6%")));
        assertTrue(shown(landing, R.id.activity_landing_view_update_fw_updating_layout));
        headset.holdAnswers(false);

        assertTrue(showsSoon(landing, R.id.activity_landing_view_update_fw_complete_layout));
        // The headset is expected to restart on the new image and report 1.0.6.
        assertEquals("1.0.6", headset.version[0] + "." + headset.version[1] + "." + headset.version[2]);
        byte[] image = asset("SBH56_V1.0.6_AP.bin");
        // The bytes written to flash from FW_ADDR on must equal the bundled 1.0.6 image byte for
        // byte.
        assertTrue(Arrays.equals(image, Arrays.copyOfRange(headset.flash, Headset.FW_ADDR,
                Headset.FW_ADDR + image.length)));

        landing.findViewById(R.id.activity_landing_view_update_fw_complete_ok_layout).performClick();
        Host.settle(3000);
        // After OK, no service connections may remain bound on the app. A later battery report
        // refreshes the landing, and both update cards are expected to be gone.
        assertTrue("the update service let go of its binding", shadowOf(app).getBoundServiceConnections().isEmpty());
        headset.reportBattery(60);
        Host.settle(500);
        assertFalse(shown(landing, R.id.activity_landing_view_update_fw_complete_layout));
        assertFalse(shown(landing, R.id.activity_landing_view_update_fw_readmore_layout));
    }

    @Test
    public void notificationOffersTheUpdateAndRunsIt() throws Exception {
        LandingViewActivity landing = connect();
        assertTrue(showsSoon(landing, R.id.activity_landing_view_update_fw_readmore_layout));
        // A second landing screen started after the card appeared must show it at once, without
        // waiting for a new check.
        assertTrue("a Landing opened meanwhile shows it at once", shown(Robolectric.setupActivity(
                LandingViewActivity.class), R.id.activity_landing_view_update_fw_readmore_layout));
        headset.reportBattery(60);
        Host.settle(500);
        Notification status = shadowOf(Host.service(BluetoothService.class)).getLastForegroundNotification();
        View offer = status.bigContentView.apply(app, null);
        assertTrue(AppStart.describe(offer).contains("New software is available"));
        offer.findViewById(R.id.noti_updatenow_textview).performClick();
        // The wait covers the headset's boot time plus 4000 ms so the restart finishes. The final
        // state 4 is the same value the state test below treats as complete.
        Host.settle(Headset.BOOT_TIME + 4000);
        assertEquals(6, headset.version[2]);
        assertEquals(4, FotaUtils.getFWUpdateState(app));
    }

    @Test
    public void lowBatteryStartsNothingAndAFailedStepShowsTheFailureCard() throws Exception {
        // At battery 10 the start button is expected to show a dialog only. No update service is
        // created, and no 0x17 packet reaches the headset.
        headset.battery = 10;
        LandingViewActivity landing = connect();
        landing.findViewById(R.id.activity_landing_view_update_fw_start_update_button).performClick();
        Host.settle(1000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(Host.service(FotaUpdateService.class));
        assertFalse(sent(0x17));

        headset.reportBattery(60);
        Host.settle(500);
        // The headset fails the 0x05 step. The failure card is expected, and the headset must not
        // have restarted.
        headset.failAclOcf = 0x05;
        landing.findViewById(R.id.activity_landing_view_update_fw_start_update_button).performClick();
        assertTrue(showsSoon(landing, R.id.activity_landing_view_update_fw_failure_layout));
        assertEquals(0, headset.restarts);
        landing.findViewById(R.id.activity_landing_view_update_fw_failure_later_button).performClick();
        Host.settle(500);
        assertFalse(shown(landing, R.id.activity_landing_view_update_fw_failure_layout));

        // -1 is set so no step fails. The stored file name then points to an asset that does not
        // exist, and the state is expected to end at 5, the failure value.
        headset.failAclOcf = -1;
        PreferenceUtils.writeString(app, "KEY_FIRMWARE_FILE_NAME", "SBH56_V9.9.9_AP.bin");
        landing.findViewById(R.id.activity_landing_view_update_fw_start_update_button).performClick();
        assertTrue("a firmware file that can't be read fails the update",
                soon(() -> FotaUtils.getFWUpdateState(app) == 5));
    }

    @Test
    public void fotaStateFollowsTheConnection() {
        // State transitions, traced: 2 after connecting becomes 5 (a cut-off transfer), and 3
        // becomes 4 (complete). On a disconnect, 2 stays 2, while 0 removes the state altogether.
        FotaUtils.updateFWUpdateState(app, 2);
        FotaUtils.considerStateAfterConnected(app);
        assertEquals("a transfer cut off is a failure", 5, FotaUtils.getFWUpdateState(app));
        FotaUtils.updateFWUpdateState(app, 3);
        FotaUtils.considerStateAfterConnected(app);
        assertEquals("a transferred image is complete once back", 4, FotaUtils.getFWUpdateState(app));
        FotaUtils.updateFWUpdateState(app, 2);
        FotaUtils.decideFWStateWhenDisconnectOrIncomplete(app);
        assertEquals(2, FotaUtils.getFWUpdateState(app));
        FotaUtils.updateFWUpdateState(app, 0);
        FotaUtils.decideFWStateWhenDisconnectOrIncomplete(app);
        assertFalse(FotaUtils.hasFWState(app));
    }

    @Test
    public void readMoreCardOnlyForAnOlderVersionOnceItIsKnown() throws Exception {
        // With 1.0.6 already on the headset, no read-more card may appear, either on this landing
        // or after relaunching from the launcher intent.
        headset.version = new int[] { 1, 0, 6 };
        LandingViewActivity landing = connect();
        assertEquals("1.0.6", BluetoothUtils.getFWVersion(app));
        Host.settle(1500);
        assertFalse(shown(landing, R.id.activity_landing_view_update_fw_readmore_layout));
        Activity again = AppStart.follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertFalse(shown(again, R.id.activity_landing_view_update_fw_readmore_layout));

        headset.version = new int[] { 1, 0, 5 };
        // The version the manager holds is replaced and a local state-change broadcast is sent.
        // The landing is then expected to ask the headset again, now at 1.0.5, and show the card.
        BluetoothManagerImpl.get(app).setConnectFwVerion("");
        Utils.sendLocalBroadcast(app, new Intent("com.velnenor.android.hostapp.sbh56.bluetooth.MESSAGE_STATE_CHANGE"));
        assertTrue("an unknown version is asked for and its answer checked",
                showsSoon(landing, R.id.activity_landing_view_update_fw_readmore_layout));
    }

    /**
     * Pushed analytics events are only seen through the log, so this searches every entry under
     * the GaGtmUtils tag for the given text.
     */
    private static boolean pushed(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GaGtmUtils"))
            if (item.msg.contains(event))
                return true;
        return false;
    }

    @Test
    public void dailyAlarmReadsTheCountersAndPushesThemRounded() throws Exception {
        // Raw counters at indices 0, 3 and 5 are set to 10, 4 and 100. The pushed values asserted
        // below differ from these raw counts, and the test expects exactly 8, 89 and 3.
        headset.keyCounters[0] = 10;
        headset.keyCounters[3] = 4;
        headset.keyCounters[5] = 100;
        connect();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The scheduled alarm's PendingIntent is sent by hand rather than waiting for its time.
        alarm.operation.send();
        Host.settle(1500);
        assertTrue(pushed("Camera / camera_shutter / 8 / "));
        assertTrue(pushed("Music / play / 89 / "));
        assertTrue(pushed("Talk / loud_speaker / 3 / "));
        // After a push the stored camera shutter counter is expected to be 0, and a next alarm is
        // expected to be scheduled again.
        assertEquals(0, GoogleAnalyticsUtils.getCameraShutterValue(app));
        assertTrue(shadowOf(alarms).getNextScheduledAlarm() != null);
    }

    @Test
    public void alarmWhileDisconnectedWaitsForTheNextConnection() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // If the alarm fires before any connection, a send-on-connect flag is expected. Connecting
        // must then send 0xC3 to the headset and clear the flag.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        Host.settle(200);
        assertTrue(GoogleAnalyticsUtils.needToSendWhenConnEstablish(app));
        connect();
        assertTrue(sent(0xC3));
        assertFalse(GoogleAnalyticsUtils.needToSendWhenConnEstablish(app));
    }

    @Test
    public void bootSetsTheAlarmAgainAndTheCountersShowRounded() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm is cancelled and the shadow's list cleared, so any alarm found after the boot
        // broadcast was set by that broadcast.
        GoogleAnalyticsUtils.cancelAlarm(app);
        shadowOf(alarms).getScheduledAlarms().clear();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle(100);
        assertTrue(shadowOf(alarms).getNextScheduledAlarm() != null);

        // A stored value of 13 is expected to appear as-is in the counter dialog.
        GoogleAnalyticsUtils.updateCameraShutterValue(app, 13);
        Robolectric.setupActivity(GACounterShowingActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("CameraShutter: 13"));
    }

    @Test
    public void appCrashIsOfferedOnceOnLandingAndCopied() throws Exception {
        // The exception goes uncaught on a background thread, and `join` makes sure the crash has
        // happened before the landing starts.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();
        LandingViewActivity landing = Robolectric.setupActivity(LandingViewActivity.class);
        Host.settle(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(10);
        ClipboardManager clipboard = (ClipboardManager) landing.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("boom"));

        // Dialog tracking is reset, so a null latest dialog means the second landing start offered
        // nothing, which shows the crash is offered only once.
        ShadowDialog.reset();
        Robolectric.setupActivity(LandingViewActivity.class);
        Host.settle(300);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void firmwareCrashLogIsSavedAndCopied() throws Exception {
        // Byte 3 of the headset's assert message is set to 0x2A. The copied log is expected to
        // contain "2A".
        headset.assertMsg[3] = 0x2A;
        connect();
        shadowOf(app).clearNextStartedActivities();
        Utils.sendLocalBroadcast(app, new Intent("com.velnenor.android.hostapp.sbh56.bluetooth.REQUEST_READ_CRASH"));
        Host.settle(1500);
        Intent copy = shadowOf(app).getNextStartedActivity();
        assertEquals(FWCrashCopyActivity.class.getName(), copy.getComponent().getClassName());
        FWCrashCopyActivity shown = Robolectric.buildActivity(FWCrashCopyActivity.class, copy).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        Host.settle(10);
        ClipboardManager clipboard = (ClipboardManager) shown.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("2A"));
    }
}
