/*
 * Waits for the system camera app to add an image and then routes to a success or failure screen.
 * openCamera clears any earlier wait, registers a content observer on the external image
 * collection, opens the camera through the router and posts a timeout on the same Handler.
 * Whichever comes first, a change notification with a URI or the timeout, calls reset to cancel
 * the other and then picks the screen. resume and destroy also reset, so an unfinished wait is
 * dropped when the screen returns or goes away.
 */
package com.velnenor.android.hostapp.sbh56.presenter;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.Toast;

import com.velnenor.android.hostapp.sbh56.mvp_view.CameraSetupMVPView;
import com.velnenor.android.hostapp.sbh56.router.CameraSetupRouter;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.StringUtil;
import com.velnenor.android.hostapp.sbh56.util.Utils;

public class CameraSetupPresenterImpl extends BasePresenter<CameraSetupMVPView, CameraSetupRouter>
        implements CameraSetupPresenter {

    private static final String TAG = "[CameraSetupPresenterImpl] ";
    /**
     * Milliseconds, as postDelayed expects, so the camera has 10 seconds to produce an image.
     */
    private static final long TIME_OUT_CAPTURE = 10000L;
    /**
     * Built with no Looper argument, so it uses the constructing thread's Looper; observer
     * callbacks and the timeout both run there and cannot interleave.
     */
    private Handler mHandler = new Handler();

    private ContentObserver mTakePhotoObserver = new ContentObserver(mHandler) {
        @Override
        public boolean deliverSelfNotifications() {
            LogUtil.info(TAG + "deliverSelfNotifications");
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            LogUtil.info(TAG + "onChange");
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The base method forwards to the one-argument onChange, so both log lines appear for
            // each notification; only this overload reports success.
            super.onChange(selfChange, uri);
            LogUtil.info(TAG + "onChange " + uri);
            onChangeObserver();
        }
    };

    private Runnable mTimeoutCaptureRunnable = new Runnable() {
        @Override
        public void run() {
            // reset first unregisters the observer, so an image saved after the timeout cannot
            // also show the success screen.
            reset();
            mRouter.showFailureScreen();
        }
    };

    public CameraSetupPresenterImpl(Context context, CameraSetupMVPView cameraSetupMVPView,
            CameraSetupRouter cameraSetupRouter) {
        super(context, cameraSetupMVPView, cameraSetupRouter);
    }

    @Override
    public void create() {

    }

    @Override
    public void resume() {
        reset();
    }

    @Override
    public void destroy() {
        reset();
    }

    @Override
    public void openCamera() {
        reset();
        registerObserver();
        String cameraPackageName = Utils.getSystemCameraPackageName(mContext);
        if (StringUtil.isEmpty(cameraPackageName)) {
            Toast.makeText(mContext, "There is no Camera application.", Toast.LENGTH_LONG)
                    .show();
        } else {
            mRouter.openCamera(cameraPackageName);
            // Fail the setup if no new image shows up in time
            mHandler.postDelayed(mTimeoutCaptureRunnable, TIME_OUT_CAPTURE);
        }
    }

    /**
     * Can be called in any state: removing an unposted callback does nothing and unregister errors
     * are swallowed.
     */
    private void reset() {
        mHandler.removeCallbacks(mTimeoutCaptureRunnable);
        unRegisterObserver();
    }

    private void unRegisterObserver() {
        try {
            mContext.getContentResolver().unregisterContentObserver(mTakePhotoObserver);
        } catch (Exception e) {
            // ignore
        }
    }

    private void registerObserver() {
        // true: changes reported for a new image's own URI below the collection are delivered too.
        mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,
                mTakePhotoObserver);
    }

    private void onChangeObserver() {
        // Cancelling the timeout here keeps a later failure screen from following the success
        // screen.
        reset();
        mRouter.showSuccessScreen();
    }
}
