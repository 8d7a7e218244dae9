/*
 * Displays a fixed license text assembled from a sequence of string resources and rendered as HTML
 * in a TextView. BaseActivity's setup hooks find the views and build the text in initView, then
 * set up a toolbar whose up arrow finishes the screen. LicensesActivity starts it with an asset
 * URL extra under KEY_OPEN_SOURCE_URL.
 */
package com.velnenor.android.hostapp.sbh56.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velnenor.android.hostapp.sbh56.R;
import com.velnenor.android.hostapp.sbh56.util.StringUtil;
import com.velnenor.android.hostapp.sbh56.util.Utils;

public class OpenSourceWebViewActivity extends BaseActivity {

    /**
     * LicensesActivity uses the same extra key when it puts the asset URL into the intent.
     */
    public static final String KEY_OPEN_SOURCE_URL = "KEY_OPEN_SOURCE_URL";
    private TextView mLicense;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_open_source;
    }

    @Override
    protected void initView() {
        mToolbar = Utils.findViewById(this, R.id.toolbar);
        mLicense = Utils.findViewById(this, R.id.textView);

        // The displayed text follows this exact order: license10 to license17, then license2,
        // license3 and license4, then license50 through license5D. Moving a line moves that block
        // of text in the output.
        String html = this.getString(R.string.license10)
                + this.getString(R.string.license11)
                + this.getString(R.string.license12)
                + this.getString(R.string.license13)
                + this.getString(R.string.license14)
                + this.getString(R.string.license15)
                + this.getString(R.string.license16)
                + this.getString(R.string.license17)
                + this.getString(R.string.license2)
                + this.getString(R.string.license3)
                + this.getString(R.string.license4)
                + this.getString(R.string.license50)
                + this.getString(R.string.license51)
                + this.getString(R.string.license52)
                + this.getString(R.string.license53)
                + this.getString(R.string.license54)
                + this.getString(R.string.license55)
                + this.getString(R.string.license56)
                + this.getString(R.string.license57)
                + this.getString(R.string.license58)
                + this.getString(R.string.license59)
                + this.getString(R.string.license5A)
                + this.getString(R.string.license5B)
                + this.getString(R.string.license5C)
                + this.getString(R.string.license5D);

        // Html.fromHtml turns the markup into styled spans, and tags it does not support are
        // dropped from the result.
        Spanned htmlSpan = Html.fromHtml(html);
        mLicense.setText(htmlSpan);
    }

    @Override
    protected void initViewListener() {

    }

    @Override
    public void initToolbar() {
        mToolbar.setTitle(R.string.host_rosemary_strings_settings_about_licenses_txt);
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
        Bundle bundle = getIntent().getExtras();
        // getExtras returns null when the intent carries no extras, so the check avoids reading
        // from a null bundle.
        if (bundle != null) {
            String url = bundle.getString(KEY_OPEN_SOURCE_URL);
            if (StringUtil.isEmpty(url)) {
                //do nothing
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
