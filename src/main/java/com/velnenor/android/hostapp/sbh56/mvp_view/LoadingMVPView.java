/*
 * View contract to show and hide a loading indicator, which ManualPairingMVPView inherits.
 */
package com.velnenor.android.hostapp.sbh56.mvp_view;

public interface LoadingMVPView {
    void showLoadingView();
    void hideLoadingView();
}
