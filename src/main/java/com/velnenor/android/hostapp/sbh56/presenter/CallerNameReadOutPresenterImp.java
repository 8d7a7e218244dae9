/*
 * Saves the caller-name readout on/off setting, updates the view's status text and alpha, and
 * calls requestCallerNameSetting on the Bluetooth manager. checkTTSExist first sets the check
 * result to true. When checked, it builds a TextToSpeech engine whose init callback clears the
 * result and calls onCallerSwitchOff if the default locale is unavailable, reports
 * onTTSCheckComplete, and shuts the engine down. The lifecycle overrides are empty, so they skip
 * BasePresenter's logging and its mIsHidden updates.
 */
package com.velnenor.android.hostapp.sbh56.presenter;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.SwitchCompat;

import com.velnenor.android.hostapp.sbh56.R;
import com.velnenor.android.hostapp.sbh56.bluetooth.BluetoothManagerImpl;
import com.velnenor.android.hostapp.sbh56.mvp_view.CallerNameReadOutMVPView;
import com.velnenor.android.hostapp.sbh56.router.CallerNameReadOutRouter;
import com.velnenor.android.hostapp.sbh56.util.Constants;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;

import java.util.Locale;

public class CallerNameReadOutPresenterImp extends BasePresenter<CallerNameReadOutMVPView, CallerNameReadOutRouter> implements CallerNameReadOutPresenter {
    private static final String TAG = "[CallerNameReadOutPresenterImp] ";
    private SwitchCompat mSettingSwitch;
    private TextToSpeech mTextToSpeech;
    private TTS_Check_Listener mlistener;
    /**
     * Starts false. It becomes true at each checkTTSExist call and turns false only when an init
     * callback finds the default locale unsupported.
     */
    private boolean mtts_check_result = false;

    public CallerNameReadOutPresenterImp(Context context, CallerNameReadOutMVPView uiViewer, CallerNameReadOutRouter router) {
        super(context, uiViewer, router);
    }

    @Override
    public void setTTSListener(TTS_Check_Listener listener) {
        mlistener = listener;
    }

    @Override
    public boolean getTTSCheckResult() {
        return mtts_check_result;
    }

    @Override
    public void changeSetting(boolean status) {
        String text;
        float alpha;
        if(status) {
            text = mContext.getString(R.string.host_rosemary_strings_settings_on_txt);
            alpha = 1.0F;
        } else {
            text = mContext.getString(R.string.host_rosemary_strings_settings_off_txt);
            // Off dims the content to GREY_OUT_ALPHA. The setting is saved before the views and the
            // device request are updated.
            alpha = Constants.GREY_OUT_ALPHA;
        }
        PreferenceUtils.writeBoolean(mContext, "KEY_CALLER_NAME_READOUT_SETTING", status);
        mMvpViewer.setSettingStatus(text);
        mMvpViewer.setContentLayoutAlpha(alpha);

        BluetoothManagerImpl.get(mContext).requestCallerNameSetting();
    }

    @Override
    public void checkTTSExist(boolean isChecked) {
        // Set true even when isChecked is false; in that case no engine is built and the result
        // stays true.
        mtts_check_result = true;
        if (isChecked) {
            settingTTSLanguage();
        }
    }

    @Override
    public void create() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void destroy() {
    }

    /**
     * Shuts down any earlier engine before creating one bound to the named engine package; the
     * outcome arrives asynchronously in initTTS.
     */
    private void settingTTSLanguage() {
        if (mTextToSpeech != null) {
            mTextToSpeech.shutdown();
            mTextToSpeech = null;
        }
        mTextToSpeech = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                initTTS(status);
            }
        }, "com.google.android.tts");
    }

    private void initTTS(int status) {
        if (status == TextToSpeech.SUCCESS) {
            LogUtil.info(TAG+"initTTS>> init TTS success.");
            Locale locale = Locale.getDefault();
            // isLanguageAvailable returns a negative code when the language is missing or
            // unsupported.
            if (mTextToSpeech.isLanguageAvailable(locale)<0) {
                mtts_check_result = false;
                if (mlistener != null)
                    mlistener.onCallerSwitchOff();

            }
            // onTTSCheckComplete follows any onCallerSwitchOff, whether or not the locale is
            // available; on ERROR, neither callback is made.
            if (mlistener != null)
                mlistener.onTTSCheckComplete();
        } else if (status == TextToSpeech.ERROR) {
            LogUtil.info(TAG+"initTTS>> init TTS error.");
        }
        // The engine is shut down after every init result, so it serves only this check.
        // mTextToSpeech stays non-null, and the next settingTTSLanguage call shuts it down again.
        try {
            mTextToSpeech.shutdown();
        } catch (Exception e) {
            LogUtil.error(e);
        }
    }
}
