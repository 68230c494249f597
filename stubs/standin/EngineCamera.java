// Stand-in for the native scene-graph engine (a renderer, not rebuilt here): a Robolectric shadow
// of Camera2's native processData. It logs and keeps each frame's plane sizes, strides, mirror
// flag and rotation.
package standin;

import android.util.Log;

import com.talnelix.Camera2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(value = Camera2.class, isInAndroidSdk = false)
public class EngineCamera {

    /** One frame as the engine got it. */
    public static class Frame {
        public int ySize, yRowStride, uSize, uRowStride, uPixelStride, vSize, vRowStride, rotation;
        public boolean mirror;
    }

    public static final List<Frame> frames = new CopyOnWriteArrayList<>();

    @Implementation
    protected void processData(ByteBuffer yPixels, int yRowStride, ByteBuffer uPixels, int uRowStride, int uPixelStride,
            ByteBuffer vPixels, int vRowStride, boolean mirrorFrame, int cameraRotation) {
        Frame frame = new Frame();
        frame.ySize = yPixels.remaining();
        frame.yRowStride = yRowStride;
        frame.uSize = uPixels.remaining();
        frame.uRowStride = uRowStride;
        frame.uPixelStride = uPixelStride;
        frame.vSize = vPixels.remaining();
        frame.vRowStride = vRowStride;
        frame.mirror = mirrorFrame;
        frame.rotation = cameraRotation;
        Log.i("Engine", "frame y " + frame.ySize + "/" + yRowStride + " u " + frame.uSize + "/" + uRowStride + "/"
                + uPixelStride + " v " + frame.vSize + "/" + vRowStride + " mirror " + mirrorFrame + " rotation " + cameraRotation);
        frames.add(frame);
    }
}
