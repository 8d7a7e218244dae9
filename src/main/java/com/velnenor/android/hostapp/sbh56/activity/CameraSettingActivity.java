/*
 * Shows one switch for a camera setting that is stored in preferences under KEY_CAMERA_SETTING.
 * initData loads the stored value into the switch, and the switch listener dims or undims the
 * content and sets the on/off label. Only a toggle the user presses writes the preference and
 * calls requestCameraSetting on the Bluetooth manager. Turning the switch on while connected, with
 * the show-dialog preference still false, posts a 500 ms task that opens a dialog offering the
 * input method picker. The back key and the toolbar up arrow both start LandingViewActivity with
 * FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.velnenor.android.hostapp.sbh56.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.android.hostapp.sbh56.R;
import com.velnenor.android.hostapp.sbh56.bluetooth.BluetoothManagerImpl;
import com.velnenor.android.hostapp.sbh56.util.BluetoothUtils;
import com.velnenor.android.hostapp.sbh56.util.Constants;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;
import com.velnenor.android.hostapp.sbh56.util.Utils;

public class CameraSettingActivity extends BaseActivity {

    private ImageView mCameraSettingImg;
    private TextView mSettingTv;
    private SwitchCompat mSettingSwitch;
    private LinearLayout mContentLayout;

    /**
     * Static, so it is shared by every instance of this screen; it holds the value from the last
     * user press and is the value written to the preference.
     */
    private static boolean dialog_isChecked;
    private TextView mCameraDesTv;
    private CheckBox mCameraSettingDialogCb;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper; the delayed
     * dialog task runs there.
     */
    final Handler dialogTimerhandler = new Handler();
    private static final int DIALOG_TIMER_PERIOD = 500;//ms.
    /**
     * Builds and shows the dialog when the delay ends; onDestroy removes it if it has not run yet.
     */
    private final Runnable dialogTimerTask = new Runnable() {
        @Override
        public void run() {
            LogUtil.info("dialog timer timeout>>");
            initCameraSettingDialog();
        }
    };

    /**
     * Builds the explicit intent other screens use to open this activity.
     */
    public static Intent intent(Context context) {
        return new Intent(context, CameraSettingActivity.class);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_camera_setting;
    }

    @Override
    protected void initView() {
        mToolbar = Utils.findViewById(this, R.id.toolbar);
        mCameraSettingImg = Utils.findViewById(this, R.id.activity_camera_setting_img);
        mSettingTv = Utils.findViewById(this, R.id.activity_camera_setting_txt);
        mSettingSwitch = Utils.findViewById(this, R.id.activity_camera_setting_switch);
        mContentLayout = Utils.findViewById(this, R.id.activity_camera_setting_content_layout);

        // The dimmed "off" alpha, the same value the switch listener uses when the switch is
        // unchecked.
        mContentLayout.setAlpha(Constants.GREY_OUT_ALPHA);

        mCameraDesTv = Utils.findViewById(this, R.id.activity_camera_setting_item_des_tv);

        // The image's size is only known after layout, so the resize waits for the measured width
        // and height.
        Utils.waitForMeasure(mCameraSettingImg, new Utils.OnMeasuredCallback() {
            @Override
            public void onMeasured(View view, int width, int height) {
                setNewSizeForCameraSettingImg(width, height);
            }
        });

    }

    /**
     * Posting the same Runnable twice queues two runs; dialogTimerTask_Stop removes every pending
     * copy.
     */
    private void dialogTimerTask_Start(){
        dialogTimerhandler.postDelayed(dialogTimerTask, DIALOG_TIMER_PERIOD);
    }
    private void dialogTimerTask_Stop(){
        dialogTimerhandler.removeCallbacks(dialogTimerTask);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending task keeps the dialog from being built for an activity that is
        // already destroyed.
        dialogTimerTask_Stop();
    }
    @Override
    protected void initViewListener() {
        mSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                float alpha = isChecked ? 1.0f : Constants.GREY_OUT_ALPHA;
                mContentLayout.setAlpha(alpha);
                String settingInfo = isChecked ? getString(R.string.host_rosemary_strings_settings_on_txt) : getString(R.string.host_rosemary_strings_settings_off_txt);
                mSettingTv.setText(settingInfo);
                // isPressed is true only for a touch by the user, so a setChecked call such as the
                // one in initData updates the look but does not write the preference or send a
                // request.
                if(buttonView.isPressed()){
                    dialog_isChecked = isChecked;
                    // The default of false means the dialog is offered until the user ticks the
                    // dialog's checkbox.
                    boolean showDialog = PreferenceUtils.getBoolean(getApplicationContext(),"com.velnenor.android.hostapp.sbh56.KEY_CAMERA_SETTING_SHOW_DIALOG",false);
                    boolean isConnected = BluetoothUtils.isConnected(CameraSettingActivity.this);
                    // The dialog is only for switching on; switching off, or doing it while
                    // disconnected, skips the timer but still saves and sends below.
                    if(isChecked && !showDialog && isConnected){
                        dialogTimerTask_Start();
                    }
                    PreferenceUtils.writeBoolean(getApplicationContext(),"com.velnenor.android.hostapp.sbh56.KEY_CAMERA_SETTING", dialog_isChecked);
                    BluetoothManagerImpl.get((CameraSettingActivity.this)).requestCameraSetting();
                }

            }
        });
    }

    /**
     * Scales the image to the full screen width and keeps its aspect ratio. For example, a
     * measured 400x300 image on a 1080-pixel-wide screen gives 1080 * 300 / 400 = 810 pixels high.
     */
    private void setNewSizeForCameraSettingImg(int width, int height) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = (screenWidth * height) / width;
        AppBarLayout.LayoutParams imgLayoutParams = new AppBarLayout.LayoutParams(screenWidth, screenHeight);
        mCameraSettingImg.setLayoutParams(imgLayoutParams);
    }

    @Override
    public void initToolbar() {
        mToolbar.setTitle(R.string.host_rosemary_strings_settings_camera_key_behaviors_title_txt);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP removes the activities above an existing LandingViewActivity in the
                // task, so going up returns to that one instead of stacking a new copy.
                Intent intent = new Intent(getApplication(), LandingViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        View navIcon = Utils.getToolbarNavigationIcon(mToolbar);
        if (navIcon != null){
            Utils.waitForMeasure(navIcon, new Utils.OnMeasuredCallback() {
                @Override
                public void onMeasured(View view, int width, int height) {
                    // Lines the on/off label up with the toolbar title by indenting it by the icon
                    // width plus the title's start margin. For example, a 56-pixel icon and a
                    // 16-pixel margin give 72 pixels.
                    int start_indent = view.getWidth() + mToolbar.getTitleMarginStart();
                    mSettingTv.setPaddingRelative(start_indent, 0, 0, 0);
                }
            });

        }
    }

    @Override
    public void initData() {
        // The format string gets the model name "SBH56" as its argument.
        mCameraDesTv.setText(String.format(getString(R.string.host_rosemary_strings_settings_long_press_descrip_txt), "SBH56"));

        // setChecked calls the switch listener only if the listener is already attached and the
        // value changes; the isPressed check there keeps this load from writing it back.
        boolean isSettingOn = PreferenceUtils.getBoolean(getApplicationContext(),"com.velnenor.android.hostapp.sbh56.KEY_CAMERA_SETTING");
        mSettingSwitch.setChecked(isSettingOn);
    }

    /**
     * Inflates a fresh layout for each dialog, so mCameraSettingDialogCb always points at the
     * checkbox of the latest dialog.
     */
    private void initCameraSettingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater =  LayoutInflater.from(this);
        final View layout =  inflater.inflate(R.layout.layout_camera_setting_dialog,null);
        mCameraSettingDialogCb = layout.findViewById(R.id.camera_setting_dialog_cb);

        builder.setView(layout);
        builder.setTitle(getString(R.string.host_rosemary_strings_camera_key_on_dialog_title_txt));
        builder.setMessage(getString(R.string.host_rosemary_strings_camera_key_on_dialog_desc_txt));
        builder.setPositiveButton(getString(R.string.host_rosemary_strings_camera_key_on_dialog_open_setting_txt),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getResources().getConfiguration();
                        InputMethodManager imeManager = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                        // The positive button opens the system input method picker after closing
                        // the dialog.
                        imeManager.showInputMethodPicker();
                    }
                });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        LogUtil.info("dialog builder.show>>");
        // The checkbox saves the show-dialog preference as soon as it changes, whichever button
        // then closes the dialog; once it is true, the switch listener no longer starts the timer.
        mCameraSettingDialogCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtil.info("dialog cancelt>>");
                PreferenceUtils.writeBoolean(getApplicationContext(),"com.velnenor.android.hostapp.sbh56.KEY_CAMERA_SETTING_SHOW_DIALOG", isChecked);
            }
        });
        builder.show();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isProcess;

        switch (keyCode) {
            // Starts LandingViewActivity the same way the toolbar arrow does, then passes the key
            // on to the default handling.
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent(getApplication(), LandingViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                isProcess = super.onKeyDown(keyCode, event);
                break;
            default:
                isProcess = super.onKeyDown(keyCode, event);
                break;
        }

        return isProcess;
    }
}
