/*
 * View callbacks for dimming content, prompting text-to-speech installs and showing a status
 * string.
 */
package com.velnenor.android.hostapp.sbh56.mvp_view;

public interface CallerNameReadOutMVPView {
    void setContentLayoutAlpha(float alpha);
    void showDialogInstallTTS();
    void showDialogInstallTTSData();
    void setSettingStatus(String status);
}
