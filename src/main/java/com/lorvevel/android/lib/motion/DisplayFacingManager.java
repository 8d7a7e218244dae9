/*
 * Reports to one listener whether the accelerometer's z reading is at or above -9 m/s², which is
 * false only when the device lies roughly face down. startListening stores the listener and
 * registers at a 50 ms rate, and stopListening unregisters and clears it.
 */
package com.lorvevel.android.lib.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class DisplayFacingManager implements SensorEventListener {
    public static interface Listener {
        void onDisplayFacingChanged(boolean isKeepTTS);
    }
    private static final int SENSOR_DELAY_MICROS = 50 * 1000; // 50ms

    private final SensorManager mSensorManager;
    private final Sensor mAccelerometerSensor;
    private Listener mListener;
    /**
     * Starts at 0, which equals SENSOR_STATUS_UNRELIABLE, so every event is ignored until
     * onAccuracyChanged reports another value.
     */
    private int mLastAccuracy;

    private static final String TAG = "DisplayFacingManager";
    private static final float Z_AXIS_VECTOR_THRD = -9.0f;
    public DisplayFacingManager(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void startListening(Listener listner) {
        // Passing the current listener again returns early, so the sensor is not registered twice.
        if (mListener == listner) {
            return;
        }
        mListener = listner;
        // The listener is kept even without an accelerometer, but no events will arrive.
        if (mAccelerometerSensor == null) {
            Log.d(TAG, "accelerometer sensor not available");
            return;
        }
        mSensorManager.registerListener(this, mAccelerometerSensor, SENSOR_DELAY_MICROS);
    }

    public void stopListening() {
        mSensorManager.unregisterListener(this);
        mListener = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        //ignore events when no listener is set or the sensor accuracy is unreliable.
        if ( (mListener == null) || (mLastAccuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) )
            return;

        if (event.sensor == mAccelerometerSensor) {
            updateOrientation(event.values);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (mLastAccuracy == accuracy) {
            return;
        }
        mLastAccuracy = accuracy;
    }

    private void updateOrientation(float[] vectors) {
        // For example, z of -9.5 gives false, and -3.0 gives true.
        boolean isKeepingTTS = vectors[2] >= Z_AXIS_VECTOR_THRD;
        // Fires on every accepted event, not only when the result changes.
        mListener.onDisplayFacingChanged(isKeepingTTS);
    }
}
