/*
 * Stand-in for the maker's analytics helper library (GaGtmUtils), which no registry serves: it
 * loads the default container resource it is given, reports the load, and logs each event pushed
 * to it instead of sending it.
 */
package com.velnenor.gagtmhelper;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class GaGtmUtils {
    private static final String TAG = "GaGtmUtils";

    private static GaGtmUtils sInstance;

    public interface OnContainerLoadedListener {
        void onContainerLoaded(boolean success);
    }

    public static synchronized GaGtmUtils getInstance() {
        if (sInstance == null) {
            sInstance = new GaGtmUtils();
        }
        return sInstance;
    }

    /**
     * Loads the default container from its raw resource; the listener hears whether it held
     * anything.
     */
    public void init(Context context, String containerId, int defaultContainerRawId,
            boolean verbose, int timeoutSeconds, OnContainerLoadedListener listener) {
        int size = 0;
        try (InputStream in = context.getResources().openRawResource(defaultContainerRawId)) {
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1)
                size += n;
        } catch (IOException | Resources.NotFoundException e) {
            Log.w(TAG, "container " + containerId + " not loaded: " + e.getMessage());
        }
        Log.i(TAG, "container " + containerId + " loaded, " + size + " bytes");
        listener.onContainerLoaded(size > 0);
    }

    public void pushEvent(String category, String action, String label, long value) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label + " / " + value);
    }
}
