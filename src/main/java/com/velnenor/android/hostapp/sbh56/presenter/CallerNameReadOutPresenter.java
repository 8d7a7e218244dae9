/*
 * Contract for saving the caller-name readout setting and checking text-to-speech availability
 * through a listener.
 */
package com.velnenor.android.hostapp.sbh56.presenter;

public interface CallerNameReadOutPresenter {
    void checkTTSExist(boolean isChecked);
    void changeSetting(boolean isChecked);
    boolean getTTSCheckResult();
    void setTTSListener(TTS_Check_Listener listener);

}
