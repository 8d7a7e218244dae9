/*
 * Shows a pairing-complete screen and moves on either after a three-second timer or when the user
 * taps the continue image. Each onResume asks the Bluetooth manager for the link count, records
 * that a connection has happened and starts an RxJava timer. onPause unsubscribes that timer, so
 * leaving within three seconds cancels the automatic move, and returning starts it again.
 * transitToNextScreen picks the landing view or camera configuration from the LandingUIUtil state
 * and finishes the affinity stack.
 */
package com.velnenor.android.hostapp.sbh56.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velnenor.android.hostapp.sbh56.R;
import com.velnenor.android.hostapp.sbh56.bluetooth.BluetoothManagerImpl;
import com.velnenor.android.hostapp.sbh56.util.LandingUIUtil;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;
import com.velnenor.android.hostapp.sbh56.util.Utils;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscription;

public class PairingDoneActivity extends BaseActivity {

    private ImageView mDoneImg;
    /**
     * The delay is in milliseconds and is passed to Observable.timer with TimeUnit.MILLISECONDS.
     */
    private static final long DELAY_TIME = 3000; //3s
    private static final String TAG = "[PairingDone] ";
    private BluetoothManagerImpl mBluetoothManager;


    public static Intent intent(Context context) {
        return new Intent(context, PairingDoneActivity.class);
    }

    private Subscription mSubscription = null;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_pairing_done;
    }



    @Override
    protected void onResume() {
        super.onResume();

        LogUtil.info(TAG + " <<<< requestLinkCount >>>>");
        mBluetoothManager = BluetoothManagerImpl.get(this);
        mBluetoothManager.requestLinkCount();


        //set connected flag when connect
        PreferenceUtils.writeBoolean(getApplicationContext(),
                "com.velnenor.android.hostapp.sbh56.KEY_IS_CONNECTED_AT_PREVIOUS_TIME", true);
        //move to the next screen after DELAY_TIME
        mSubscription = Observable.timer(
                DELAY_TIME, TimeUnit.MILLISECONDS).subscribe(mPairingDoneObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The subscription is null before the first onResume, and unsubscribing cancels a timer
        // that has not yet fired.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }

    @SuppressWarnings("PMD")
    private Observer mPairingDoneObserver = new Observer() {
        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onNext(Object o) {
            transitToNextScreen();
        }
    };

    @Override
    protected void initView() {
        mDoneImg = Utils.findViewById(this, R.id.activity_pairing_done_continue_image);

        Window w = getWindow();
        w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }


    @Override
    protected void initViewListener() {
        mDoneImg.setOnClickListener(this);
    }

    @Override
    protected void onClickWithDelay(View view) {
        super.onClickWithDelay(view);
        switch (view.getId()) {
            case R.id.activity_pairing_done_continue_image:
                transitToNextScreen();
                break;
            default:
                break;
        }
    }

    private void transitToNextScreen() {
        //check connect status
        LogUtil.info(TAG + " <<<< Connect Check >>>>");

        LandingUIUtil.State type = LandingUIUtil.getUIState(this);
        Intent intent;
        // Only CONNECTED_CAMERA_SHUTTER_DISABLE leads to the landing view, and every other state
        // goes to camera configuration.
        if (type == LandingUIUtil.State.CONNECTED_CAMERA_SHUTTER_DISABLE) {
            intent = new Intent(getApplicationContext(), LandingViewActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), CameraConfigureActivity.class);
        }
        startActivity(intent);
        // finishAffinity closes this activity and those below it with the same affinity, so back
        // from the next screen does not return to pairing.
        finishAffinity();
    }
}
