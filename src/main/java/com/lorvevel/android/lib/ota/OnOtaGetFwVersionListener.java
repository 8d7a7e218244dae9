package com.lorvevel.android.lib.ota;

/**
 * The callback for the firmware version indication, as "major.minor.patch.build".
 */
public interface OnOtaGetFwVersionListener {
    void OnGetFwVersion(String fwVersion);
}
