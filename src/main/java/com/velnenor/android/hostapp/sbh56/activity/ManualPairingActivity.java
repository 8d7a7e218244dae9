/*
 * Guides the user through pairing, first with NFC pairing text and then a manual-pairing
 * guideline, and carries out the navigation decisions of ManualPairingPresenterImpl. An intent
 * extra picks the mode at creation: NORMAL checks for an NFC adapter and falls back to the
 * guideline when none exists, and any other value asks the presenter for the guideline at once.
 * Separately, a Handler posted in initView swaps in the same guideline content after ten seconds,
 * and onDestroy removes that callback before destroying the presenter. The presenter calls back
 * into the activity both as its view (messages, guideline) and as its router (landing, success
 * screen, close).
 */
package com.velnenor.android.hostapp.sbh56.activity;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.android.hostapp.sbh56.R;
import com.velnenor.android.hostapp.sbh56.mvp_view.ManualPairingMVPView;
import com.velnenor.android.hostapp.sbh56.presenter.ManualPairingPresenterImpl;
import com.velnenor.android.hostapp.sbh56.router.ManualPairingRouter;
import com.velnenor.android.hostapp.sbh56.util.Constants;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.Utils;

import rx.Subscription;

public class ManualPairingActivity extends BaseActivity
        implements ManualPairingMVPView, ManualPairingRouter {

    private ManualPairingPresenterImpl mPresenter;
    private static final String TAG = "[ManualPairingActivity] ";

    private ImageView mManualPairingImg;
    private TextView mManualPairingTitleTv;
    private TextView mManualPairingDesTv;
    private TextView mManualPairingSupportTv;

    private NfcAdapter mNfcAdapter;
    private Subscription mSubscription;

    /**
     * View mode identified how to display this screen.
     */
    public enum ViewMode {
        /**
         * NORMAL starts with the NFC description and the adapter check, and GUIDELINE shows the
         * manual steps straight away.
         */
        NORMAL,
        GUIDELINE
    }

    /**
     * This default is overwritten in onCreate by the intent extra, which is null when the extra is
     * absent.
     */
    private ViewMode mViewMode = ViewMode.NORMAL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra yields null, which takes the else branch below, so only an explicit
        // NORMAL gets the NFC check.
        mViewMode = (ViewMode) getIntent()
                .getSerializableExtra("com.velnenor.android.hostapp.sbh56.MANUAL_PAIRING_MODE_VIEW");
        if (mViewMode == ViewMode.NORMAL) {
            initNFCScanning();
        } else {
            // mPresenter is assigned in initData, so that method must already have run during
            // super.onCreate for this call to work.
            mPresenter.displayGuidelineView();
        }
    }

    private void initNFCScanning() {
        //init autopairingnfc
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // A null adapter means the device has no NFC, so the guideline is shown at once rather
        // than after the ten-second timer.
        if (mNfcAdapter == null) { //no nfc so display guideline view.
            LogUtil.info(TAG + "initNFCScanning>> There is no NFC => display guideline view");
            displayGuidelineView();
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_manual_pairing;
    }

    @Override
    protected void initView() {
        mManualPairingImg = Utils.findViewById(this, R.id.activity_manual_pairing_img);
        mManualPairingTitleTv = Utils.findViewById(this, R.id.activity_manual_pairing_title_tv);
        mManualPairingDesTv = Utils.findViewById(this, R.id.activity_manual_pairing_des_tv);
        mManualPairingSupportTv = Utils.findViewById(this, R.id.activity_manual_pairing_support_txt);

        Window w = getWindow();
        // FLAG_LAYOUT_NO_LIMITS lets the window's layout extend beyond the screen decoration
        // areas.
        w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // switch to the guideline view after 10 seconds
        handler = new Handler();
        // The runnable repeats the work of showGuidelineView. After 10000 ms the guideline appears
        // whatever mode the screen started in, unless onDestroy has removed it first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mManualPairingImg.setImageResource(R.drawable.host_rosemary_manual_pair_image);
                mManualPairingTitleTv
                        .setText(R.string.host_rosemary_strings_manual_pair_title_txt);
                // The description's format placeholder is filled with the same fixed string
                // argument that initData and showGuidelineView use.
                mManualPairingDesTv
                        .setText(String.format(getString((
                                        R.string.host_rosemary_strings_manual_pair_descrip_txt)),
                                "SBH56"));
                mManualPairingSupportTv
                        .setText(Html.fromHtml(getString((
                                        R.string.host_rosemary_strings_pair_support_txt
                                ))));
            }
        }, 10000);
    }

    @Override
    public void initData() {
        // The presenter is created and started here, before onActivityResult or a support-text tap
        // can reach it, and destroy() in onDestroy ends its life.
        mPresenter = new ManualPairingPresenterImpl(this, this, this);
        mPresenter.create();
        mManualPairingDesTv
                .setText(String.format(getString((
                        R.string.host_rosemary_strings_nfc_pair_descrip_txt)),
                        "SBH56"));
        // LinkMovementMethod makes links inside the HTML support text tappable once
        // showGuidelineView or the timer sets that text.
        mManualPairingSupportTv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void initViewListener() {
        // Tapping the support text asks the presenter for the guideline through onClickWithDelay.
        mManualPairingSupportTv.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback and message, including the ten-second
        // guideline switch, so it cannot touch the views after destruction.
        handler.removeCallbacksAndMessages(null);
        mPresenter.destroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onClickWithDelay(View view) {
        super.onClickWithDelay(view);
        switch (view.getId()) {
            case R.id.activity_manual_pairing_support_txt:
                mPresenter.displayGuidelineView();
                break;
            default:
                break;
        }
    }

    private Handler handler;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void showGuidelineView() {
        mManualPairingImg.setImageResource(R.drawable.host_rosemary_manual_pair_image);
        mManualPairingTitleTv.setText(R.string.host_rosemary_strings_manual_pair_title_txt);
        mManualPairingDesTv.setText(String.format(getString((
                        R.string.host_rosemary_strings_manual_pair_descrip_txt)),
                "SBH56"));
        mManualPairingSupportTv.setText(
                Html.fromHtml(getString((R.string.host_rosemary_strings_pair_support_txt))));
    }

    /**
     * Both the presenter and initNFCScanning use this to force the guideline regardless of the
     * current mode.
     */
    @Override
    public void displayGuidelineView() { //force show guideline
        showGuidelineView();
    }

    @Override
    public void showNoBluetoothSupportMsg() {
        showToast("Device doesn't support Bluetooth!");
    }

    @Override
    public void displayLandingViewScreen() {
        // The landing view starts as a new activity, and this one finishes so that back does not
        // return to pairing.
        Intent intent = new Intent(getApplicationContext(), LandingViewActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void showLoadingView() {
    }

    @Override
    public void hideLoadingView() {
    }

    @Override
    public void closeScreen() {
        finish();
    }

    @Override
    public void displayPairingSuccessScreen() {
        // RESULT_OK is set before finishing, so a caller that started this screen for a result
        // sees success.
        setResult(RESULT_OK);
        startActivity(PairingDoneActivity.intent(getApplicationContext()));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only the Bluetooth-enable request reaches the presenter, with its result code; other
            // codes are ignored.
            case Constants.RequestCode.REQUEST_ENABLE_BT:
                //decide what will do when bluetooth enable accepted
                mPresenter.checkBluetoothEnableAccept(requestCode, resultCode);
                break;
            default:
                break;
        }
    }
}
