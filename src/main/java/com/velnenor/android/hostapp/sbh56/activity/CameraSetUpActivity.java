/*
 * Walks the user through assigning a camera app to the shutter key. The open button asks
 * CameraSetupPresenterImpl to open the camera, which calls back openCamera with a package name,
 * and the outcome returns through showSuccessScreen or showFailureScreen. Those relaunch this
 * activity with SINGLE_TOP and CLEAR_TOP, so a running instance receives onNewIntent and switches
 * to the success or failure view. On success a two-second timer, cancelled on pause and restarted
 * on resume, leads to openNextScreen. The FORCE_FINISH flag, kept across recreation, decides
 * whether that step just finishes or opens the landing view.
 */
package com.velnenor.android.hostapp.sbh56.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.android.hostapp.sbh56.R;
import com.velnenor.android.hostapp.sbh56.SBH56Application;
import com.velnenor.android.hostapp.sbh56.mvp_view.CameraSetupMVPView;
import com.velnenor.android.hostapp.sbh56.presenter.CameraSetupPresenterImpl;
import com.velnenor.android.hostapp.sbh56.router.CameraSetupRouter;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;
import com.velnenor.android.hostapp.sbh56.util.Utils;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscription;

public class CameraSetUpActivity extends BaseActivity implements CameraSetupMVPView, CameraSetupRouter {

    private static final String TAG = "[CameraSetUpActivity] ";
    private Button mOpenCameraBtn;
    private TextView mCameraSetUpTxt;
    private CameraSetupPresenterImpl mPresenter;
    private Subscription mSubscription;
    private Button mTryItLaterBtn;
    private String mCameraPackageName;
    private ImageView mSuccessImg;
    private LinearLayout mBtnLayout;
    private static final long DELAY_TIME = 2000l;
    /**
     * Read from saved state or the FORCE_FINISH extra; it stays false when neither bundle is
     * present.
     */
    private boolean mCanForceFinish;

    /**
     * Observable.timer emits once after DELAY_TIME, so onNext runs a single time per subscription;
     * errors and completion are ignored.
     */
    private Observer mCameraSetupSuccessObserver = new Observer() {

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onNext(Object o) {
            openNextScreen();
        }
    };

    public static Intent intent(Context context) {
        return intent(context, false);
    }

    /**
     * The flag travels as an intent extra; the one-argument overload passes false.
     */
    public static Intent intent(Context context, boolean canForceFinish) {
        Intent intent = new Intent(context, CameraSetUpActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("FORCE_FINISH", canForceFinish);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public void showSuccessViewWhenTaken() {
        mCameraSetUpTxt.setText(R.string.host_rosemary_strings_oobe_camera_shutter_key_setup_success_txt);
        mBtnLayout.setVisibility(View.GONE);
        mSuccessImg.setVisibility(View.VISIBLE);
        // Kept in mSubscription so onPause can cancel it and onResume can restart it from the full
        // 2000 ms.
        mSubscription = Observable.timer(
                DELAY_TIME, TimeUnit.MILLISECONDS)
                .subscribe(mCameraSetupSuccessObserver);
    }

    @Override
    public void showFailureViewWhenTaken() {
        mCameraSetUpTxt.setText(R.string.host_rosemary_strings_oobe_camera_shutter_key_setup_failure_txt);
        // Failure keeps the buttons visible and relabels the open button for a retry.
        mOpenCameraBtn.setText(R.string.host_rosemary_strings_oobe_camera_shutter_key_setup_try_again_btn_txt);
    }

    @Override
    public void openCamera(final String packageName) {
        try {
            // Remembered so showSuccessScreen can store it. getLaunchIntentForPackage returns null
            // for a package without a launch activity; addFlags then throws, and the catch only
            // logs it. NO_HISTORY keeps the camera activity off the back stack once the user
            // leaves it.
            mCameraPackageName = packageName;
            SBH56Application.showMessage(getString(R.string.host_rosemary_strings_oobe_camera_shutter_key_toast_txt));
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        } catch (Exception e) {
            LogUtil.error(TAG + "Can not open " + packageName);
            LogUtil.error(e);
        }


    }

    @Override
    public void showSuccessScreen() {
        // Stores the package from the last openCamera call in this instance; if there was none,
        // the value written is null.
        PreferenceUtils.writeString(this,
                "camera_selected", mCameraPackageName);
        // Passing mCanForceFinish carries the flag into the relaunch. With CLEAR_TOP and
        // SINGLE_TOP, an instance already on the stack gets the intent through onNewIntent rather
        // than being recreated.
        Intent intent = CameraSetUpActivity.intent(getApplicationContext(), mCanForceFinish);
        intent.putExtra("com.velnenor.android.hostapp.sbh56.CAMERA_SETUP_SUCCEED", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
    }

    @Override
    public void showFailureScreen() {
        // Same relaunch as the success case with the extra set to false, which leads to the retry
        // view.
        Intent intent = CameraSetUpActivity.intent(getApplicationContext(), mCanForceFinish);
        intent.putExtra("com.velnenor.android.hostapp.sbh56.CAMERA_SETUP_SUCCEED", false);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
    }

    @Override
    public void transitToLandingView() {
        Intent intent = new Intent(getApplicationContext(), LandingViewActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void openNextScreen() {
        // Force-finish returns to whatever started this screen; otherwise LandingViewActivity
        // replaces it.
        if (mCanForceFinish) {
            finish();
        } else {
            transitToLandingView();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle;
        // A restored state takes priority over the launch intent; onSaveInstanceState writes the
        // flag back so it survives recreation.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            bundle = getIntent().getExtras();
        }
        if (bundle != null) {
            mCanForceFinish = bundle.getBoolean("FORCE_FINISH", false);
        }

        // The presenter is created here, resumed in onResume and released in onDestroy, so its
        // lifetime matches the activity's.
        mPresenter = new CameraSetupPresenterImpl(getApplicationContext(), this, this);
        mPresenter.create();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents carrying the setup-result extra change the view.
        transitConfirmScreenIfNecessary(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPresenter.resume();
        // Non-null only once a success timer has started. The restart gives the full delay again
        // rather than the remainder, and the field stays set after the timer fires.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
            mSubscription = Observable.timer(
                    DELAY_TIME, TimeUnit.MILLISECONDS)
                    .subscribe(mCameraSetupSuccessObserver);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPresenter.destroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("FORCE_FINISH", mCanForceFinish);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_camera_set_up;
    }

    @Override
    protected void initView() {
        mBtnLayout = Utils.findViewById(this, R.id.activity_camera_set_up_btn_layout);
        mOpenCameraBtn = Utils.findViewById(this, R.id.activity_camera_set_up_btn_open);
        mTryItLaterBtn = Utils.findViewById(this, R.id.activity_camera_set_up_try_it_later);
        mCameraSetUpTxt = Utils.findViewById(this, R.id.activity_camera_set_up_txt);
        mSuccessImg = Utils.findViewById(this, R.id.activity_camera_set_up_success_image);
        // let the window extend beyond the screen bounds
        Window w = getWindow();
        w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    protected void initViewListener() {
        mOpenCameraBtn.setOnClickListener(this);
        mTryItLaterBtn.setOnClickListener(this);
        mSuccessImg.setOnClickListener(this);
    }

    private void transitConfirmScreenIfNecessary(Intent intent) {
        // A null intent or a missing extra leaves the screen unchanged; the false default is never
        // used because hasExtra is checked first.
        if (intent != null && intent.hasExtra("com.velnenor.android.hostapp.sbh56.CAMERA_SETUP_SUCCEED")) {
            boolean isSucceed = intent.getBooleanExtra("com.velnenor.android.hostapp.sbh56.CAMERA_SETUP_SUCCEED",
                    false);
            if (isSucceed) {
                showSuccessViewWhenTaken();
            } else {
                showFailureViewWhenTaken();
            }
        }
    }

    @Override
    protected void onClickWithDelay(View view) {
        super.onClickWithDelay(view);
        // The open button asks the presenter to start the camera flow, while the success image and
        // the try-later button both advance.
        switch (view.getId()) {
            case R.id.activity_camera_set_up_btn_open:
                mPresenter.openCamera();
                break;

            case R.id.activity_camera_set_up_success_image:
            case R.id.activity_camera_set_up_try_it_later:
                openNextScreen();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled; any result other than RESULT_OK, including a cancel,
        // counts as failure.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                showSuccessScreen();
            }
            else {
                showFailureScreen();
            }
        }
    }

}
