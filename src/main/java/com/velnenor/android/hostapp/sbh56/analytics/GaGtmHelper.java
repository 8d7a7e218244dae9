/*
 * Lazily creates one shared instance that wraps GaGtmUtils for loading a tag container and pushing
 * events. init loads the container from the given id with a raw default resource, records whether
 * loading succeeded and then calls the listener. pushEvent forwards an event only after a
 * successful load and otherwise drops it without any log. Callers therefore need to call init and
 * wait for onInitFinish before pushing.
 */
package com.velnenor.android.hostapp.sbh56.analytics;

import android.content.Context;

import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.gagtmhelper.GaGtmUtils;

/**
 * Get implementation of GA by GTM
 */
class GaGtmHelper {

    private static final String TAG = "[GaGtmHelper]";

    /**
     * Create single object of {@link GaGtmHelper}
     */
    private GaGtmHelper() {
    }

    /**
     * Stays false until the load callback reports success, and remains false if loading fails, in
     * which case every pushEvent is a no-op.
     */
    private boolean mIsContainerLoaded = false;

    private static GaGtmHelper sGaGtmHelper = null;

    /**
     * The first call creates the instance, and each later call returns that same object.
     */
    static GaGtmHelper getGaGtmHelper() {
        if (sGaGtmHelper == null) {
            sGaGtmHelper = new GaGtmHelper();
        }
        return sGaGtmHelper;
    }

    /**
     * Initialize container
     */
    void init(Context context, String containerId, int defaultContainerRawId, final GTMInitListener callBack) {
        GaGtmUtils.getInstance().init(context, containerId, defaultContainerRawId,
                true, 2, new GaGtmUtils.OnContainerLoadedListener() {
                    @Override
                    public void onContainerLoaded(boolean success) {
                        LogUtil.debug(TAG + "init>> Container loaded success=" + success);
                        mIsContainerLoaded = success;
                        // The listener is called whether or not loading succeeded, so reaching
                        // onInitFinish does not mean events will be sent.
                        callBack.onInitFinish();
                    }
                });
    }

    /**
     * Push event
     */
    void pushEvent(String category, String action, String label, long value) {
        // Events pushed before init completes, or after a failed load, are discarded rather than
        // queued.
        if (mIsContainerLoaded) {
            GaGtmUtils.getInstance().pushEvent(category, action, label, value);
        }
    }

    /**
     * Callback interface for init container
     */
    interface GTMInitListener {
        /**
         * We can pushEvent()
         */
        void onInitFinish();

    }

}
