/*
 * Base for presenters that holds the context, view and router given at construction, with create,
 * resume, stop and destroy hooks that log their class name. resume clears mIsHidden and stop sets
 * it; subclasses check the flag to skip work while not visible.
 */
package com.velnenor.android.hostapp.sbh56.presenter;

import android.content.Context;

import com.velnenor.android.hostapp.sbh56.util.LogUtil;

public abstract class BasePresenter<TMVPView, TRouter> {
    protected final Context mContext;
    protected final TMVPView mMvpViewer;
    protected final TRouter mRouter;
    protected boolean mIsHidden = false;

    public BasePresenter(Context context, TMVPView mvpView, TRouter router) {
        this.mContext = context;
        this.mMvpViewer = mvpView;
        this.mRouter = router;
    }

    public void create() {
        LogUtil.info(getClass().toString() + ": create>>");
    }

    public void resume() {
        LogUtil.info(getClass().toString() + ": resume>>");
        mIsHidden = false;
    }

    public void stop() {
        LogUtil.info(getClass().toString() + ": stop>>");
        mIsHidden = true;
    }

    public void destroy() {
        LogUtil.info(getClass().toString() + ": destroy>>");
    }
}
