/*
 * Callbacks reporting a caller switch-off or a finished TTS check.
 */
package com.velnenor.android.hostapp.sbh56.presenter;

public interface TTS_Check_Listener {

    void onCallerSwitchOff();

    void onTTSCheckComplete();
}
