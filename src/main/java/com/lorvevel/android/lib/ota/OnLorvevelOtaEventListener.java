package com.lorvevel.android.lib.ota;

/**
 * The callbacks of a firmware update, all made on the main thread.
 */
public interface OnLorvevelOtaEventListener {
    /**
     * Progress made since the last call, in percent; the calls of a whole update add up to 100.
     */
    void OnUpdateProgressbar(int pg);

    /**
     * The update ended; errCode tells the step that failed, or is null on success.
     */
    void OnOtaResult(boolean isPass, String errCode);

    /**
     * The image is in the headset's flash: the caller may now call applyOTA().
     */
    void OnOtaStartApplyUI();
}
