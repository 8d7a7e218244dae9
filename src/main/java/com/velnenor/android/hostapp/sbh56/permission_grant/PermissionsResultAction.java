package com.velnenor.android.hostapp.sbh56.permission_grant;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The answer to a permission request: onGranted once every permission is granted, or onDenied
 * with the first one refused.
 */
public abstract class PermissionsResultAction {
    private final Set<String> mPending = new HashSet<String>();

    public abstract void onGranted();

    public abstract void onDenied(String permission);

    synchronized void waitFor(String[] permissions) {
        Collections.addAll(mPending, permissions);
    }

    /**
     * Takes one permission's result; true when this action has answered and is done.
     */
    synchronized boolean onResult(String permission, Permissions result) {
        if (!mPending.remove(permission))
            return false;
        if (result == Permissions.DENIED) {
            mPending.clear();
            onDenied(permission);
            return true;
        }
        if (mPending.isEmpty()) {
            onGranted();
            return true;
        }
        return false;
    }
}
