/*
 * Offers an onboarding choice to configure the camera key now or later. Either button starts the
 * next activity, and finishAffinity then finishes this activity along with those below it that
 * share its affinity, so Back cannot return to this step. Clicks arrive through BaseActivity's
 * onClickWithDelay hook, for which both views register this activity as listener.
 */
package com.velnenor.android.hostapp.sbh56.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.android.hostapp.sbh56.R;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;
import com.velnenor.android.hostapp.sbh56.util.Utils;

import rx.Subscription;

public class CameraConfigureActivity extends BaseActivity {

    private Button mDoneButton;
    private Subscription mSubscription;
    private TextView mDoneTextView;
    private static final long DELAY_TIME = 2000l;

    public static Intent intent(Context context) {

        return new Intent(context, CameraConfigureActivity.class);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_camera_key_configuration;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    protected void initView() {

        mDoneButton = Utils.findViewById(this,
                R.id.activity_camera_config_btn_open);
        mDoneTextView = Utils.findViewById(this, R.id.activity_camera_do_it_later);

        // let the window extend beyond the screen bounds
        Window w = getWindow();
        // Lets the layout draw beyond the screen bounds, under the system bars.
        w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    protected void initViewListener() {
        mDoneButton.setOnClickListener(this);
        mDoneTextView.setOnClickListener(this);
    }

    @Override
    protected void onClickWithDelay(View view) {
        super.onClickWithDelay(view);

        // Any other view id reaching this hook is ignored.
        if (view.getId() == R.id.activity_camera_config_btn_open) {
            transitToNextScreen(0);

        } else if (view.getId() == R.id.activity_camera_do_it_later) {
            transitToNextScreen(1);
        }
    }

    // 0: open camera setting, otherwise go to the main menu
    private void transitToNextScreen(int selection) {
        if (selection == 0) {
            Intent intent = new Intent(getApplicationContext(), CameraSettingActivity.class);
            // Only the open path writes this flag. Any selection other than 0 goes to
            // LandingViewActivity without touching preferences.
            PreferenceUtils.writeBoolean(this,
                    "KEY_OOBE_CAMERA_SETTING", true);
            startActivity(intent);
            finishAffinity();
        } else {
            Intent intent = new Intent(getApplicationContext(), LandingViewActivity.class);
            startActivity(intent);
            finishAffinity();
        }
    }

}
