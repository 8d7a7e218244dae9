/*
 * Robolectric tests of how the app routes a launch, how the welcome screen handles the location
 * permission, and that each screen opens with its texts or dialog. A headset is installed and
 * paired before each test, without the connected setup the other test classes use. Routing is
 * checked by following the launcher intent, or a notification intent, with `AppStart.follow` after
 * writing the preferences that choose the path.
 */
package com.velnenor.android.hostapp.sbh56.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velnenor.android.hostapp.sbh56.R;
import com.velnenor.android.hostapp.sbh56.bluetooth.fota_func.FotaUtils;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.AppStart;
import standin.Headset;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The Robolectric application, reset for each test, whose preferences and permissions the
     * tests change.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pairHeadset() {
        Headset.install("8C:DE:52:00:56:01").pair();
    }

    /**
     * Follows the launcher intent through the app's forwarding and returns the activity it ends
     * on.
     */
    private Activity launch() throws Exception {
        return AppStart.follow(
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @Test
    public void firstStartShowsWelcomeAndLaterStartsShowLanding() throws Exception {
        assertTrue(launch() instanceof WelcomeActivity);

        // The first-start flag is set to false and a previous connection is recorded, which is
        // expected to route to the landing screen instead of the welcome screen.
        PreferenceUtils.writeBoolean(app, "com.velnenor.android.hostapp.sbh56.KEY_START_THE_FIRST_TIME", false);
        PreferenceUtils.writeBoolean(app,
                "com.velnenor.android.hostapp.sbh56.KEY_IS_CONNECTED_AT_PREVIOUS_TIME", true);
        assertTrue(launch() instanceof LandingViewActivity);

        // A camera setting still pending from the first-run flow takes priority over the landing
        // screen.
        PreferenceUtils.writeBoolean(app, "KEY_OOBE_CAMERA_SETTING", true);
        assertTrue(launch() instanceof CameraSettingActivity);

        Intent fromNotification = new Intent(app, RootActivity.class).putExtra(
                "com.velnenor.android.hostapp.sbh56.START_FROM_NOTI_TO_OPEN_LANDING_VIEW", true);
        Activity landing = AppStart.follow(fromNotification);
        assertTrue(landing instanceof LandingViewActivity);
        // The state is set after the landing is already open. Starting the root activity again
        // with the same notification intent and idling the looper is expected to show the
        // read-more card on that open landing.
        FotaUtils.updateFWUpdateState(app, FotaUtils.FWUpdateState.NEW_VERSION_STATE);
        Robolectric.buildActivity(RootActivity.class, fromNotification).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE,
                landing.findViewById(R.id.activity_landing_view_update_fw_readmore_layout).getVisibility());
    }

    @Test
    public void agreeAsksLocationThenPairsOrClosesOnDenial() {
        String[] location = { Manifest.permission.ACCESS_COARSE_LOCATION };
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        welcome.findViewById(R.id.activity_welcome_btn_agree).performClick();
        // Agreeing must first ask for coarse location.
        assertEquals(location[0], shadowOf(welcome).getLastRequestedPermission().requestedPermissions[0]);
        // A denial delivered with request code 1 is expected to close the welcome screen.
        welcome.onRequestPermissionsResult(1, location, new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(welcome.isFinishing());

        // With the permission already granted, agreeing is expected to go straight to automatic
        // pairing.
        shadowOf(app).grantPermissions(location);
        welcome = Robolectric.setupActivity(WelcomeActivity.class);
        welcome.findViewById(R.id.activity_welcome_btn_agree).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(AutoPairingActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Reads a TextView's text by id; the cast fails if the id names another view type.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void eachScreenOpensWithItsTexts() {
        // Each screen is created through its full setup and checked for a text that its layout or
        // code fills in.
        assertTrue(text(Robolectric.setupActivity(AutoPairingActivity.class), R.id.activity_pairing_des_tv)
                .contains("SBH56"));
        assertTrue(text(Robolectric.setupActivity(ManualPairingActivity.class),
                R.id.activity_manual_pairing_title_tv).length() > 0);
        assertTrue(AppStart.describe(Robolectric.setupActivity(PairingDoneActivity.class)).contains("continue"));
        assertTrue(AppStart.describe(Robolectric.setupActivity(CameraConfigureActivity.class)).contains("Open camera"));
        assertTrue(text(Robolectric.setupActivity(CameraSetUpActivity.class),
                R.id.activity_camera_set_up_txt).length() > 0);
        assertTrue(text(Robolectric.setupActivity(CameraSettingActivity.class),
                R.id.activity_camera_setting_item_des_tv).contains("SBH56"));
        assertTrue(AppStart.describe(Robolectric.setupActivity(LandingViewActivity.class)).contains("Camera key"));
        assertTrue(AppStart.describe(Robolectric.setupActivity(CallerNameReadOutActivity.class))
                .contains("Caller name read-out"));
        assertTrue(text(Robolectric.setupActivity(AboutActivity.class), R.id.about_app_version_text_view)
                .length() > 0);
        assertTrue(AppStart.describe(Robolectric.setupActivity(LicensesActivity.class)).contains("Android SDK"));
        assertTrue(text(Robolectric.setupActivity(OpenSourceWebViewActivity.class), R.id.textView)
                .contains("Apache License"));
        // These three screens show their content as a dialog. The looper is idled so posted work
        // runs, then the latest dialog must exist and be showing; the failure message names the
        // screen.
        for (Class<? extends Activity> dialogScreen : new Class[] { SWKeySettingActivity.class,
                GACounterShowingActivity.class, FWCrashCopyActivity.class }) {
            Robolectric.setupActivity(dialogScreen);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialogScreen.getSimpleName(), dialog != null && dialog.isShowing());
        }
    }
}
