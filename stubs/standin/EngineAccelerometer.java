// Stand-in for the native scene-graph engine (a renderer, not rebuilt here): a Robolectric shadow
// of AccelerometerManager's native methods. It logs and keeps what the engine is handed.
package standin;

import android.util.Log;

import com.talnelix.AccelerometerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(value = AccelerometerManager.class, isInAndroidSdk = false)
public class EngineAccelerometer {
    /** Each reading as {x, y, z}. */
    public static final List<float[]> accelerations = new ArrayList<>();
    /** Each reading as {x, y, z, timestamp in ns}. */
    public static final List<float[]> gyros = new ArrayList<>();
    public static final List<Long> gyroTimestamps = new ArrayList<>();

    @Implementation
    protected void supplyAcceleration(long cObject, float x, float y, float z) {
        Log.i("Engine", "acceleration " + x + " " + y + " " + z);
        accelerations.add(new float[] { x, y, z });
    }

    @Implementation
    protected void supplyGyro(long cObject, float x, float y, float z, long tsNanos) {
        Log.i("Engine", "gyro " + x + " " + y + " " + z + " at " + tsNanos);
        gyros.add(new float[] { x, y, z });
        gyroTimestamps.add(tsNanos);
    }
}
