/*
 * Robolectric tests that drive the app against a simulated headset, using the `headset`, `app`,
 * `connect()`, `shown()` and `soon()` members inherited from PairedPhone. Each test sets headset
 * fields before `connect()` so the first answers carry those values. It then has the headset
 * report events or change profiles, advances time with `Host.settle`, and checks the landing
 * screen, settings screens, the status notification or the headset's own fields. The headset
 * object is shared state that both the test and the app change, so the order of steps inside a
 * test matters.
 */
package com.velnenor.android.hostapp.sbh56;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.velnenor.android.hostapp.sbh56.activity.AboutActivity;
import com.velnenor.android.hostapp.sbh56.bluetooth.BluetoothService;
import com.velnenor.android.hostapp.sbh56.activity.CallerNameReadOutActivity;
import com.velnenor.android.hostapp.sbh56.activity.CameraSetUpActivity;
import com.velnenor.android.hostapp.sbh56.activity.CameraSettingActivity;
import com.velnenor.android.hostapp.sbh56.activity.LandingViewActivity;
import com.velnenor.android.hostapp.sbh56.activity.SWKeySettingActivity;
import com.velnenor.android.hostapp.sbh56.util.BluetoothUtils;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Locale;

import standin.AppStart;
import standin.CameraApp;
import standin.Contacts;
import standin.Headset;
import standin.Host;
import standin.InputMethodPicker;
import standin.TtsEngine;
import testutil.PairedPhone;

@RunWith(RobolectricTestRunner.class)
public class ConnectedHeadsetTest extends PairedPhone {

    /**
     * Returns the resource id the ImageView's drawable was created from, read through its
     * Robolectric shadow, so icons can be compared with `R.drawable` ids; the cast fails if the
     * view is not an ImageView.
     */
    private static int shownImage(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }


    @Test
    public void landingFollowsTheHeadset() throws Exception {
        // Set before connecting so the first battery answer reads 70; the landing card is expected
        // to show that as 80% remaining.
        headset.battery = 70;
        LandingViewActivity landing = connect();
        assertTrue(AppStart.describe(landing).contains("Connected\n  80% remaining"));
        // In-app state events must not appear among the app's global broadcasts; a match would
        // mean they went through the system instead of staying local.
        assertTrue("in-app events stay in the app", shadowOf(app).getBroadcastIntents().stream()
                .noneMatch(i -> i.getAction().endsWith("MESSAGE_STATE_CHANGE")));
        // No receiver registered on the application context may listen for the battery request
        // action.
        assertTrue("in-app requests are taken from the app only", shadowOf(app).getRegisteredReceivers()
                .stream().noneMatch(r -> r.getIntentFilter().hasAction(
                        "com.velnenor.android.hostapp.sbh56.bluetooth.REQUEST_BATTERY")));

        // A report of 10 must switch both the status text and the battery icon to the low-battery
        // state.
        headset.reportBattery(10);
        Host.settle(500);
        assertTrue(AppStart.describe(landing).contains("Battery low"));
        assertEquals(R.drawable.host_rosemary_landingview_low_battery_alert_icon,
                shownImage(landing.findViewById(R.id.activity_landing_view_battery_img)));

        // With two links the two-device status appears and the camera layout is dimmed to about
        // 0.38 alpha. The count goes back to 1 so the later steps start from a single link.
        headset.reportLinkCount(2);
        Host.settle(500);
        assertTrue(shown(landing, R.id.activity_landing_view_two_device_status_tv));
        assertEquals(0.38f, landing.findViewById(R.id.activity_landing_view_camera_layout).getAlpha(), 0.01);
        headset.reportLinkCount(1);
        Host.settle(500);

        // Switching the headset off first keeps it from coming back by itself. Both profiles are
        // then cleared after the link drops so the app sees a full disconnect within the 3000 ms
        // settle.
        headset.switchedOn = false;
        headset.drop();
        headset.setProfile(BluetoothProfile.A2DP, false);
        headset.setProfile(BluetoothProfile.HEADSET, false);
        Host.settle(3000);
        assertTrue(AppStart.describe(landing).contains("Disconnected"));
        // `soon` keeps polling, so reconnection is not tied to a fixed delay.
        headset.switchedOn = true;
        headset.setProfile(BluetoothProfile.A2DP, true);
        headset.setProfile(BluetoothProfile.HEADSET, true);
        assertTrue(soon(() -> BluetoothUtils.isConnected(app)));

        // Dropping only A2DP while HEADSET stays up leaves a partial connection, which is expected
        // to show the incomplete card. Clicking that card is expected to restore both profiles
        // within 5000 ms.
        headset.setProfile(BluetoothProfile.A2DP, false);
        Host.settle(3000);
        assertTrue(shown(landing, R.id.activity_landing_view_incomplete_layout));
        landing.findViewById(R.id.activity_landing_view_incomplete_layout).performClick();
        Host.settle(5000);
        assertFalse(shown(landing, R.id.activity_landing_view_incomplete_layout));
        assertTrue(AppStart.describe(landing).contains("Connected"));
    }

    @Test
    public void aboutShowsTheHeadsetsFirmwareAndAddress() throws Exception {
        // Version digits are given as three ints; the About text must join them as 1.0.5 and also
        // show the headset's address.
        headset.version = new int[] { 1, 0, 5 };
        connect();
        String about = AppStart.describe(Robolectric.setupActivity(AboutActivity.class));
        assertTrue(about, about.contains("1.0.5") && about.contains(headset.address));
    }

    /**
     * Battery display smoothing, traced: the start is 60. A report of 62 is a rise of 2, so the
     * shown level stays at 60%. A report of 65 is a rise of 5, and the card is then expected to
     * read 80%.
     */
    @Test
    public void batteryLevelIsSmoothedAndChargingShowsItsIcon() throws Exception {
        headset.battery = 60;
        LandingViewActivity landing = connect();
        headset.reportBattery(62);
        Host.settle(500);
        assertTrue("a rise under 4 points keeps the level", AppStart.describe(landing).contains("60% remaining"));
        headset.reportBattery(65);
        Host.settle(500);
        assertTrue(AppStart.describe(landing).contains("80% remaining"));

        // Charge status 2 is expected to bring the charging icon; the reports of 61 and then 59
        // that follow must leave the shown 80% in place.
        chargeStatus(2);
        headset.reportBattery(61);
        Host.settle(500);
        headset.reportBattery(59);
        Host.settle(500);
        assertEquals(R.drawable.host_rosemary_landingview_battery_charging_icon,
                shownImage(landing.findViewById(R.id.activity_landing_view_battery_img)));
        assertTrue("a drop under 3 points keeps the level while charging",
                AppStart.describe(landing).contains("80% remaining"));
    }

    /**
     * Holds the view in the pressed state while its click handlers run, then releases it, so the
     * switch sees a click made during a press.
     */
    private static void toggle(View view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
    }

    /**
     * The first switch-on sets the headset's camera function and shows an info dialog. Ticking its
     * checkbox before dismissing is expected to stop the dialog from appearing on later
     * switch-ons.
     */
    @Test
    public void cameraKeySwitchSetsTheHeadsetAndShowsTheInfoOnce() throws Exception {
        connect();
        CameraSettingActivity setting = Robolectric.setupActivity(CameraSettingActivity.class);
        View cameraSwitch = setting.findViewById(R.id.activity_camera_setting_switch);
        toggle(cameraSwitch);
        Host.settle(1500);
        assertTrue(headset.cameraFunction);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        ((CheckBox) info.findViewById(R.id.camera_setting_dialog_cb)).setChecked(true);
        info.dismiss();

        toggle(cameraSwitch);
        Host.settle(1500);
        assertFalse(headset.cameraFunction);
        toggle(cameraSwitch);
        Host.settle(1500);
        assertTrue(headset.cameraFunction);
        // The latest dialog is still the one dismissed above, so `isShowing` false shows that no
        // new dialog opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cameraSetUpSucceedsOnANewPhotoAndFailsWithout() throws Exception {
        // A camera app is installed so the open button has an activity to start, and the test can
        // check that package was launched.
        CameraApp.install();
        ActivityController<CameraSetUpActivity> controller =
                Robolectric.buildActivity(CameraSetUpActivity.class).setup();
        CameraSetUpActivity setUp = controller.get();
        setUp.findViewById(R.id.activity_camera_set_up_btn_open).performClick();
        assertEquals(CameraApp.PACKAGE, shadowOf(setUp).getNextStartedActivity().getComponent().getPackageName());
        // 11000 ms pass with no photo taken. The next intent the screen started is then delivered
        // back through `newIntent`, and the screen is expected to offer Try again.
        Host.settle(11000);
        controller.newIntent(shadowOf(setUp).getNextStartedActivity());
        assertTrue(AppStart.describe(setUp).contains("Try again"));

        setUp.findViewById(R.id.activity_camera_set_up_btn_open).performClick();
        shadowOf(setUp).getNextStartedActivity();
        Host.settle(2000);
        // This time a photo is taken 2000 ms after opening the camera, which is expected to count
        // as a working camera key.
        CameraApp.takePhoto();
        Host.settle(100);
        controller.newIntent(shadowOf(setUp).getNextStartedActivity());
        assertTrue(AppStart.describe(setUp).contains("The camera key works."));
        // `Thread.sleep` waits on the wall clock rather than the looper clock; the following
        // settle then runs what is due, which is expected to open the landing screen.
        Thread.sleep(2500);
        Host.settle(100);
        assertEquals(LandingViewActivity.class.getName(),
                shadowOf(setUp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void callerNameSwitchSetsTheHeadsetOrShowsTheLanguageError() throws Exception {
        // Contacts, phone state and call log permissions are granted up front so turning on the
        // read-out does not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        // The engine is installed with `true` here; later it is reinstalled with `false` to reach
        // the language error. Each `TtsEngine.started()` call stands for the engine finishing its
        // start after the app asked for it.
        TtsEngine.install(true);
        headset.voicePrompt = false;
        connect();
        CallerNameReadOutActivity setting = Robolectric.setupActivity(CallerNameReadOutActivity.class);
        View readOutSwitch = setting.findViewById(R.id.activity_caller_name_readout_setting_switch);
        readOutSwitch.performClick();
        TtsEngine.started();
        Host.settle(1500);
        // Turning on the read-out must also turn on the headset's voice prompt, which the test set
        // to false beforehand.
        assertTrue(headset.callerName && headset.voicePrompt);
        assertTrue(AppStart.describe(setting).contains(Locale.getDefault().getDisplayName()));
        Contacts.install();
        // The stored number contains a space while the ringing number does not, so matching must
        // ignore that formatting. The name is expected to reach the headset as the bytes of
        // "Alice\n".
        Contacts.add("Alice", "0912 345");
        TtsEngine.started();
        Host.settle(100);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0912345");
        Host.settle(1500);
        assertEquals("Alice\n", new String(headset.callerNameAudio.get(0)));

        // Switching off must clear both headset flags, not only the caller name.
        readOutSwitch.performClick();
        Host.settle(1500);
        assertFalse(headset.callerName || headset.voicePrompt);

        TtsEngine.install(false);
        readOutSwitch.performClick();
        TtsEngine.started();
        Host.settle(1500);
        // With the engine installed as `false`, the switch is expected to show the dialog fragment
        // and leave the preference off.
        assertNotNull(setting.getFragmentManager().findFragmentByTag("dialog"));
        assertFalse(PreferenceUtils.getBoolean(app, "KEY_CALLER_NAME_READOUT_SETTING"));
    }

    @Test
    public void cameraKeyOfTheHeadsetOpensTheCamera() throws Exception {
        CameraApp.install();
        connect();
        // Earlier starts are cleared so the next started activity is the one caused by the key
        // press.
        shadowOf(app).clearNextStartedActivities();
        headset.pressCameraKey();
        Host.settle(500);
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE, camera.getAction());

        // An indication event from the headset carrying the characters of "Bob" is expected to
        // become the stored device name.
        headset.send(Headset.event(0xF5, Headset.IND, 3, 'B', 'o', 'b'));
        assertTrue(soon(() -> "Bob".equals(BluetoothUtils.getDeviceName(app))));
    }

    /**
     * Inflates the last foreground notification set by BluetoothService into a real View tree, so
     * its text can be described and its views clicked.
     */
    private View statusNotification() {
        Notification status = shadowOf(Host.service(BluetoothService.class)).getLastForegroundNotification();
        return status.contentView.apply(app, null);
    }

    /**
     * Changes the headset's charge status, then advances the main looper clock 300 seconds so
     * delayed work due in that span runs before a final 2000 ms settle.
     */
    private void chargeStatus(int status) throws InterruptedException {
        headset.chargeStatus = status;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        Host.settle(2000);
    }

    @Test
    public void notificationFollowsTheConnection() throws Exception {
        // Version 1.0.6 is given here and battery 50 is expected to appear as 60% in the
        // notification text.
        headset.version = new int[] { 1, 0, 6 };
        headset.battery = 50;
        connect();
        String text = AppStart.describe(statusNotification());
        assertTrue(text, text.contains("Connected, battery 60%"));

        // While charging, the notification is expected to drop the battery text, leaving only the
        // name and Connected, and to show the full-battery icon.
        chargeStatus(2);
        View charging = statusNotification();
        assertEquals("  SBH56\n  Connected\n", AppStart.describe(charging));
        assertEquals(R.drawable.host_rosemary_notifi_battery_100_icon,
                shownImage(charging.findViewById(R.id.noti_right_icon_imageview)));
        chargeStatus(0);
        assertTrue(AppStart.describe(statusNotification()).contains("Connected, battery 60%"));

        headset.switchedOn = false;
        headset.drop();
        headset.setProfile(BluetoothProfile.A2DP, false);
        headset.setProfile(BluetoothProfile.HEADSET, false);
        Host.settle(1000);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Right after the disconnect the notification is expected to read Disconnected; 2500 ms
        // later no notification is left.
        text = AppStart.describe(shadowOf(manager).getAllNotifications().get(0).contentView.apply(app, null));
        assertTrue(text, text.contains("Disconnected"));
        Host.settle(2500);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void keyboardNotificationOpensTheSoftwareKeySettingAndThePicker() throws Exception {
        // The picker's show count is reset so the counts checked below are only from this test.
        InputMethodPicker.reset();
        headset.version = new int[] { 1, 0, 6 };
        // Camera function on with version 1.0.6 is expected to give the "Keyboard connected"
        // notification.
        headset.cameraFunction = true;
        connect();
        View content = statusNotification();
        assertTrue(AppStart.describe(content), AppStart.describe(content).contains("Keyboard connected"));
        content.findViewById(R.id.noti_main_layout).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SWKeySettingActivity.class.getName(), opened.getComponent().getClassName());

        // The intent the notification started is used to build the settings screen, so it runs
        // with the same extras the notification sent.
        Robolectric.buildActivity(SWKeySettingActivity.class, opened).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(600);
        assertEquals(1, InputMethodPicker.timesShown());

        // The broadcast must show the picker again without going through the settings dialog, so
        // the count goes from 1 to 2.
        app.sendBroadcast(new Intent("com.velnenor.android.hostapp.sbh56.SHOW_KEYBOARD_SETTING"));
        Host.settle(100);
        assertEquals(2, InputMethodPicker.timesShown());
    }

    @Test
    public void anotherDevicesProfileChangeLeavesTheConnection() throws Exception {
        LandingViewActivity landing = connect();
        // A disconnect broadcast for a different device address must not count as the headset's
        // profile loss, so no incomplete card appears.
        Intent other = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        other.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
        other.putExtra(BluetoothDevice.EXTRA_DEVICE,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        app.sendBroadcast(other);
        Host.settle(3000);
        assertFalse(shown(landing, R.id.activity_landing_view_incomplete_layout));
        assertTrue(AppStart.describe(landing).contains("Connected"));
    }
}
