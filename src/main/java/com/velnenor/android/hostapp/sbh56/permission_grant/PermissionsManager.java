/*
 * Keeps one shared manager that asks the system only for permissions not yet granted and remembers
 * the action waiting for them. When the activity passes the system's answer to
 * notifyPermissionsChange, each permission's result goes to every waiting action, and each action
 * that has answered is dropped.
 */
package com.velnenor.android.hostapp.sbh56.permission_grant;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the system for the permissions not yet granted and hands the system's answer, which the
 * activity passes to notifyPermissionsChange, to the waiting actions.
 */
public class PermissionsManager {
    private static final int REQUEST_CODE = 1;

    private static PermissionsManager sInstance;

    private final List<PermissionsResultAction> mActions = new ArrayList<PermissionsResultAction>();

    public static synchronized PermissionsManager getInstance() {
        if (sInstance == null) {
            sInstance = new PermissionsManager();
        }
        return sInstance;
    }

    public synchronized void requestPermissionsIfNecessaryForResult(Activity activity,
            String[] permissions, PermissionsResultAction action) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Nothing to ask: the action answers at once, is not kept, and no system request is made.
        if (missing.isEmpty()) {
            action.onGranted();
            return;
        }
        String[] asked = missing.toArray(new String[missing.size()]);
        // The action must know its pending permissions before any result arrives, or onResult
        // would ignore every result.
        action.waitFor(asked);
        mActions.add(action);
        ActivityCompat.requestPermissions(activity, asked, REQUEST_CODE);
    }

    public synchronized void notifyPermissionsChange(String[] permissions, int[] results) {
        // Walks only as far as the shorter of the two arrays.
        for (int i = 0; i < permissions.length && i < results.length; i++) {
            Permissions result = results[i] == PackageManager.PERMISSION_GRANTED
                    ? Permissions.GRANTED : Permissions.DENIED;
            // A copy is walked because actions that finish are removed inside the loop, and one
            // result may finish several actions.
            for (PermissionsResultAction action : new ArrayList<PermissionsResultAction>(mActions)) {
                if (action.onResult(permissions[i], result)) {
                    mActions.remove(action);
                }
            }
        }
    }
}
