/*
 * Screen set up through BaseActivity's onCreate order. initView binds the toolbar and four text
 * views, and initToolbar makes the back arrow finish the screen. initViewListener registers two
 * rows, and initData fills in the texts. The activity is its own MVP view and router, so clicks
 * reach onClickWithDelay through BaseActivity's throttled onClick, and the switch there calls the
 * router's open...Screen methods directly.
 */
package com.velnenor.android.hostapp.sbh56.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.velnenor.android.hostapp.sbh56.R;
import com.velnenor.android.hostapp.sbh56.mvp_view.AboutMVPView;
import com.velnenor.android.hostapp.sbh56.router.AboutRouter;
import com.velnenor.android.hostapp.sbh56.util.BluetoothUtils;
import com.velnenor.android.hostapp.sbh56.util.Utils;

/**
 * Displays app and firmware versions, the device address and links to the terms of use and open source licenses.
 */
public class AboutActivity extends BaseActivity
        implements AboutMVPView, AboutRouter {

    private TextView mAppVersionTxt;
    private TextView mFirmwareVersionTxt;
    private TextView mAddressTxt;
    private TextView mAddressTitleTxt;

    /**
     * Builds the Intent that opens this screen from any context.
     */
    public static Intent intent(final Context context) {
        return new Intent(context, AboutActivity.class);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_about;
    }

    @Override
    protected void initView() {
        // mToolbar is declared in BaseActivity and must be bound here, because initToolbar runs
        // next and uses it.
        mToolbar = Utils.findViewById(this, R.id.toolbar);
        mAppVersionTxt = Utils.findViewById(this, R.id.about_app_version_text_view);
        mFirmwareVersionTxt = Utils.findViewById(this, R.id.about_firmware_version_text_view);
        mAddressTxt = Utils.findViewById(this, R.id.about_address_text_view);
        mAddressTitleTxt = Utils.findViewById(this, R.id.about_address_title_txt);
    }

    @Override
    public void initToolbar() {
        mToolbar.setTitle(R.string.host_rosemary_strings_settings_about_txt);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void initData() {
        // The title resource is a format string, and its argument is the fixed model name SBH56.
        mAddressTitleTxt.setText(String.format(getString(R.string.host_rosemary_strings_settings_about_address_txt), "SBH56"));
        // Address and firmware version both come from BluetoothUtils, with this activity as
        // context.
        mAddressTxt.setText(BluetoothUtils.getDeviceAddress(this));
        mAppVersionTxt.setText(Utils.getApplicationVersionName());
        mFirmwareVersionTxt.setText(BluetoothUtils.getFWVersion(this));
    }

    @Override
    protected void initViewListener() {
        // Both rows use this activity as listener, so taps pass BaseActivity.onClick's throttle
        // before onClickWithDelay.
        Utils.findViewById(this, R.id.about_open_sources_item).setOnClickListener(this);
        Utils.findViewById(this, R.id.about_terms_item).setOnClickListener(this);
    }

    @Override
    public void openSourceLicensesScreen() {
        Intent intent = new Intent(this, OpenSourceWebViewActivity.class);
        intent.putExtra("KEY_OPEN_SOURCE_URL", " ");
        startActivity(intent);
    }

    @Override
    public void openTermOfUseScreen() {
        // Hands the terms page to whichever app handles ACTION_VIEW for that URL.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/terms-of-use-applications"));
        startActivity(browserIntent);
    }

    @Override
    protected void onClickWithDelay(View view) {
        super.onClickWithDelay(view);
        // Any other view id does nothing here.
        switch (view.getId()) {
            case R.id.about_terms_item:
                openTermOfUseScreen();
                break;
            case R.id.about_open_sources_item:
                openSourceLicensesScreen();
                break;
        }
    }

}
