/*
 * Shows a dialog offering to open the system input method picker, and finishes once the user
 * answers. Each onResume reads a don't-show flag: when it is set the activity finishes at once,
 * and otherwise a fresh dialog is built after dismissing any one still held. The checkbox in the
 * dialog writes that flag directly, so ticking it suppresses the dialog on later resumes. Choosing
 * to open settings posts the picker on a Handler after DIALOG_TIMER_PERIOD while the activity
 * finishes immediately.
 */
package com.velnenor.android.hostapp.sbh56.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.velnenor.android.hostapp.sbh56.R;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;

public class SWKeySettingActivity extends AppCompatActivity {

    private static final String TAG = "[SWKeySettingActivity]";
    /**
     * Each new dialog gets a freshly inflated checkbox, and this field is rebound to it.
     */
    private CheckBox mCameraSettingDialogCb;

    /**
     * Holds the dialog currently shown so that a later onResume or onDestroy can dismiss it.
     */
    private AlertDialog mAlertDialog = null;
    /**
     * The period is in milliseconds and sets the delay before the input method picker opens.
     */
    private static final int DIALOG_TIMER_PERIOD = 500;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        LogUtil.debug(TAG + "onCreate call");
        setContentView(R.layout.activity_swkey_setting);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.debug(TAG + "onResume call");
        // The default is false, so the dialog appears until the checkbox has been ticked.
        boolean dontshow = PreferenceUtils.getBoolean(getApplicationContext(),
                "com.velnenor.android.hostapp.sbh56.KEY_CAMERA_SETTING_SHOW_DIALOG", false);
        //if don't show checked in setting
        if (!dontshow) {
            initCameraSettingDialog();
        } else {
            finish();
        }
    }

    private void initCameraSettingDialog() {
        // onResume runs on every return to the foreground, so an earlier dialog is dismissed first
        // and two are never stacked.
        if (mAlertDialog != null) {
            LogUtil.debug(TAG + "dialog is duplicated..");
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this)
                .inflate(R.layout.layout_camera_setting_dialog, null);
        mCameraSettingDialogCb = view.findViewById(R.id.camera_setting_dialog_cb);

        builder.setView(view);
        builder.setTitle(getString(
                R.string.host_rosemary_strings_camera_key_on_dialog_title_txt));
        builder.setMessage(getString(
                R.string.host_rosemary_strings_camera_key_on_dialog_desc_txt));

        builder.setPositiveButton(
                getString(R.string.host_rosemary_strings_camera_key_on_dialog_open_setting_txt),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //open IME picker after a short delay
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LogUtil.debug(TAG + "dialog delay " + DIALOG_TIMER_PERIOD + "ms..");
                                InputMethodManager imeManager = (InputMethodManager)
                                        getApplicationContext()
                                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                                imeManager.showInputMethodPicker();
                            }
                        }, DIALOG_TIMER_PERIOD);

                        // The activity finishes at once, while the posted runnable still runs on
                        // the main looper after 500 ms.
                        finish();
                    }
                });

        // The Cancel button, like cancelling by back press in the listener below, simply finishes
        // the activity.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                LogUtil.debug(TAG + "onCancel");
                finish();
            }
        });

        // The flag follows every change of the checkbox, so unticking it before answering clears
        // the flag again.
        mCameraSettingDialogCb.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        PreferenceUtils.writeBoolean(getApplicationContext(),
                                "com.velnenor.android.hostapp.sbh56.KEY_CAMERA_SETTING_SHOW_DIALOG",
                                isChecked);
                    }
                }
        );

        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.debug(TAG + "Call onDestroy.");
        // Dismissing here releases the dialog's window together with the activity that owns it.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }
}
