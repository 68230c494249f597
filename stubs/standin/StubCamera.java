// Stand-in for a device camera, the part Robolectric's camera lacks for Camera2's own flow: a
// capture session made with a null handler calls back on the calling thread's looper, as on a
// device; each repeating request delivers one 640x480 YUV frame to its target surfaces; and the
// frame's image has its three planes. Cameras are added with addCamera.
package standin;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;
import java.util.List;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class StubCamera extends ShadowCameraDeviceImpl {

    /** The last repeating request a session was given. */
    public static volatile CaptureRequest lastRepeatingRequest = null;

    /** Adds a camera that offers 640x480 YUV output. */
    public static void addCamera(Context context, String id, int facing, int sensorOrientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // YUV, and the implementation-defined format every camera must offer (0x22).
        StreamConfiguration[] outputs = { new StreamConfiguration(ImageFormat.YUV_420_888, 640, 480, false),
                new StreamConfiguration(0x22, 640, 480, false) };
        StreamConfigurationDuration[] frameDurations = { new StreamConfigurationDuration(ImageFormat.YUV_420_888, 640, 480, 33_333_333L),
                new StreamConfigurationDuration(0x22, 640, 480, 33_333_333L) };
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(outputs, frameDurations,
                new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, false));
        ShadowCameraManager manager = Shadow.extract(context.getSystemService(CameraManager.class));
        manager.addCamera(id, characteristics);
    }

    @Override
    @Implementation
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
            throws CameraAccessException {
        super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
    }

    /** The session: a repeating request draws one frame on each of its targets. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Override
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws CameraAccessException {
            lastRepeatingRequest = request;
            for (Surface surface : request.getTargets()) {
                // Each target gets one frame per call, unlike a device camera, which keeps
                // producing frames until the repeating request is stopped.
                surface.unlockCanvasAndPost(surface.lockCanvas(null));
            }
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Implementation
        protected void abortCaptures() {
        }
    }

    /** The frame's image: Y at full size, U and V interleaved at half size, as a sensor gives them. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class FrameImage extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            int width = getWidth();
            int height = getHeight();
            // Each call allocates new, zero-filled buffers, unlike a real camera image, whose
            // planes hold the captured pixels.
            return new Image.Plane[] { plane(width * height, width, 1), plane(width * height / 2 - 1, width, 2),
                    plane(width * height / 2 - 1, width, 2) };
        }

        private static Image.Plane plane(final int size, final int rowStride, final int pixelStride) {
            final ByteBuffer buffer = ByteBuffer.allocateDirect(size);
            return new Image.Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return pixelStride;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            };
        }
    }
}
