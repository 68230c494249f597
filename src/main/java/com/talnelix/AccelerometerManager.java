/*
 * Registers itself for accelerometer and gyroscope events and maps each reading's axes to the
 * display rotation. It forwards the result to native code along with the handle it was built with.
 * The start and stop methods register or unregister one sensor and set or clear its field. pause()
 * drops every registration but keeps the fields, so resume() can register the same sensors again.
 * resume() also reads the rotation again. onSensorChanged tells the two sensors apart by comparing
 * event.sensor with each field.
 */
package com.talnelix;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * Sends accelerometer and gyroscope readings to the native object mCObject. Axes are negated, x/y
 * are swapped when the display is turned 90 or 270 degrees, and x/y change sign again at 180 or
 * 270. A non-null sensor field means that sensor was started.
 */
public class AccelerometerManager implements SensorEventListener {

    private Context        mContext = null;
    private SensorManager  mSensorManager = null;
    /**
     * Set only in resume(). Until the first resume() the defaults give the unrotated mapping with
     * sign 1.
     */
    private boolean        mRotateValues = false;
    private float          mAxisSign = 1.0f;
    private Sensor         mAccelerometer = null;
    private Sensor         mGyro = null;
    /**
     * Opaque native handle, passed back unchanged on every supply call.
     */
    private long           mCObject = 0;
    private float[]        mRotationMatrix = new float[9];

    AccelerometerManager(long CObject, Activity activity) {
        mCObject = CObject;
        mContext = activity;
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    public native void supplyAcceleration(long CObject, float x, float y, float z);
    public native void supplyGyro(long CObject, float x, float y, float z, long ts_nanos);


    public void startAccelerometer()
    {
        // Calling start twice does nothing. The field stays non-null while the sensor is
        // registered or paused.
        if( mAccelerometer != null )
            return;

        Log.e("ASG", "STARTING ACCELEROMETER");

        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // SENSOR_DELAY_GAME is the rate used here and again in resume(), so both registrations ask
        // for the same rate.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stopAccelerometer()
    {
        if( mAccelerometer == null )
            return;

        Log.e("ASG", "STOPPING ACCELEROMETER");

        mSensorManager.unregisterListener(this, mAccelerometer);
        // Clearing the field also makes resume() skip this sensor.
        mAccelerometer = null;
    }

    public boolean startGyro()
    {
        if( mGyro != null )
            return true;

        Log.e("ASG", "STARTING GYRO");

        mGyro = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // No gyroscope on the device: return false and leave mGyro null, so a later call queries
        // again.
        if( mGyro == null )
        {
            return false;
        }
        
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q )
        {
            // On Q and later the period is given in microseconds, so 10000 asks for about 100
            // samples per second. Older releases ask for the fastest rate instead.
            mSensorManager.registerListener(this, mGyro, 10000);
        }
        else
        {
            mSensorManager.registerListener(this, mGyro, SensorManager.SENSOR_DELAY_FASTEST);
        }

        return true;
    }

    public void stopGyro()
    {
        if( mGyro == null )
            return;

        Log.e("ASG", "STOPPING GYRO");

        mSensorManager.unregisterListener(this, mGyro);
        mGyro = null;
    }

    /**
     * Call after pause() to restore the started sensors. The display rotation is sampled only
     * here, so a rotation that happens while running takes effect at the next resume().
     */
    public void resume()
    {
        if( mAccelerometer != null ) {
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        }

        if( mGyro != null ) {
            if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q )
            {
                mSensorManager.registerListener(this, mGyro, 10000);
            }
            else
            {
                mSensorManager.registerListener(this, mGyro, SensorManager.SENSOR_DELAY_FASTEST);
            }
        }

        WindowManager mgr = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
            // A quarter turn either way swaps x and y; a turn of 180 or 270 also flips their signs.
            int rotation = display.getRotation();
            mRotateValues = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
            // Example at ROTATION_270 (swap on, sign -1): a reading of (1, 2, 3) is sent as (2,
            // -1, -3). At ROTATION_180 it is sent as (1, 2, -3).
            mAxisSign = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270 ? -1.0f : 1.0f;
        } else {
            // Older APIs: treat a display that is not taller than wide as rotated
            int w = display.getWidth();
            int h = display.getHeight();
            // This branch never sets mAxisSign, so it keeps its last value (1.0 by default).
            // Example: an 800x480 display counts as rotated and a 480x800 display does not.
            mRotateValues = h <= w;
        }
    }

    public void pause()
    {
        // Unregisters all sensors but keeps both fields set. A start call made while paused
        // therefore returns early, and the sensor is registered only at resume().
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Sensors are matched by reference against the objects registered in the start methods.
        if( event.sensor == mAccelerometer )
        {
            // Rotated: (x, y, z) becomes (-y, x, -z), so (1, 2, 3) gives (-2, 1, -3). Otherwise
            // all axes are negated, giving (-1, -2, -3). At 180 and 270 x and y change sign again.
            if( mRotateValues ) {
                supplyAcceleration(mCObject, event.values[1] * -mAxisSign, event.values[0] *  mAxisSign, event.values[2] * -1.0f);
            } else {
                supplyAcceleration(mCObject, event.values[0] * -mAxisSign, event.values[1] * -mAxisSign, event.values[2] * -1.0f);
            }

            return;
        }

        if( event.sensor == mGyro )
        {
            if( mRotateValues ) {
                // The gyroscope uses the same axis mapping as acceleration and also passes the
                // event timestamp in nanoseconds.
                supplyGyro(mCObject, event.values[1] * -mAxisSign, event.values[0] *  mAxisSign, event.values[2] * -1.0f, event.timestamp);
            } else {
                supplyGyro(mCObject, event.values[0] * -mAxisSign, event.values[1] * -mAxisSign, event.values[2] * -1.0f, event.timestamp);
            }

            return;
        }
    }

    public boolean hasGyro() {
        // Checks whether any gyroscope exists, without registering or starting one.
        List<Sensor> deviceSensors = mSensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
        if (deviceSensors.size() > 0) {
            return  true;
        }
        return false;
    }
}
