/*
 * Auto-pairing screen that hands discovery to AutoPairingPresenterImpl and also serves as its
 * router. BaseActivity.onCreate calls initData, so the presenter exists by the time onCreate here
 * calls create(). onResume resumes the presenter and starts discovery, and onStop stops both, so
 * discovery runs only while the screen is visible. The presenter navigates through the router
 * methods: the manual pairing screens open for a result, and a RESULT_OK from them closes this
 * screen too. The landing and success transitions start their screen and finish this one.
 */
package com.velnenor.android.hostapp.sbh56.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.velnenor.android.hostapp.sbh56.R;
import com.velnenor.android.hostapp.sbh56.mvp_view.PairingMVPView;
import com.velnenor.android.hostapp.sbh56.presenter.AutoPairingPresenterImpl;
import com.velnenor.android.hostapp.sbh56.router.PairingRouter;
import com.velnenor.android.hostapp.sbh56.util.Constants;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.Utils;

public class AutoPairingActivity extends BaseActivity
        implements PairingRouter {

    private static final String TAG = "[AutoPairingActivity] ";

    private TextView mPairingTipsTv;

    private TextView mPairingDesTv;

    /**
     * Hidden in initView, but its click still leads to the landing screen if it is made visible.
     */
    private TextView mPairingSkipTv;

    /**
     * Created in initData during BaseActivity.onCreate; every lifecycle method below assumes it is
     * non-null.
     */
    private AutoPairingPresenterImpl mPairingPresenter;

    /**
     * The only view callback given to the presenter; it reports missing Bluetooth with a toast.
     */
    private PairingMVPView mViewer = new PairingMVPView() {

        @Override
        public void showNoBluetoothSupportMsg() {
            showToast("Device doesn't support Bluetooth!");
        }

    };

    @Override
    public void closeScreen() {
        finish();
    }

    @Override
    public void transitToManualPairing() {
        LogUtil.info(TAG + "transitToManualPairing>>");
        Intent intent = new Intent(getApplicationContext(), ManualPairingActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing ManualPairingActivity in the
        // task instead of adding another copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // This extra chooses the ManualPairingActivity.ViewMode; the guideline variant below
        // differs only in this value.
        intent.putExtra("com.velnenor.android.hostapp.sbh56.MANUAL_PAIRING_MODE_VIEW", ManualPairingActivity.ViewMode.NORMAL);
        // The request code is matched in onActivityResult, where RESULT_OK finishes this screen as
        // well.
        startActivityForResult(intent, Constants.RequestCode.MANUAL_PAIRING_DONE);
    }

    @Override
    public void transitToManualPairingGuideline() {
        LogUtil.info(TAG + "transitToManualPairingGuideline>>");
        Intent intent = new Intent(getApplicationContext(), ManualPairingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.velnenor.android.hostapp.sbh56.MANUAL_PAIRING_MODE_VIEW", ManualPairingActivity.ViewMode.GUIDELINE);
        startActivityForResult(intent, Constants.RequestCode.MANUAL_PAIRING_DONE);
    }

    @Override
    public void transitToLandingView() {
        // Starts the landing screen and removes this one from the back stack.
        Intent intent = new Intent(this, LandingViewActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void transitPairingSuccessScreen() {
        LogUtil.info(TAG + "transitPairingSuccessScreen>>");
        startActivity(PairingDoneActivity.intent(getApplicationContext()));
        finish();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_auto_pairing;
    }

    @Override
    protected void initView() {
        mPairingTipsTv = Utils.findViewById(this, R.id.activity_pairing_tips_tv);
        mPairingDesTv = Utils.findViewById(this, R.id.activity_pairing_des_tv);
        mPairingSkipTv = Utils.findViewById(AutoPairingActivity.this, R.id.activity_pairing_skip_tv);
        // FLAG_LAYOUT_NO_LIMITS lets the window lay out beyond the screen decorations, under the
        // system bars.
        Window w = getWindow();
        w.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );
        mPairingSkipTv.setVisibility(View.GONE);
    }

    @Override
    protected void initViewListener() {
        // Taps on both views go through BaseActivity.onClick, which throttles repeats before
        // onClickWithDelay.
        mPairingTipsTv.setOnClickListener(this);
        mPairingSkipTv.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // This activity is passed first and again as the PairingRouter third argument, and mViewer
        // supplies the view callbacks.
        mPairingPresenter = new AutoPairingPresenterImpl(this, mViewer, this);
        // The description resource's format placeholder is filled with the model name SBH56.
        mPairingDesTv.setText(String.format(getString(R.string.host_rosemary_strings_auto_pair_descrip_txt), "SBH56"));
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, whose initData call creates mPairingPresenter; swapping the
        // two lines would dereference null.
        mPairingPresenter.create();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPairingPresenter.resume();
        // Discovery restarts on every resume and is paired with stopScan in onStop.
        mPairingPresenter.startDiscovery(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constants.RequestCode.REQUEST_ENABLE_BT:
                // The result goes to the presenter's Bluetooth-enable check.
                mPairingPresenter.checkBluetoothEnableAccept(requestCode, resultCode);
                break;
            case Constants.RequestCode.MANUAL_PAIRING_DONE:
                // Only a successful manual pairing closes this screen; any other result leaves
                // auto pairing showing.
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPairingPresenter.destroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mPairingPresenter.stop();
        // Stops the scan that onResume started, so it doesn't keep running while the screen is
        // hidden.
        mPairingPresenter.stopScan();
    }

    @Override
    protected void onClickWithDelay(View view) {
        super.onClickWithDelay(view);
        if (view.getId() == R.id.activity_pairing_tips_tv) {
            mPairingPresenter.tipForPairing();
        } else if (view.getId() == R.id.activity_pairing_skip_tv) {
            // Finishing first removes this screen from the back stack, so Back from the landing
            // screen won't return here.
            this.finish();
            Intent intent = new Intent(this, LandingViewActivity.class);
            startActivity(intent);
        }
    }
}
