/*
 * Base screen that fixes the setup order in onCreate (content view, views, toolbar, listeners,
 * then data) and routes clicks through a throttled onClick. Subclasses register themselves as
 * click listener and handle taps in onClickWithDelay, which runs only when Utils.startClickView
 * accepts the view. showToast keeps at most one of its toasts on screen.
 */
package com.velnenor.android.hostapp.sbh56.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.Utils;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    protected Toolbar mToolbar;

    protected Toast mToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before initView looks up views inside it.
        setContentView(getContentViewId());
        initView();
        initToolbar();
        initViewListener();
        initData();
    }

    protected abstract int getContentViewId();

    protected abstract void initView();

    public void initData() {
        LogUtil.info("initData");
    }

    protected abstract void initViewListener();

    public void initToolbar() {
        LogUtil.info("initToolbar");
    }

    protected void onClickWithDelay(View view) {
        LogUtil.debug("onClickWithDelay");
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        synchronized (view) {
            if (Utils.startClickView(view)) {
                onClickWithDelay(view);
            }
        }
    }

    protected void showToast(String message) {
        // Cancels the previous toast so a new message replaces it instead of queueing behind it.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        mToast.show();
    }
}
