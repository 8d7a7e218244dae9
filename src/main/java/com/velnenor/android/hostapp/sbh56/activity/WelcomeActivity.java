/*
 * Shows the terms text, with clickable links, and an agree button that starts a
 * location-permission request through PermissionsManager. If the permission is granted, the
 * activity stores false under the first-start preference key, opens AutoPairingActivity in a fresh
 * task and closes itself. If it is denied, the activity just closes. The system's permission
 * result reaches the manager only through onRequestPermissionsResult, so that forwarding has to
 * stay in place for the request's callback path to work.
 */
package com.velnenor.android.hostapp.sbh56.activity;

import android.Manifest;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.android.hostapp.sbh56.R;
import com.velnenor.android.hostapp.sbh56.permission_grant.PermissionsManager;
import com.velnenor.android.hostapp.sbh56.permission_grant.PermissionsResultAction;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;
import com.velnenor.android.hostapp.sbh56.util.Utils;

/**
 * {@link WelcomeActivity} displays welcome text and permission control.
 */
public class WelcomeActivity extends BaseActivity {

    private TextView mTermTv;

    private Button mAgreeBtn;

    /**
     * Holds a single entry, coarse location, which is the only permission the agree button asks
     * for.
     */
    private static final String[] PERMISSIONS_GRANT_LIST = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION
            };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_welcome;
    }

    @Override
    protected void initView() {
        mTermTv = Utils.findViewById(this, R.id.activity_welcome_term_txt);
        // Html.fromHtml turns the markup in the string resource into styled text with link spans.
        mTermTv.setText(Html.fromHtml(getString(R.string.host_rosemary_strings_welcome_terms_txt)));
        // Without LinkMovementMethod the link spans would still be drawn but would not respond to
        // taps.
        mTermTv.setMovementMethod(LinkMovementMethod.getInstance());

        mAgreeBtn = Utils.findViewById(this, R.id.activity_welcome_btn_agree);

        // Let the window extend outside the screen bounds.
        Window w = getWindow();
        // Passing the same value as both flags and mask sets only that one bit and leaves the
        // other window flags unchanged.
        w.setFlags(LayoutParams.FLAG_LAYOUT_NO_LIMITS, LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    protected void initViewListener() {
        // The activity itself is the listener, and the override below dispatches clicks by view
        // id.
        mAgreeBtn.setOnClickListener(this);
    }

    @Override
    protected void onClickWithDelay(View view) {
        super.onClickWithDelay(view);
        // Only the agree button's id is handled; any other id does nothing beyond the super call.
        switch (view.getId()) {
            case R.id.activity_welcome_btn_agree:
                requestGrantPermissions();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        // The request code is ignored, and the permissions and results arrays go to the manager as
        // received.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    private void transitToPairingActivity() {
        PreferenceUtils.writeBoolean(this, "com.velnenor.android.hostapp.sbh56.KEY_START_THE_FIRST_TIME", false);
        // NEW_TASK together with CLEAR_TASK removes the existing task, so pressing back from
        // pairing cannot return here; finish() closes this activity as well.
        Intent autoPairingIntent = new Intent(this, AutoPairingActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(autoPairingIntent);
        finish();
    }

    private void requestGrantPermissions() {
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(
            this,
            PERMISSIONS_GRANT_LIST,
            new PermissionsResultAction() {
                @Override
                public void onGranted() {
                    transitToPairingActivity();
                }

                @Override
                public void onDenied(String permission) {
                    // The name of the denied permission is not checked; any denial closes the
                    // screen.
                    finish();
                }
            });
    }
}
