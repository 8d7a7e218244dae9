/*
 * Declares a view contract with no methods, so a presenter can call nothing on it.
 */
package com.velnenor.android.hostapp.sbh56.mvp_view;

public interface AboutMVPView {
}
