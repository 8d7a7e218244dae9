/*
 * Drives the screen that switches caller-name read-out on and off, with CallerNameReadOutPresenter
 * doing the setting and text-to-speech work and calling back through the view, router and
 * TTS_Check_Listener interfaces this activity implements. The saved preference seeds the switch.
 * Switching it on first requests the contacts, phone-state and call-log permissions, and only a
 * grant asks the presenter to check the TTS engine and apply the setting. The presenter reports
 * that check in onTTSCheckComplete, whose branch depends on mTTSCheckinData: true until the first
 * permission grant, false after it. Forcing the switch off anywhere re-enters the switch listener,
 * which hides the language views and disables the setting.
 */
package com.velnenor.android.hostapp.sbh56.activity;

import android.Manifest;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.android.hostapp.sbh56.R;
import com.velnenor.android.hostapp.sbh56.dialog.RmDialogFragment;
import com.velnenor.android.hostapp.sbh56.mvp_view.CallerNameReadOutMVPView;
import com.velnenor.android.hostapp.sbh56.permission_grant.PermissionsManager;
import com.velnenor.android.hostapp.sbh56.permission_grant.PermissionsResultAction;
import com.velnenor.android.hostapp.sbh56.presenter.CallerNameReadOutPresenter;
import com.velnenor.android.hostapp.sbh56.presenter.CallerNameReadOutPresenterImp;
import com.velnenor.android.hostapp.sbh56.presenter.TTS_Check_Listener;
import com.velnenor.android.hostapp.sbh56.router.CallerNameReadOutRouter;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;
import com.velnenor.android.hostapp.sbh56.util.Utils;

import java.util.Locale;

public class CallerNameReadOutActivity extends BaseActivity
        implements CallerNameReadOutMVPView, CallerNameReadOutRouter,
        TTS_Check_Listener {

    /**
     * Requested as one batch on every switch-on; a refusal reported through onDenied turns the
     * switch back off.
     */
    private static final String[] PERMISSIONS_GRANT_LIST = new String[]{
             Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG};

    private CallerNameReadOutPresenter mPresenter;
    private TextView mCallerNameSettingTv;
    private SwitchCompat mSettingSwitch;
    private ImageView mCallerNameImg;
    private LinearLayout mContentLayout;
    private TextView mCallerNameTitle;
    private TextView mCallerNameLocalDesc;
    /**
     * Picks the branch in onTTSCheckComplete: true means restore the saved state, false means
     * react to a fresh switch-on. Only initData sets it and only onGranted clears it, so after the
     * first grant every later check result takes the switch-on branch.
     */
    private boolean mTTSCheckinData = true;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_caller_name_readout;
    }

    @Override
    protected void initView() {
        mToolbar = Utils.findViewById(this, R.id.toolbar);
        mCallerNameSettingTv = Utils.findViewById(this,
                R.id.activity_caller_name_readout_setting_txt);
        mSettingSwitch = Utils.findViewById(this,
                R.id.activity_caller_name_readout_setting_switch);
        mCallerNameImg = Utils.findViewById(this,
                R.id.activity_caller_name_readout_img);
        mContentLayout = Utils.findViewById(this,
                R.id.activity_caller_name_readout_content_layout);
        mCallerNameLocalDesc = Utils.findViewById(this, R.id.activity_caller_name_locale);
        mCallerNameLocalDesc.setText("");

        // set the image size of CallerName image depends on device size
        Utils.waitForMeasure(mCallerNameImg, new Utils.OnMeasuredCallback() {
            @Override
            public void onMeasured(View view, int width, int height) {
                setNewSizeForCallerNameImg(width, height);

            }
        });
    }

    /**
     * set caller name image size
     * @param oldWidth image width
     * @param oldHeight image height
     */
    private void setNewSizeForCallerNameImg(int oldWidth, int oldHeight) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int newWidth = displayMetrics.widthPixels;
        // Keeps the measured aspect ratio while stretching the image to the full screen width. For
        // example, a 360x240 image on a 1080-pixel-wide screen gets 1080*240/360 = 720 pixels of
        // height. Multiplying before dividing keeps the integer result from losing the ratio.
        int newHeight = newWidth * oldHeight / oldWidth;
        // The new params replace the layout-defined size, and the width is the whole display
        // rather than the parent's width.
        LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(newWidth,
                newHeight);
        mCallerNameImg.setLayoutParams(imgLayoutParams);
    }

    @Override
    public void initToolbar() {

        mToolbar.setTitle(R.string.host_rosemary_strings_settings_caller_name_title_txt);
        setSupportActionBar(mToolbar);

        // set the "navigation(home) up"
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        View navigationBarIconView = Utils.getToolbarNavigationIcon(mToolbar);
        if (navigationBarIconView != null) {
            Utils.waitForMeasure(navigationBarIconView, new Utils.OnMeasuredCallback() {
                @Override
                public void onMeasured(View view, int width, int height) {
                    // Indents the setting text by the navigation icon width plus the title's start
                    // margin, so it lines up with the toolbar title; a 56-pixel icon and a
                    // 16-pixel margin give 72 pixels. It waits for measurement because the icon
                    // width is 0 before layout.
                    int paddingStart = view.getWidth() + mToolbar.getTitleMarginStart();
                    mCallerNameSettingTv.setPaddingRelative(paddingStart, 0, 0, 0);
                }
            });
        }
    }

    @Override
    public void initData() {

        mPresenter = new CallerNameReadOutPresenterImp(this, this, this);
        mPresenter.setTTSListener(this);

        mTTSCheckinData = true;

        // The stored choice sets both the switch and the presenter, so the screen opens in the
        // last saved state.
        boolean isSetCallerNameReadOut = PreferenceUtils.getBoolean(
                this, "KEY_CALLER_NAME_READOUT_SETTING");

        mSettingSwitch.setChecked(isSetCallerNameReadOut);
        mPresenter.changeSetting(isSetCallerNameReadOut);

    }


    @Override
    protected void initViewListener() {

        mCallerNameTitle = Utils.findViewById(this,
                R.id.activity_caller_name_lang);
        mCallerNameLocalDesc = Utils.findViewById(this, R.id.activity_caller_name_locale);

        mSettingSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching on does not enable the setting here; changeSetting runs from onGranted
                // only once the permissions are held.
                if (isChecked) {
                    requestGrantPermission();
                } else {
                    // turn "Caller Name text and language" off
                    mCallerNameTitle.setVisibility(View.INVISIBLE);
                    mCallerNameLocalDesc.setVisibility(View.INVISIBLE);

                    // isChecked is always false in this branch.
                    mPresenter.changeSetting(isChecked);
                }
            }
        });
    }

    @Override
    public void setSettingStatus(final String status) {
        mCallerNameSettingTv.setText(status);
    }


    @Override
    public void showDialogInstallTTS() {
        try {
            // Opens the store listing directly rather than showing a dialog. An exception, such as
            // no app handling the market URI, is only logged, and the activity finishes in either
            // case.
            installFromMarket();
        } catch (Exception e) {
            LogUtil.error("showDialogInstallTTS Exception e=" + e);
        }

        finish();
    }

    @Override
    public void showDialogInstallTTSData() {

        Intent installTTSIntent = new Intent();
        // Asks the system TTS engine to install its voice data; unlike showDialogInstallTTS, this
        // screen stays open.
        installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        startActivity(installTTSIntent);
    }

    @Override
    public void setContentLayoutAlpha(float alpha) {
        mContentLayout.setAlpha(alpha);
    }

    /**
     * jump to google tts install url.
     */
    private void installFromMarket() {

        Intent goToMarket = new Intent(
                Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.google.android.tts"));
        startActivity(goToMarket);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        // Hands the results to the shared PermissionsManager, which dispatches them to the
        // PermissionsResultAction registered in requestGrantPermission; in this file it is the
        // only route by which results reach that action.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }


    private void requestGrantPermission() {
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this,
                PERMISSIONS_GRANT_LIST, new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                        // Clearing the flag before the check makes the resulting
                        // onTTSCheckComplete take the switch-on branch. changeSetting reads the
                        // switch's current state instead of assuming true.
                        mTTSCheckinData = false;
                        mPresenter.checkTTSExist(true);
                        mPresenter.changeSetting(mSettingSwitch.isChecked());

                    }

                    @Override
                    public void onDenied(String permission) {
                        // Unchecking fires the switch listener with false, which hides the
                        // language views and calls changeSetting(false).
                        mSettingSwitch.setChecked(false);
                    }
                });
    }

    @Override
    public void onTTSCheckComplete() {

        // mCallerNameTitle is otherwise assigned only in initViewListener, so it is fetched here
        // as well before its visibility is set.
        mCallerNameTitle = Utils.findViewById(this,
                R.id.activity_caller_name_lang);
        mCallerNameLocalDesc = Utils.findViewById(this,
                R.id.activity_caller_name_locale);

        if (mTTSCheckinData) {

            // Restore path: the saved preference is applied only when the presenter's check passed
            // and the TTS package is installed; otherwise the switch and setting are forced off.
            // The language views stay hidden in both cases.
            boolean ret = Utils.isTTSPackageExisted(this, "com.google.android.tts");
            if (mPresenter.getTTSCheckResult() && ret) {
                boolean isSetCallerNameReadOut = PreferenceUtils.getBoolean(
                        this, "KEY_CALLER_NAME_READOUT_SETTING");
                mSettingSwitch.setChecked(isSetCallerNameReadOut);
                mPresenter.changeSetting(isSetCallerNameReadOut);
            } else {
                mSettingSwitch.setChecked(false);
                mPresenter.changeSetting(false);
            }
            mCallerNameTitle.setVisibility(View.INVISIBLE);
            mCallerNameLocalDesc.setVisibility(View.INVISIBLE);


        } else {

            // Switch-on path. If the check passed but the package is missing, the switch turns off
            // and the store opens, which also finishes this activity. If both hold, the title
            // shows along with the device's default locale name, for example "English (United
            // States)" for en-US.
            if (mPresenter.getTTSCheckResult()) {
                //Turn "Caller Name text and language" on
                if (!Utils.isTTSPackageExisted(this, "com.google.android.tts")){

                    mCallerNameTitle.setVisibility(View.INVISIBLE);
                    mCallerNameLocalDesc.setVisibility(View.INVISIBLE);
                    mSettingSwitch.setChecked(false);
                    mPresenter.changeSetting(false);
                    showDialogInstallTTS();

                } else {

                    mCallerNameTitle.setVisibility(View.VISIBLE);
                    Locale.getDefault();
                    String language = Locale.getDefault().getDisplayName();

                    mCallerNameLocalDesc.setVisibility(View.VISIBLE);
                    mCallerNameLocalDesc.setText(language);

                }

            } else {
                // turn "Caller Name text and language" off
                mCallerNameTitle.setVisibility(View.INVISIBLE);
                mCallerNameLocalDesc.setVisibility(View.INVISIBLE);
                mSettingSwitch.setChecked(false);
                mSettingSwitch.setChecked(false);
                mPresenter.changeSetting(false);

                // Check failed: the switch is forced off and RmDialogFragment shows the error
                // title and message, passed under the "title" and "msg" argument keys and tagged
                // "dialog".
                FragmentManager manager = CallerNameReadOutActivity.this.getFragmentManager();

                Bundle mbundle = new Bundle();
                String title = getString(R.string.host_rosemary_strings_caller_name_lang_error_title_txt);
                String msg = getString(R.string.host_rosemary_strings_caller_name_lang_error_msg_txt);
                mbundle.putString("title", title);
                mbundle.putString("msg", msg);

                RmDialogFragment dialog = new RmDialogFragment();
                dialog.setArguments(mbundle);
                dialog.show(manager, "dialog");

            }
        }
    }

    @Override
    public void onCallerSwitchOff() {
        // Unchecking runs the switch listener, as in onDenied, so the language views are hidden
        // and changeSetting(false) follows.
        mSettingSwitch.setChecked(false);
    }
}
