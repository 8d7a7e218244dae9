/*
 * Publishes itself as a static singleton in onCreate, then runs the analytics alarm and crash
 * setup. On each configuration change it creates a short-lived TextToSpeech engine. That engine's
 * init callback checks whether the default locale can be spoken; if it can't, it turns the
 * caller-name readout preference off, and then it shuts the engine down.
 */
package com.velnenor.android.hostapp.sbh56;

import android.app.Application;
import android.content.res.Configuration;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.velnenor.android.hostapp.sbh56.analytics.GoogleAnalyticsUtils;
import com.velnenor.android.hostapp.sbh56.util.CrashAppUtils;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;

import java.util.Locale;

public class SBH56Application extends Application {
	private static final String TAG = "[SBH56Application] ";
	
	// ******************************
	// Singleton
	// ******************************
	private static SBH56Application sInstance;

	public static SBH56Application getInstance(){
		// Returns null until onCreate has run newInstance, so callers such as showMessage depend
		// on that order.
		return sInstance;
	}
	
    /**
     * Replaced by settingTTSLanguage on each configuration change, and shut down by initTTS once
     * initialization reports back.
     */
    private TextToSpeech mTextToSpeech;
	
	private static synchronized void newInstance(SBH56Application app){
		sInstance = app;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		// ******************************
		// Initialize Application Instance
		// ******************************
		newInstance(this);
		GoogleAnalyticsUtils.setupAlarm(getApplicationContext());
		CrashAppUtils.setup(getApplicationContext());
	}
	
	@Override
    public void onTerminate() {
        super.onTerminate();
        LogUtil.info(TAG + "onTerminate>>");
    }
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.debug(TAG + "onConfigurationChanged>> newConfig: " + newConfig);
        settingTTSLanguage();
    }
	
	public static void showMessage(String Msg){
		// Uses the application singleton as the Toast context, so onCreate must already have run.
		Toast.makeText(sInstance, Msg, Toast.LENGTH_LONG).show();
	}
	
	private void settingTTSLanguage() {
        // Shut down any engine still held from an earlier change before replacing the reference.
        if (mTextToSpeech != null) {
            mTextToSpeech.shutdown();
            mTextToSpeech = null;
        }
        
        // The third argument selects the engine by package name; onInit fires once initialization
        // finishes and passes the status to initTTS.
        mTextToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                initTTS(status);
            }
        },"com.google.android.tts"); 
    }
	
	private void initTTS(int status) {
        if (status == TextToSpeech.SUCCESS) {

            LogUtil.info(TAG + "initTTS>> init TTS success.");

            Locale locale = Locale.getDefault();
            int ret = mTextToSpeech.isLanguageAvailable(locale);

            LogUtil.info(TAG + "tts isLanguageAvailable() = " + ret);
            // isLanguageAvailable returns a negative code when the locale's data is missing or the
            // language is unsupported.
            if (ret < 0) {
                PreferenceUtils.writeBoolean(getApplicationContext(), "KEY_CALLER_NAME_READOUT_SETTING", false);
            }

        } else if (status == TextToSpeech.ERROR) {
            LogUtil.info(TAG + "initTTS>> init TTS error.");
        }
        
        // The engine is shut down whatever the status, since the shown code uses it only for this
        // language check.
        try {
            mTextToSpeech.shutdown();
        } catch (Exception e) {
            LogUtil.error(e);
        }
    }
}
