/*
 * Presents the landing screen for a connected Bluetooth device: connection and battery status,
 * feature cards for camera settings and caller-name read-out, and a set of firmware-update cards.
 * The activity acts as a passive view and router. Lifecycle callbacks and clicks are forwarded to
 * a LandingPresenterImpl, which calls back into the show, update and open methods here. The
 * presenter is built in initData, so it must exist before onCreate calls create() and before any
 * forwarding happens. Firmware cards are shown and hidden one call at a time, with minimum heights
 * copied between their blue areas, and the card layout state is mirrored into the presenter's
 * mCardState field.
 */
package com.velnenor.android.hostapp.sbh56.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.android.hostapp.sbh56.R;
import com.velnenor.android.hostapp.sbh56.bluetooth.fota_func.FotaUtils;
import com.velnenor.android.hostapp.sbh56.dialog.DialogManager;
import com.velnenor.android.hostapp.sbh56.mvp_view.LandingMVPView;
import com.velnenor.android.hostapp.sbh56.presenter.LandingPresenterImpl;
import com.velnenor.android.hostapp.sbh56.router.LandingRouter;
import com.velnenor.android.hostapp.sbh56.util.BluetoothUtils;
import com.velnenor.android.hostapp.sbh56.util.Constants;
import com.velnenor.android.hostapp.sbh56.util.CrashAppUtils;
import com.velnenor.android.hostapp.sbh56.util.CrashFWUtils;
import com.velnenor.android.hostapp.sbh56.util.LandingUIUtil;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;
import com.velnenor.android.hostapp.sbh56.util.Utils;

public class LandingViewActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener,
        LandingMVPView,LandingRouter {
    /**
     * Prefix added to every debug log message written by this class.
     */
    private static final String TAG = "[LandingViewActivity] ";

    // Update FW card
    private CardView mUpdateFWReadMoreLayout;
    private CardView mUpdateFWUpdatingLayout;
    private CardView mUpdateFWCompleteLayout;
    private CardView mUpdateFWFailureLayout;
    private CardView mCallerNameItemLayout;
    private CardView mCameraItemLayout;

    /**
     * Blue header areas whose heights are copied between the read-more, updating and failure cards
     * by showUpdateFWReadMore and showUpdateFWFailure.
     */
    private RelativeLayout mUpdateFWReadMoreBlueAreaLayout;
    private RelativeLayout mUpdateFWUpdatingBlueAreaLayout;
    private RelativeLayout mUpdateFWFailureBluetAreaLayout;
    private TextView mUpdateFWReadMoreDesTextView;
    private TextView mUpdateFWUpdatingRestartAfterTitleTextView;
    private TextView mUpdateFWUpdatingDesTextView;
    private ProgressBar mUpdateFWUpdatingProgressBar;
    private TextView mUpdateFWCompleteDesTextView;
    private LinearLayout mUpdateFWReadMoreStartUpdateButton;
    private LinearLayout mUpdateFWCompleteOKButton;
    private LinearLayout mUpdateFWLaterButton;

    /**
     * Shown or hidden by showInCompleteLayout; tapping it asks the presenter to reconnect.
     */
    private CardView mIncompleteLayout;

    private TextView mConnectionStatusTextView;
    /**
     * Only one of the two status texts is visible at a time. updateConnectionInfo shows
     * mConnectionStatusTextView, and updateDeviceInfoWhenSecondDevicePairingSuccess shows this
     * one. Tapping this one opens the camera-shutter dialog.
     */
    private TextView mTwoDeviceStatusTextView;
    private TextView mBatteryTextView;
    private TextView mIncompleteTv;
    /**
     * Shown in place of mBatteryTextView by hideBatteryInfo and swapped back by showBatteryInfo.
     */
    private TextView mBatteryDisconnectTextView;

    private Toolbar mToolbar;
    private ImageView mBatteryImg;
    private ImageView mStatusImg;
    /**
     * Last layout state applied by CardMargin_Ajust. It starts as BOOTH, so margins change only
     * once a card has been hidden.
     */
    private LandingUIUtil.cardState mCardState = LandingUIUtil.cardState.BOOTH;

    /**
     * Assigned only in initData; every lifecycle and click forwarder below dereferences it.
     */
    private LandingPresenterImpl mPresenter;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_landing_view;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mPresenter is assigned only in initData, so initData must already have run by this line,
        // or create() would hit a null field.
        mPresenter.create();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets this preference to false on every return to the foreground, ahead of the
        // presenter's resume work.
        PreferenceUtils.writeBoolean(this, "KEY_OOBE_CAMERA_SETTING", false);

        mPresenter.resume();

        // Called last on every resume, after the presenter has resumed.
        CrashAppUtils.confirmDialogIfHaveCrashLastTime(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter is torn down after the base class has finished its own destroy work.
        mPresenter.destroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Start and stop are forwarded after the base class calls, so the presenter follows the
        // same visible lifetime as the activity.
        mPresenter.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mPresenter.onStart();
    }

    @Override
    protected void initView() {
        // All view fields are looked up here. initViewListener and every show/update method
        // dereference them, so this must run first.
        mBatteryTextView =
                Utils.findViewById(this, R.id.activity_landing_view_battery_level_tv);

        mBatteryDisconnectTextView =
                Utils.findViewById(this, R.id.activity_landing_view_battery_level_disconnect_tv);
        mConnectionStatusTextView = Utils.findViewById(this, R.id.activity_landing_view_status_tv);
        mTwoDeviceStatusTextView = Utils.findViewById(this, R.id.activity_landing_view_two_device_status_tv);
        mToolbar = Utils.findViewById(this, R.id.activity_landing_view_toolbar);
        // The menu is inflated before the findItem calls at the end of this method, which would
        // otherwise find nothing.
        mToolbar.inflateMenu(R.menu.landing_view_menu);

        mBatteryImg = Utils.findViewById(this, R.id.activity_landing_view_battery_img);
        mStatusImg = Utils.findViewById(this, R.id.activity_landing_view_status_img);
        mCameraItemLayout = Utils.findViewById(this, R.id.activity_landing_view_camera_layout);

        mCallerNameItemLayout = Utils
                .findViewById(this, R.id.activity_landing_view_caller_name_layout);
        mIncompleteLayout = Utils.findViewById(this, R.id.activity_landing_view_incomplete_layout);

        mIncompleteTv = Utils.findViewById(this, R.id.activity_landing_view_incomplete_tv);
        // The description string takes one format argument, filled with the fixed device model
        // name.
        mIncompleteTv.setText(
                String.format(getString(R.string.host_rosemary_strings_incomplete_connect_descrip_txt),
                        "SBH56"));

        // Update FW Init
        mUpdateFWReadMoreLayout = Utils
                .findViewById(this, R.id.activity_landing_view_update_fw_readmore_layout);
        mUpdateFWReadMoreBlueAreaLayout = Utils
                .findViewById(this, R.id.activity_landing_view_update_fw_update_blue_area_layout);

        mUpdateFWReadMoreDesTextView = Utils
                .findViewById(this, R.id.activity_landing_view_update_fw_readmore_des_textview);
        mUpdateFWReadMoreStartUpdateButton = Utils
                .findViewById(this, R.id.activity_landing_view_update_fw_start_update_button);

        mUpdateFWUpdatingLayout = Utils
                .findViewById(this, R.id.activity_landing_view_update_fw_updating_layout);
        mUpdateFWUpdatingBlueAreaLayout = Utils
                .findViewById(this, R.id.activity_landing_view_update_fw_updating_blue_area_layout);

        mUpdateFWUpdatingRestartAfterTitleTextView = Utils
                .findViewById(this, R.id.activity_landing_view_update_fw_updating_restart_title_textview);
        mUpdateFWUpdatingDesTextView = Utils
                .findViewById(this, R.id.activity_landing_view_update_fw_updating_des_textview);
        mUpdateFWUpdatingProgressBar = Utils
                .findViewById(this, R.id.activity_landing_view_update_fw_updating_progress_bar);
        // Below Lollipop, both the indeterminate and the progress drawable are tinted with
        // while_color using SRC_IN. From Lollipop on they are left untouched.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mUpdateFWUpdatingProgressBar.getIndeterminateDrawable().setColorFilter(
                    getResources().getColor(R.color.while_color), PorterDuff.Mode.SRC_IN);
            mUpdateFWUpdatingProgressBar.getProgressDrawable().setColorFilter(
                    getResources().getColor(R.color.while_color), PorterDuff.Mode.SRC_IN);
        }

        mUpdateFWCompleteLayout = Utils
                .findViewById(this, R.id.activity_landing_view_update_fw_complete_layout);
        mUpdateFWCompleteOKButton = Utils
                .findViewById(this, R.id.activity_landing_view_update_fw_complete_ok_layout);
        mUpdateFWCompleteDesTextView = Utils
                .findViewById(this, R.id.activity_landing_view_update_fw_complete_des_textview);

        mUpdateFWFailureLayout = Utils
                .findViewById(this, R.id.activity_landing_view_update_fw_failure_layout);
        mUpdateFWFailureBluetAreaLayout = Utils
                .findViewById(this, R.id.activity_landing_view_fw_update_failure_blue_area);
        mUpdateFWLaterButton = Utils
                .findViewById(this, R.id.activity_landing_view_update_fw_failure_later_button);

        // These four test entries stay in the menu but are hidden. Their branches in
        // onMenuItemClick run only if something makes the items visible again.
        MenuItem startFOTAMenuItem = mToolbar.getMenu().findItem(R.id.menu_start_fota);
        startFOTAMenuItem.setVisible(false);
        MenuItem makeCrashMenuItem = mToolbar.getMenu().findItem(R.id.menu_option_crash);
        makeCrashMenuItem.setVisible(false);
        MenuItem sendGaMenuItem = mToolbar.getMenu().findItem(R.id.menu_send_ga);
        sendGaMenuItem.setVisible(false);
        MenuItem getFWCrashLog = mToolbar.getMenu().findItem(R.id.menu_get_fw_crash_log);
        getFWCrashLog.setVisible(false);

    }

    @Override
    public void initData() {
        // The activity is passed in all three arguments. It implements both LandingMVPView and
        // LandingRouter, so the presenter can change views and open screens through it.
        mPresenter = new LandingPresenterImpl(this, this, this);
    }

    @Override
    protected void initViewListener() {

        // Each listener is this activity. View clicks arrive in onClickWithDelay after the base
        // class handling, and toolbar taps arrive in onMenuItemClick.
        mToolbar.setOnMenuItemClickListener(this);
        mCameraItemLayout.setOnClickListener(this);
        mCallerNameItemLayout.setOnClickListener(this);
        mTwoDeviceStatusTextView.setOnClickListener(this);
        mUpdateFWReadMoreStartUpdateButton.setOnClickListener(this);
        mUpdateFWCompleteOKButton.setOnClickListener(this);
        mUpdateFWLaterButton.setOnClickListener(this);
        mIncompleteLayout.setOnClickListener(this);
    }

    @Override
    protected void onClickWithDelay(final View view) {
        super.onClickWithDelay(view);
        // Taps that only open screens or dialogs are handled here. Reconnect and firmware-update
        // actions are delegated to the presenter. Ids not listed fall to default and are ignored.
        switch (view.getId()) {
            case R.id.activity_landing_view_two_device_status_tv:
                openCameraShutterDialog();
                break;
            case R.id.activity_landing_view_incomplete_layout:
                mPresenter.reconnect();
                break;
            case R.id.activity_landing_view_camera_layout:
                openCameraSettingScreen();
                break;
            case R.id.activity_landing_view_caller_name_layout:
                openReadOutScreen();
                break;
            case R.id.activity_landing_view_update_fw_complete_ok_layout:
                mPresenter.onClickOKToFWCompleted();
                break;
            case R.id.activity_landing_view_update_fw_failure_later_button:
                mPresenter.onClickUpdateFWLater();
                break;
            case R.id.activity_landing_view_update_fw_start_update_button:
                mPresenter.onClickFWUpdateNow();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        // Returns false for every item, handled or not, so the toolbar treats none of these clicks
        // as consumed.
        switch (item.getItemId()) {
            case R.id.menu_option_support:
                openSupportScreen();
                break;
            case R.id.menu_option_about:
                openAboutScreen();
                break;
            case R.id.menu_option_crash:
                // just for test crash
                String nullstring = null;
                nullstring.getBytes();
                break;
            case R.id.menu_start_fota:
                // just for testing
                startFOTA();
                break;
            case R.id.menu_get_fw_crash_log:
                CrashFWUtils.readCrashIfNeed(getApplicationContext());
                break;
            case R.id.menu_send_ga:
                Utils.sendLocalBroadcast(
                        getApplicationContext(),
                        new Intent(
                                "com.velnenor.android.hostapp.sbh56.bluetooth.REQUEST_GA_KEY"));
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2 is forwarded, together with its result code; results for any other
        // request code are ignored here.
        if (requestCode == 2) {
            mPresenter.checkBluetoothEnableAccept(requestCode, resultCode);
        }
    }

    //for FOTA testing, start FOTA manually
    private void startFOTA() {
        // The checks run in a fixed order, and the first one that fails shows a toast and stops.
        // For example, with music playing and the device disconnected, only the music toast
        // appears.
        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        if (audioManager.isMusicActive()) {
            showToast("Music is playing. Can't start new FOTA now.");
        } else if (BluetoothUtils
                .isDisconnected(getApplicationContext())) {
            showToast("Disconnected. Can't start new FOTA now.");
        } else if (FotaUtils.getFWUpdateState(getApplicationContext())
                == FotaUtils.FWUpdateState.NEW_VERSION_STATE) {
            showToast("Please update current first!");
        } else {
            // The preference is written before the busy check. It therefore holds NEW_VERSION_STATE
            // even when the busy branch below refuses with only a toast.
            PreferenceUtils.writeInt(LandingViewActivity.this,
                    "KEY_FW_UPDATE_STATE",
                    FotaUtils.FWUpdateState.NEW_VERSION_STATE);
            if (FotaUtils.isFOTABusyNow(getApplicationContext())) {
                showToast("FOTA is in progress. Can't start new FOTA now.");
            } else {
                // Only when FOTA is not busy is the state also pushed through FotaUtils and the
                // read-more card shown. That card carries the start-update button handled in
                // onClickWithDelay.
                FotaUtils.updateFWUpdateState(getApplicationContext(),
                        FotaUtils.FWUpdateState.NEW_VERSION_STATE);
                showUpdateFWReadMore(true);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back launches the home screen in a new task instead of leaving this screen directly. The
        // event is then still passed to the base class, as for any other key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void showUpdatingViewWhileTransferringData(final int totalProgress) {
        // The same totalProgress feeds both the title and the bar. For example, 42 formats the
        // title with "42" and sets the bar progress to 42.
        mUpdateFWUpdatingRestartAfterTitleTextView.setText(String.format(getString(R.string.host_rosemary_strings_firmware_process_txt),
                String.valueOf(totalProgress)));
        // The bar must be made determinate again because
        // showUpdatingViewWhileApplyingOtaInDeviceSide leaves it indeterminate, and an
        // indeterminate bar does not display setProgress values.
        mUpdateFWUpdatingProgressBar.setIndeterminate(false);
        mUpdateFWUpdatingProgressBar.setProgress(totalProgress);
        LogUtil.debug(TAG+"showUpdatingViewWhileTransferringData>> "+totalProgress);
    }

    @Override
    public void showUpdatingViewWhileApplyingOtaInDeviceSide() {
        // No progress figure is available in this phase, so the bar spins and the title switches
        // to the restarting message with the model name.
        mUpdateFWUpdatingProgressBar.setIndeterminate(true);
        mUpdateFWUpdatingRestartAfterTitleTextView.setText(String.format(getString(R.string.host_rosemary_strings_firmware_restarting_txt), "SBH56"));
    }

    @Override
    public void showReconnectingMessage() {
        String msg = String.format(getString(R.string.host_rosemary_strings_connect_toast_txt),
                "SBH56");
        showToast(msg);
    }

    @Override
    public void showReconnectSuccessMessage() {
        String msg = String.format(getString(R.string.host_rosemary_strings_connected_toast_txt),
                "SBH56");
        showToast(msg);
    }

    @Override
    public void showReconnectFailMessage() {
        showToast(getString(R.string.host_rosemary_strings_connect_fail_toast_txt));
    }

    @Override
    public void showInCompleteLayout(boolean isShown) {
        // GONE rather than INVISIBLE, so the hidden card also gives up its space in the layout.
        mIncompleteLayout.setVisibility(isShown ? View.VISIBLE : View.GONE);
    }

    @Override
    public void displayButtonToMakeAppCrashForTestingIfNeed() {
        // hide button, used for crash testing.
        mToolbar.getMenu().findItem(R.id.menu_option_crash).setVisible(false);
    }

    @Override
    public void enableAllItem(boolean isEnabled) {
        // Enabled state is set before the text-to-speech check, so it applies even if the
        // caller-name card is hidden below.
        mCameraItemLayout.setEnabled(isEnabled);
        mCallerNameItemLayout.setEnabled(isEnabled);

        boolean tts_available = true;

        try {
            // Looks up a fixed text-to-speech package. getApplicationInfo throws
            // NameNotFoundException when the package is not installed, which is caught below. The
            // null check is the other way tts_available becomes false.
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo("com.google.android.tts", PackageManager.GET_META_DATA);
            if (applicationInfo == null) {
                tts_available = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            tts_available = false;
        }
        // Without text-to-speech, the caller-name card is set to GONE in both branches, and
        // nothing in this class makes it visible again. So its alpha is changed only while it is
        // available.
        if (isEnabled) {
            // Enabled cards are fully opaque and disabled cards are dimmed to GREY_OUT_ALPHA.
            mCameraItemLayout.setAlpha(1.0f);

            if (!tts_available) {
                mCallerNameItemLayout.setVisibility(View.GONE);
            } else
                mCallerNameItemLayout.setAlpha(1.0f);

        } else {
            mCameraItemLayout.setAlpha(Constants.GREY_OUT_ALPHA);

            if (!tts_available) {
                mCallerNameItemLayout.setVisibility(View.GONE);
            } else
                mCallerNameItemLayout.setAlpha(Constants.GREY_OUT_ALPHA);
        }
        // Runs after the visibility changes, so the margins match whichever cards are still shown.
        CardMargin_Ajust();
    }


    /**
     * Picks BOOTH when neither card is GONE and CAMERA_ONLY otherwise. On a change it adjusts only
     * the camera card's bottom margin. For example, from BOOTH, hiding the caller-name card gives
     * CAMERA_ONLY and sets the bottom margin to the vertical-margin dimension; returning to BOOTH
     * resets it to 0. The camera card's layout params must be MarginLayoutParams, or the cast
     * fails.
     */
    private void CardMargin_Ajust(){
        LandingUIUtil.cardState newstate;

        if (mCameraItemLayout.getVisibility() != View.GONE && mCallerNameItemLayout.getVisibility() != View.GONE) {
            newstate = LandingUIUtil.cardState.BOOTH;
        } else if (mCameraItemLayout.getVisibility() == View.GONE) {
            newstate = LandingUIUtil.cardState.CAMERA_ONLY;
        } else{
            newstate = LandingUIUtil.cardState.CAMERA_ONLY;
        }

        // When the state is unchanged, margins and both stored copies are left alone.
        if (newstate != mCardState) {
            switch (mCardState) {
                case BOOTH:
                    if (newstate == LandingUIUtil.cardState.CAMERA_ONLY) {
                        ViewGroup.LayoutParams layoutparam = mCameraItemLayout.getLayoutParams();
                        ViewGroup.MarginLayoutParams marginLayoutParam = (ViewGroup.MarginLayoutParams)layoutparam;

                        Resources res = getResources();
                        // getDimension returns pixels as a float, and the int cast truncates it;
                        // 12.75 becomes 12.
                        float space = res.getDimension(R.dimen.activity_landing_view_cardview_vertical_margin);
                        marginLayoutParam.setMargins(marginLayoutParam.leftMargin, marginLayoutParam.topMargin, marginLayoutParam.rightMargin, (int) space);
                        mCameraItemLayout.setLayoutParams(marginLayoutParam);
                    } else if (newstate == LandingUIUtil.cardState.CALLER_NAME_ONLY) {

                    }
                    break;
                case CAMERA_ONLY:
                    if (newstate == LandingUIUtil.cardState.BOOTH) {

                        ViewGroup.LayoutParams layoutparam = mCameraItemLayout.getLayoutParams();
                        ViewGroup.MarginLayoutParams marginLayoutParam = (ViewGroup.MarginLayoutParams)layoutparam;
                        // In BOOTH the camera card has no bottom margin of its own.
                        marginLayoutParam.setMargins(marginLayoutParam.leftMargin, marginLayoutParam.topMargin, marginLayoutParam.rightMargin, 0);
                        mCameraItemLayout.setLayoutParams(marginLayoutParam);

                    } else if (newstate == LandingUIUtil.cardState.CALLER_NAME_ONLY) {

                    }
                    break;
                // Covers any other previous state, such as CALLER_NAME_ONLY. A move to CAMERA_ONLY
                // gets the same bottom margin as from BOOTH.
                default:
                    if (newstate == LandingUIUtil.cardState.BOOTH) {
                    } else if (newstate == LandingUIUtil.cardState.CAMERA_ONLY) {
                        ViewGroup.LayoutParams layoutparam = mCameraItemLayout.getLayoutParams();
                        ViewGroup.MarginLayoutParams marginLayoutParam = (ViewGroup.MarginLayoutParams)layoutparam;

                        Resources res = getResources();
                        float space = res.getDimension(R.dimen.activity_landing_view_cardview_vertical_margin);
                        marginLayoutParam.setMargins(marginLayoutParam.leftMargin, marginLayoutParam.topMargin, marginLayoutParam.rightMargin, (int) space);
                        mCameraItemLayout.setLayoutParams(marginLayoutParam);
                    } else if (newstate == LandingUIUtil.cardState.CALLER_NAME_ONLY) {

                    }
                    break;
            }
            // Both copies are updated together, so the presenter's field always names the state
            // the margins were last set for.
            mCardState = newstate;
            mPresenter.mCardState = newstate;
        }
    }


    @Override
    public void showLowBatteryDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.host_rosemary_strings_firmware_low_battery_dialog_title_txt);
        // The message shows the minimum battery requirement constant as plain text.
        String message = String.format(getString(R.string.host_rosemary_strings_firmware_low_battery_dialog_descrip_txt),
                String.valueOf(BluetoothUtils.FW_UPDATE_MINIMUM_BATTER_REQUEST));
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK only closes the dialog; no other action follows.
                dialog.dismiss();
            }
        });

        builder.show();
    }

    @Override
    public void showUpdateFWReadMore(boolean isShown) {
        if (isShown) {
            // The height is read before the card is made visible. It is 0 if the blue area has not
            // been laid out yet, and then no height is copied.
            final int fwUpdateMoreTextContentLayoutHeight = mUpdateFWReadMoreBlueAreaLayout.getHeight();
            if(fwUpdateMoreTextContentLayoutHeight > 0) {
                // The updating card's blue area may not be measured yet, so this waits for
                // measurement before giving it the read-more height as its minimum. For example, a
                // 300px read-more area keeps the updating area at least 300px tall.
                Utils.waitForMeasure(mUpdateFWUpdatingBlueAreaLayout, new Utils.OnMeasuredCallback() {
                    @Override
                    public void onMeasured(View view, int width, int height) {
                        LogUtil.debug(TAG+"onMeasured>> fwUpdateMoreTextContentLayoutHeight: "+fwUpdateMoreTextContentLayoutHeight);
                        view.setMinimumHeight(fwUpdateMoreTextContentLayoutHeight);
                    }
                });
            }

            // The text is formatted and set each time the card is shown, not once in initView.
            String description = String.format(getString(R.string.host_rosemary_strings_firmware_descrip_txt),"SBH56");
            mUpdateFWReadMoreDesTextView.setText(description);
            mUpdateFWReadMoreLayout.setVisibility(View.VISIBLE);
        }else {
            mUpdateFWReadMoreLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void showUpdateFWUpdating(boolean isShown) {
        if (isShown) {
            // The tips text is refreshed on every show, like the read-more description.
            String description = String.format(getString(R.string.host_rosemary_strings_firmware_tips_txt),"SBH56");
            mUpdateFWUpdatingDesTextView.setText(description);
            mUpdateFWUpdatingLayout.setVisibility(View.VISIBLE);
        } else {
            mUpdateFWUpdatingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void showUpdateFWComplete(boolean isShown) {
        if (isShown) {
            String description = String.format(getString(R.string.host_rosemary_strings_firmware_complete_txt),"SBH56");
            mUpdateFWCompleteDesTextView.setText(description);
            mUpdateFWCompleteLayout.setVisibility(View.VISIBLE);
        } else {
            mUpdateFWCompleteLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void showUpdateFWFailure(boolean isShown) {
        if (isShown) {
            // Copies the updating blue area's height when it is above 0, so the failure area is at
            // least as tall. Unlike showUpdateFWReadMore, it sets the height at once without
            // waiting for measurement.
            if(mUpdateFWUpdatingBlueAreaLayout.getHeight()>0){
                mUpdateFWFailureBluetAreaLayout.setMinimumHeight(mUpdateFWUpdatingBlueAreaLayout.getHeight());
            }
            mUpdateFWFailureLayout.setVisibility(View.VISIBLE);
        } else {
            mUpdateFWFailureLayout
                    .setVisibility(View.GONE);
        }
    }

    @Override
    public void updateConnectionInfo(final String status, final int iconId) {

        // Counterpart of updateDeviceInfoWhenSecondDevicePairingSuccess: shows the single status
        // text and hides the two-device text.
        mTwoDeviceStatusTextView.setVisibility(View.GONE);
        mConnectionStatusTextView.setVisibility(View.VISIBLE);
        mConnectionStatusTextView.setText(status);

        mStatusImg.setImageResource(iconId);
    }

    @Override
    public void updateBatteryInfo(final String batteryValue, final int iconResource) {

        // Sets icon and text together; updateBatteryInfoImg below changes only the icon and keeps
        // the last text.
        mBatteryImg.setImageResource(iconResource);
        mBatteryTextView.setText(batteryValue);
    }

    @Override
    public void updateBatteryInfoImg(final int iconResource) {
        mBatteryImg.setImageResource(iconResource);
    }

    @Override
    public void hideBatteryInfo() {
        // Swaps the level text for the disconnected text; showBatteryInfo reverses this.
        mBatteryTextView.setVisibility(View.GONE);
        mBatteryDisconnectTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showBatteryInfo() {
        mBatteryTextView.setVisibility(View.VISIBLE);
        mBatteryDisconnectTextView.setVisibility(View.GONE);
    }

    @Override
    public void updateDeviceInfoWhenSecondDevicePairingSuccess() {
        mConnectionStatusTextView.setVisibility(View.GONE);
        mTwoDeviceStatusTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void openReadOutScreen() {
        // Built with the application context; startActivity is still called on this activity.
        Intent intentReadOut = new Intent(this.getApplicationContext(), CallerNameReadOutActivity.class);
        startActivity(intentReadOut);
    }

    @Override
    public void openCameraSettingScreen() {
        // Intents for the camera-setting and about screens come from the target activities' static
        // intent factories.
        startActivity(CameraSettingActivity.intent(getApplicationContext()));
    }

    @Override
    public void openAboutScreen() {
        startActivity(AboutActivity.intent(getApplicationContext()));
    }

    @Override
    public void openSupportScreen() {
        // Opens a fixed support page in whichever app handles ACTION_VIEW for it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.example/sbh56"));
        startActivity(browserIntent);
    }

    @Override
    public void openCameraShutterDialog() {

        // Single-button alert with the platform OK label; the last two arguments are passed
        // through as given.
        DialogManager.showSingleBtnAlertDlg(this, getString(R.string.host_rosemary_strings_camera_shutter_disabled_dialog_title_txt),
                    getString(R.string.host_rosemary_strings_camera_shutter_disabled_dialog_descrip_txt),
                    getString(android.R.string.ok),
                    true,
                    null);

    }

}
