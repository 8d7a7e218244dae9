package com.lorvevel.android.lib.spp.mmi;

/**
 * The callback for Caller Name event SPP responses.
 */
public interface OnLorvevelCallerNameEventListener {
    /**
     * The callback when a report for success response of Caller Name event is received.
     *
     * @param ocf The OCF of the corresponding confirmed command
     */
    void OnReportSuccessResp(final byte ocf);

    /**
     * The callback when a report for fail response of Caller Name event is received.
     *
     * @param ocf The OCF of the corresponding confirmed command
     */
    void OnReportFailResp(final byte ocf);

    /**
     * The callback when a report for Enter Incoming Call indication is received.
     */
    void OnReportEnterIncomingCall();

    /**
     * The callback when a report for Exit Incoming Call indication is received.
     */
    void OnReportExitIncomingCall();

    /**
     * The callback when a report for Stop response of Caller Name event is received.
     */
    void OnReportStopResp();
}
