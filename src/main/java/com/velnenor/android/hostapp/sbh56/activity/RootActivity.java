/*
 * Acts as the launch entry point: it decides which screen to open and then finishes without
 * showing a layout. It first resets the stored firmware update state unless that state is
 * transferring, complete or failed. A launch from a notification goes to the landing view and, for
 * a new firmware version, also broadcasts a read-more request. Any other launch uses stored flags
 * to pick the welcome, camera setting, landing or auto pairing screen.
 */
package com.velnenor.android.hostapp.sbh56.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velnenor.android.hostapp.sbh56.bluetooth.fota_func.FotaUtils;
import com.velnenor.android.hostapp.sbh56.util.Constants;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;
import com.velnenor.android.hostapp.sbh56.util.Utils;

public class RootActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The state is captured before the reset below, so the later NEW_VERSION_STATE check uses
        // the state as it was at launch.
        int fwStateAtStart = FotaUtils.getFWUpdateState(getApplicationContext());
        //reset the firmware update state unless it is transferring, complete or failed
        if (PreferenceUtils.getInt(this, "KEY_FW_UPDATE_STATE")
                != FotaUtils.FWUpdateState.UPDATE_TRANSFERRING_DATA
                && PreferenceUtils.getInt(this, "KEY_FW_UPDATE_STATE")
                != FotaUtils.FWUpdateState.UPDATE_COMPLETE_STATE
                && PreferenceUtils.getInt(this, "KEY_FW_UPDATE_STATE")
                != FotaUtils.FWUpdateState.UPDATE_FAILURE_STATE) {
            // Any other state is reset on every launch. The three reads above all see the same
            // stored value.
            FotaUtils.resetFWState(this);
        }

        boolean isRequestStartLandingViewFromNoti =
                getIntent().getBooleanExtra(
                        "com.velnenor.android.hostapp.sbh56.START_FROM_NOTI_TO_OPEN_LANDING_VIEW",
                        false);

        if (isRequestStartLandingViewFromNoti) {
            //@NOTE: when receive start action from noti
            Intent landingStartIntent = new Intent(this, LandingViewActivity.class);
            // SINGLE_TOP together with CLEAR_TOP reuses a landing activity already in the task and
            // clears those above it, instead of stacking a new copy.
            landingStartIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(landingStartIntent);

            // The local broadcast is sent only when the firmware update state was
            // NEW_VERSION_STATE when this activity started, after the landing view has been started.
            if (fwStateAtStart == FotaUtils.FWUpdateState.NEW_VERSION_STATE) {
                Utils.sendLocalBroadcast(this
                        , new Intent("com.velnenor.android.hostapp.sbh56.REQUEST_READMORE_FW_FROM_NOTI"));
            }

            finish();
        } else {
            // The default is true, so a launch with no stored value is treated as a first start.
            boolean isFirstStart = PreferenceUtils.getBoolean(this,
                    "com.velnenor.android.hostapp.sbh56.KEY_START_THE_FIRST_TIME", true);

            if (isFirstStart) {
                // First start resets the FOTA card status and the camera setting flag.
                PreferenceUtils.writeInt(this, "KEY_FOTA_TRANS_STATUS_CARD", Constants.fotaStatusCard.FOTA_STATUS_NO);
                PreferenceUtils.writeBoolean(this,
                        "KEY_OOBE_CAMERA_SETTING", false);
                Intent intent = new Intent(this, WelcomeActivity.class);
                startActivity(intent);
            } else {
                // The default is false, so launches go to auto pairing until PairingDoneActivity
                // writes this flag as true.
                boolean isConnectedOneTime = PreferenceUtils.getBoolean
                        (getApplicationContext(),
                                "com.velnenor.android.hostapp.sbh56.KEY_IS_CONNECTED_AT_PREVIOUS_TIME",
                                false);
                if (isConnectedOneTime) {
                    // This flag is reset to false on first start, so the camera setting screen is
                    // chosen only after something later stores true.
                    boolean oobcamera = PreferenceUtils.getBoolean
                            (this,
                                    "KEY_OOBE_CAMERA_SETTING");

                    if (oobcamera) {
                        Intent intent = new Intent(this, CameraSettingActivity.class);
                        // CLEAR_TOP removes any activities above an existing instance of the
                        // target in the task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(this, LandingViewActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    Intent intent = new Intent(this, AutoPairingActivity.class);
                    startActivity(intent);
                }
            }

            // This finish also covers the welcome and auto pairing branches, which do not finish
            // inside their own blocks.
            finish();
        }
    }
}
