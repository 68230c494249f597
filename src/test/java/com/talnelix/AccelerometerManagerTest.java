/*
 * Tests AccelerometerManager under Robolectric by sending events through the shadow sensor manager
 * and checking what EngineAccelerometer recorded. Its lists are static and shared between tests,
 * so setUp clears them before building a fresh activity with an accelerometer added. Every event
 * carries the values 1, 2, 3, so the expected arrays show the sign changes and axis swaps the
 * manager applies for each display rotation.
 */
package com.talnelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import standin.EngineAccelerometer;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerManagerTest {
    private Activity activity;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;

    @Before
    public void setUp() {
        EngineAccelerometer.accelerations.clear();
        EngineAccelerometer.gyros.clear();
        EngineAccelerometer.gyroTimestamps.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
    }

    /**
     * Delivers the event to every registered listener. The values are always {1, 2, 3}; only the
     * sensor and the timestamp vary.
     */
    private void send(Sensor sensor, long timestamp) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[] { 1, 2, 3 }).setTimestamp(timestamp).build());
    }

    @Test
    public void accelerationReachesTheEngineNegatedAndSwappedWhenRotated() {
        AccelerometerManager manager = new AccelerometerManager(1L, activity);
        manager.startAccelerometer();
        // Starting twice must still deliver one event per send, as the size check after the first
        // send shows.
        manager.startAccelerometer();
        send(accelerometer, 0);
        assertEquals(1, EngineAccelerometer.accelerations.size());
        assertArrayEquals(new float[] { -1, -2, -3 }, EngineAccelerometer.accelerations.get(0), 0);

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // While paused, nothing reaches the engine. After resume, the quarter turn set just before
        // gives x = -y and y = x, so {1, 2, 3} becomes {-2, 1, -3}.
        manager.pause();
        send(accelerometer, 0);
        assertEquals(1, EngineAccelerometer.accelerations.size());
        manager.resume();
        send(accelerometer, 0);
        assertArrayEquals(new float[] { -2, 1, -3 }, EngineAccelerometer.accelerations.get(1), 0);

        // A half turn only flips x and y; a three-quarter turn swaps them the other way round.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        manager.pause();
        manager.resume();
        send(accelerometer, 0);
        assertArrayEquals(new float[] { 1, 2, -3 }, EngineAccelerometer.accelerations.get(2), 0);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        manager.pause();
        manager.resume();
        send(accelerometer, 0);
        assertArrayEquals(new float[] { 2, -1, -3 }, EngineAccelerometer.accelerations.get(3), 0);

        // After stop, the count stays at 4 and no listener of the manager remains registered.
        manager.stopAccelerometer();
        send(accelerometer, 0);
        assertEquals(4, EngineAccelerometer.accelerations.size());
        assertFalse(sensors.hasListener(manager));
    }

    @Test
    public void gyroscopeStartsOnlyWhereThereIsOneAndResumeRestoresOnlyWhatWasStarted() {
        AccelerometerManager manager = new AccelerometerManager(1L, activity);
        // The activity from setUp has only an accelerometer, so there is no gyroscope yet and
        // startGyro reports false.
        assertFalse(manager.hasGyro());
        assertFalse(manager.startGyro());

        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(gyro);
        assertTrue(manager.hasGyro());
        assertTrue(manager.startGyro());
        send(gyro, 123_456L);
        assertArrayEquals(new float[] { -1, -2, -3 }, EngineAccelerometer.gyros.get(0), 0);
        // The event's timestamp is passed to the engine unchanged.
        assertEquals(Long.valueOf(123_456L), EngineAccelerometer.gyroTimestamps.get(0));

        manager.pause();
        assertFalse(sensors.hasListener(manager));
        // Resume re-registers only the sensors that were started: the gyroscope, not the
        // accelerometer.
        manager.resume();
        assertTrue(sensors.hasListener(manager, gyro));
        assertFalse(sensors.hasListener(manager, accelerometer));
        manager.stopGyro();
        assertFalse(sensors.hasListener(manager));
    }
}
