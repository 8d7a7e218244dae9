/*
 * Reads seven usage counters from GoogleAnalyticsUtils and two setting flags from preferences. It
 * then lists them in a dialog that cannot be cancelled, one "Name: value" line for each. Close
 * dismisses the dialog and finishes the activity. No content view is set, so the dialog is the
 * screen's only UI.
 */
package com.velnenor.android.hostapp.sbh56.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velnenor.android.hostapp.sbh56.analytics.GoogleAnalyticsUtils;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;

public class GACounterShowingActivity extends AppCompatActivity {
    private static final String TAG = "[GACounterShowingActivity] ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long cameraShutterCount = GoogleAnalyticsUtils.getCameraShutterValue(this);
        long cameraLaunchCount = GoogleAnalyticsUtils.getLaunchCameraValue(this);
        long cameraSelfTimerCount = GoogleAnalyticsUtils.getCameraSelfTimerValue(this);
        long talkWithLoudSpeakerCount = GoogleAnalyticsUtils.getTalkWithLoudSpeakerValue(this);
        long talkWithHeadPhoneCount = GoogleAnalyticsUtils.getTalkWithHeadPhoneValue(this);
        long musicPlayCount = GoogleAnalyticsUtils.getMusicPlayValue(this);
        long connectionMode = GoogleAnalyticsUtils.getConnectionMode(this);
        // Uses the caller-name preference key as a bare name without the package prefix. The
        // camera key below is the same key that CameraSettingActivity writes.
        boolean isCallerSettingOn = PreferenceUtils.getBoolean(this, "KEY_CALLER_NAME_READOUT_SETTING");
        boolean isCameraSettingOn = PreferenceUtils.getBoolean(this, "com.velnenor.android.hostapp.sbh56.KEY_CAMERA_SETTING");
        // The lines are appended in a different order from the reads, for example "CameraShutter:
        // 3". Each line, including the last, ends in a newline, and the booleans print as true or
        // false.
        StringBuilder message = new StringBuilder();
        message.append("CameraShutter: ").append(cameraShutterCount).append('\n');
        message.append("LaunchCameraApp: ").append(cameraLaunchCount).append('\n');
        message.append("SelfTimer: ").append(cameraSelfTimerCount).append('\n');
        message.append("MusicPlay: ").append(musicPlayCount).append('\n');
        message.append("TalkWithHeadphone: ").append(talkWithHeadPhoneCount).append('\n');
        message.append("TalkWithLoudSpeaker: ").append(talkWithLoudSpeakerCount).append('\n');
        message.append("ConnectionMode: ").append(connectionMode).append('\n');
        message.append("CallerNameSetting: ").append(isCallerSettingOn).append('\n');
        message.append("CameraSetting: ").append(isCameraSettingOn).append('\n');

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("GA value");
        dialog.setMessage(message.toString());
        // With cancelling turned off, back and outside touches do not close the dialog, so Close
        // is the only way out and it always finishes the activity.
        dialog.setCancelable(false);
        dialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id){
                dialog.dismiss();
                finish();
            }
        });
        dialog.create().show();
    }
}
