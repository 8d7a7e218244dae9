/*
 * Declares two navigation actions: opening the terms-of-use and source-licenses screens.
 */
package com.velnenor.android.hostapp.sbh56.router;

public interface AboutRouter {

    void openTermOfUseScreen();

    void openSourceLicensesScreen();

}
