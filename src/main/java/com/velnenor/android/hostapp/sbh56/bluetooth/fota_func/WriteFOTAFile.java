/*
 * Runs on an AsyncTask so that the asset copies stay off the calling thread, then reports the
 * outcome to the caller's Handler. Boot code is copied before the firmware, and the firmware asset
 * name is read from a preference. Either copy throwing an IOException stops the task with false,
 * and the finally block closes whichever of the four streams were opened.
 */
package com.velnenor.android.hostapp.sbh56.bluetooth.fota_func;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Handler;

import com.velnenor.android.hostapp.sbh56.util.Constants;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the boot code asset and the firmware asset into the app's files directory on a background
 * task. It posts HTTP_DL_PASS_MESSAGE to the handler on success and HTTP_DL_FAIL_MESSAGE on
 * failure.
 */
public class WriteFOTAFile {

    private static final String TAG = "[" + WriteFOTAFile.class.getSimpleName() + "] ";

    /**
     * Kept for the task's lifetime; supplies assets, the files directory and the preferences.
     */
    private Context mContext;
    /**
     * Receives the result message from onPostExecute.
     */
    private Handler mHandler;

    public WriteFOTAFile(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * Each call starts a new task that writes to the same two output files.
     */
    public void writeFileFromAssetToSdCard() {
        new WriteToSDCardTask().execute();
    }

    private class WriteToSDCardTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            AssetManager assetManager = mContext.getAssets();
            InputStream bootCodeIn = null;
            OutputStream bootCodeOut = null;
            InputStream binIn = null;
            OutputStream binOut = null;
            try {
                // Fixed asset name; if it is missing the open throws and nothing is written.
                bootCodeIn = assetManager.open("bootcode.bin");
                File bootCodeOutFile = new File(mContext.getFilesDir() + "/" + Constants.UPDATE_BOOT_CODE_FILE_PATH);
                bootCodeOut = new FileOutputStream(bootCodeOutFile);
                LogUtil.debug(TAG + "WriteToSDCardTask>> start writting bootcode file.");
                copyFile(bootCodeIn, bootCodeOut);
                LogUtil.debug(TAG + "WriteToSDCardTask>> end writting bootcode file.");

                LogUtil.debug(TAG + "WriteToSDCardTask>> start writting update.bin file.");
                LogUtil.debug(TAG + "WriteToSDCardTask>> fw file name: "
                        + PreferenceUtils.getString(mContext, "KEY_FIRMWARE_FILE_NAME"));
                // Opened only after the boot code copy has finished, so a failure here leaves a
                // complete boot code file behind while the task reports failure.
                binIn = assetManager.open(PreferenceUtils.getString(mContext, "KEY_FIRMWARE_FILE_NAME"));

                File binOutFile = new File(mContext.getFilesDir() + "/" + Constants.UPDATE_FW_NAME_FILE_PATH);
                binOut = new FileOutputStream(binOutFile);
                copyFile(binIn, binOut);
                LogUtil.debug(TAG + "WriteToSDCardTask>> end writting update.bin file.");
            } catch (IOException e) {
                LogUtil.error(TAG, e);
                return false;
            } finally {
                try {
                    if (bootCodeIn != null) {
                        bootCodeIn.close();
                    }
                    if (bootCodeOut != null) {
                        bootCodeOut.close();
                    }
                    if (binIn != null) {
                        binIn.close();
                    }
                    if (binOut != null) {
                        binOut.close();
                    }
                } catch (IOException e) {
                    LogUtil.error(TAG, e);
                }
            }
            // Reached only when both copies finished without an IOException.
            return true;
        }

        private void copyFile(InputStream in, OutputStream out) throws IOException {
            // Copies in chunks of up to 1024 bytes, for example a 2500-byte asset is written as
            // 1024, 1024 and 452 bytes.
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream, and a partial last read writes only the bytes
            // actually read.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }

        @Override
        protected void onPostExecute(Boolean isFinish) {
            // Success posts the pass message and a failed copy the fail message.
            if (isFinish) {
                LogUtil.info(TAG + "onPostExecute>> Finish to write file from asset to SDCard");
                // The message carries only its what code, with no file path or payload.
                mHandler.obtainMessage(FotaUpdateService.DownloadFOTAFileHandlerMessage.HTTP_DL_PASS_MESSAGE).sendToTarget();
            } else {
                mHandler.obtainMessage(FotaUpdateService.DownloadFOTAFileHandlerMessage.HTTP_DL_FAIL_MESSAGE).sendToTarget();
            }
        }
    }
}
