/*
 * Declares three navigation actions, each opening one library's link.
 */
package com.velnenor.android.hostapp.sbh56.router;

public interface LicensesRouter {

    void openAndroidSDKLink();

    void openAndroidSupportLibLink();

    void openGoogleAnalyticsLink();

}
