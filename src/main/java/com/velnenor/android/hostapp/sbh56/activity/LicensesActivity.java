package com.velnenor.android.hostapp.sbh56.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import com.velnenor.android.hostapp.sbh56.R;
import com.velnenor.android.hostapp.sbh56.router.LicensesRouter;
import com.velnenor.android.hostapp.sbh56.util.Utils;

public class LicensesActivity extends BaseActivity {

    private FrameLayout mGoogleAnalyticsItem;
    private FrameLayout mAndroidSupportLibItem;
    private FrameLayout mAndroidSdkItem;

    /**
     * The anonymous router keeps the id-to-asset mapping in one place, and its methods differ only
     * in the asset path they pass on.
     */
    private LicensesRouter mRouter = new LicensesRouter() {

        @Override
        public void openGoogleAnalyticsLink() {
            openWebViewActivity("file:///android_asset/google_analytics_term.html");
        }


        @Override
        public void openAndroidSupportLibLink() {
            openWebViewActivity("file:///android_asset/android_support_library_license.html");
        }

        @Override
        public void openAndroidSDKLink() {
            openWebViewActivity("file:///android_asset/android_sdk_license.html");
        }
    };

    /**
     * Builds the explicit intent callers use to start this screen, with no extras.
     */
    public static Intent intent(Context context) {
        return new Intent(context, LicensesActivity.class);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_licences;
    }

    @Override
    protected void initView() {
        // mToolbar is inherited from BaseActivity and is assigned here so that initToolbar can use
        // it afterwards.
        mToolbar = Utils.findViewById(this, R.id.toolbar);
        mGoogleAnalyticsItem = Utils.findViewById(this, R.id.license_google_analytics_item);
        mAndroidSupportLibItem = Utils.findViewById(this, R.id.license_android_support_lib_item);
        mAndroidSdkItem = Utils.findViewById(this, R.id.license_android_sdk_item);
    }

    @Override
    public void initToolbar() {
        mToolbar.setTitle(R.string.host_rosemary_strings_licenses_title_txt);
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
    protected void initViewListener() {
        // The activity itself is the listener, so the ids switched on in onClickWithDelay must be
        // these same three. Any other id falls into the default branch and does nothing.
        mGoogleAnalyticsItem.setOnClickListener(this);
        mAndroidSupportLibItem.setOnClickListener(this);
        mAndroidSdkItem.setOnClickListener(this);
    }

    @Override
    protected void onClickWithDelay(View view) {
        super.onClickWithDelay(view);
        switch (view.getId()) {
            case R.id.license_google_analytics_item:
                mRouter.openGoogleAnalyticsLink();
                break;
            case R.id.license_android_support_lib_item:
                mRouter.openAndroidSupportLibLink();
                break;
            case R.id.license_android_sdk_item:
                mRouter.openAndroidSDKLink();
                break;
            default:
                break;
        }
    }

    /**
     * The asset URL travels under KEY_OPEN_SOURCE_URL, the key OpenSourceWebViewActivity reads
     * back from its extras in initData.
     */
    private void openWebViewActivity(String url) {
        Intent intent = new Intent(this, OpenSourceWebViewActivity.class);
        intent.putExtra(OpenSourceWebViewActivity.KEY_OPEN_SOURCE_URL, url);
        startActivity(intent);
    }
}
