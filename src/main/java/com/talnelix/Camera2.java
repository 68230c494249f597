/*
 * Opens a camera through the camera2 API on its own looper thread, back-facing unless
 * mUseFrontCamera is set. It streams 640x480 YUV_420_888 frames into an ImageReader and passes
 * each frame's planes, a mirror flag and a rotation to native code. open, close and the torch
 * change post their work through postHighPriority. While such work is pending, the image callback
 * drops frames. Opening runs in stages: a posted runnable calls openCamera, DeviceStateCallback
 * builds the reader, request and session, and SessionStateCallback starts the repeating request.
 * Each callback carries the close count from when it was created and ignores itself if close() has
 * run since. The camera permission is checked before posting. If it is missing, a permissions
 * activity is started at most once per activity.
 */
package com.talnelix;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class Camera2 {
    
    /**
     * A looper thread. run() creates the Handler on that thread before releasing the latch, so
     * mHandler is usable only after awaitStart() returns.
     */
    class CameraThread extends Thread {
        
        private Handler        mHandler = null;
        private Runnable       mOnStarted = null;
        private CountDownLatch mStartedLatch = null;
        
        /**
         * Counts runnables that have been posted but have not finished. The frame callback reads
         * it from its own thread, hence the atomic.
         */
        final AtomicInteger mHighPriorityPendingCount = new AtomicInteger();
        
        public CameraThread(Runnable onStarted) {
            mOnStarted = onStarted;
            mStartedLatch = new CountDownLatch(1);
        }
        
        public void awaitStart() {
            // An interrupt is logged and the wait starts again, so callers can't be interrupted
            // out of this method.
            while( true ) {
                try {
                    mStartedLatch.await();
                    break;
                } catch ( java.lang.InterruptedException e ) {
                    Log.w("ASG", "InterruptedException in awaitStart, waiting again");
                }
            }
        }
        
        public boolean postHighPriority(final Runnable runnable) {
            // Incremented before posting, so the frame callback already sees the work as pending
            // while it sits in the queue.
            mHighPriorityPendingCount.incrementAndGet();
            
            Runnable innerRunnable = new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                    mHighPriorityPendingCount.decrementAndGet();
                }
            };
            
            boolean ok = mHandler.post(innerRunnable);
            // post() failed, so the runnable will never run and decrement. Undo the count here, or
            // frames would be dropped for good.
            if( !ok )
                mHighPriorityPendingCount.decrementAndGet();
            
            return ok;
        }
        
        public int highPriorityPendingCount() {
            return mHighPriorityPendingCount.get();
        }
        
        @Override
        public void run() {
            Looper.prepare();
            
            mHandler = new Handler();
            
            if( mOnStarted != null )
                mOnStarted.run();
            
            // Released only after onStarted has run, so awaitStart() also waits for it.
            mStartedLatch.countDown();
            
            Looper.loop();
        }
    }
    
    private Context                   mContext = null;
    private Activity                  mActivity = null;
    private CameraManager             mCameraManager = null;
    private CameraThread              mCameraThread = null;
    private CameraDevice              mCameraDevice = null;
    private CameraCaptureSession      mSession = null;
    private CaptureRequest.Builder    mRequestBuilder = null;
    private ImageReader               mImageReader = null;
    /**
     * True from a successful openCamera call until close() runs. It stops a second openCamera
     * while the first device callback is still pending.
     */
    private boolean                   mRunnableCameraOpen = false;
    /**
     * Generation counter: each close runnable adds one. Callbacks created earlier see a different
     * value and discard their device or session.
     */
    private int                       mRunnableCloseCount = 0;
    /**
     * The caller's intent. open() sets it and close() clears it, and tryCameraOpen and
     * useFrontCamera check it.
     */
    private boolean                   mCameraShouldBeOpen = false;
    private boolean                   mUseFrontCamera = false;
    private boolean                   mMirrorFrames = false; // Do this to make front camera mirror view like webcam
    private boolean                   mEnabled = true;
    private boolean                   mTorchActive = false; // does workable session has active torch (false by default)
    /**
     * Reset by setActivity, so each new activity gets one permission prompt.
     */
    private boolean                   mTriedPermissionThisActivity = false;
    /**
     * Degrees in 0..359 describing where camera "up" lies relative to device "up". It is sent to
     * native code with every frame.
     */
    private int                       mCameraRotation = 0;
    
    /**
     * Blocks until the camera thread's looper and Handler exist. The onStarted runnable does
     * nothing.
     */
    public Camera2(Context context) {
        
        mContext = context;
        
        Runnable onStarted = new Runnable() {
            @Override
            public void run() {
                
            }
        };
        
        mCameraThread = new CameraThread(onStarted);
        mCameraThread.start();
        mCameraThread.awaitStart();
    }
    
    /**
     * If there is no activity or no permission yet, nothing opens now. A later setActivity or
     * tryCameraOpen retries, because the intent flag stays set.
     */
    public void open() {
        mCameraShouldBeOpen = true;
        tryCameraOpen();
    }
    
    public void setActivity(Activity activity) {
        mActivity = activity;
        mTriedPermissionThisActivity = false;
        
        tryCameraOpen();
    }
    
    /**
     * Preconditions are checked on the caller's thread. The open itself runs on the camera thread.
     */
    public void tryCameraOpen()
    {
        // Only open when requested and an activity is set
        if( !mCameraShouldBeOpen ) {
            return;
        }
        
        if( mActivity == null ) {
            return;
        }
        
        // In the event of camera permission being required, show the permission
        // activity (once per activity) and return without opening the camera
        if( ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) !=
    PackageManager.PERMISSION_GRANTED) {
            
            if( !mTriedPermissionThisActivity ) {
                String packageName = mContext.getPackageName();
                Resources resources = mContext.getResources();
                // Prompt strings are looked up by resource name in the app's own package.
                int strPermRequired = resources.getIdentifier("erCameraPermissionRequired", "string", packageName);
                int strPermDetail   = resources.getIdentifier("erCameraPermissionDetail", "string", packageName);
                
                // Set before launching, so repeated calls within the same activity don't start
                // more prompts.
                mTriedPermissionThisActivity = true;
                Intent intent = new Intent(mActivity, PermissionsActivity.class);
                intent.putExtra("title",       resources.getString(strPermRequired));
                intent.putExtra("description", resources.getString(strPermDetail));
                intent.putExtra("permission",  Manifest.permission.CAMERA);
                mActivity.startActivity(intent);
            }
            
            // Nothing is posted. The camera opens only when tryCameraOpen runs again after
            // permission has been granted.
            return;
        }
        
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // These three guards make repeated tryCameraOpen calls harmless: an existing
                    // session, an existing device or an open in flight all stop a second open.
                    if( mSession != null )
                        return;
                    
                    if( mCameraDevice != null )
                        return;
                    
                    if( mRunnableCameraOpen )
                        return;
                    
                    if( mCameraManager == null )
                        mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
                    
                    // Picks the first camera that faces the chosen way and can output YUV_420_888.
                    CameraInfo camera = getCameraFacing(mUseFrontCamera ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK);
                    if( camera == null ) {
                        Log.e("ASG", "Unable to find suitable camera");
                        return;
                    }
                    
                    int degrees = 0;
                    switch( mActivity.getWindowManager().getDefaultDisplay().getRotation() ) {
                        case Surface.ROTATION_0:   degrees = 0;   break;
                        case Surface.ROTATION_90:  degrees = 90;  break;
                        case Surface.ROTATION_180: degrees = 180; break;
                        case Surface.ROTATION_270: degrees = 270; break;
                    }
                    
                    // The display rotation is shifted by a quarter turn. Example: ROTATION_0 gives
                    // 90 and ROTATION_270 gives (270 + 90) % 360 = 0.
                    degrees += 90;
                    degrees %= 360;
                    
                    int cameraRotation = camera.info.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    if( mUseFrontCamera ) {
                        // Front camera orientation is mirrored: 270 becomes 90, and 0 stays 0
                        // because of the % 360.
                        cameraRotation = (360 - cameraRotation) % 360;
                    }
                    
                    // Store whether we should mirror frames or not
                    mMirrorFrames = mUseFrontCamera;
                    
                    // Store camera rotation. Subtract device orientation from camera orientation
                    // to get the rotation of the camera relative to device. (i.e. where "up" of
                    // the camera is relative to "up" of the device)
                    mCameraRotation = (cameraRotation - degrees + 360) % 360;
                    
                    // The callback captures the current close count. A null handler makes camera2
                    // deliver callbacks on this thread's looper, which is the camera thread.
                    mCameraManager.openCamera(camera.id, new DeviceStateCallback(mRunnableCloseCount), null);
                    // Set only if openCamera returned without throwing.
                    mRunnableCameraOpen = true;
                } catch( Exception e ) {
                    // Any failure leaves mRunnableCameraOpen false, so a later tryCameraOpen can
                    // try again.
                    Log.e("ASG", "Unable to open camera");
                }
            }
        };
        
        mCameraThread.postHighPriority(runnable);
    }
    
    /**
     * The intent is cleared at once on the caller's thread. Teardown runs on the camera thread in
     * order: session, then device, then reader.
     */
    public void close() {
        mCameraShouldBeOpen = false;
        
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Bumped first so that callbacks from any open still in flight see a mismatch and
                // discard what they receive.
                mRunnableCloseCount++;
                // Lets the next tryCameraOpen call openCamera again.
                mRunnableCameraOpen = false;
                
                if( mSession != null ) {
                    try {
                        // abortCaptures can throw once the session or device is gone. Both
                        // exceptions are logged, and closing continues.
                        mSession.abortCaptures();
                    } catch (CameraAccessException cae) {
                        Log.w("ASG", "CameraAccessException on mSession.abortCaptures()");
                    } catch( IllegalStateException e ) {
                        Log.w("ASG", "IllegalStateException on mSession.abortCaptures()");
                        Log.w("ASG", "Message: " + e.getMessage());
                    }
                    
                    mSession.close();
                    mSession = null;
                }
                
                if( mCameraDevice != null ) {
                    mCameraDevice.close();
                    mCameraDevice = null;
                }
                
                if( mImageReader != null ) {
                    // With the reader closed and dropped, frames from the old reader fail the
                    // identity check in ImageCallback.
                    mImageReader.close();
                    mImageReader = null;
                }
            }
        };
        
        mCameraThread.postHighPriority(runnable);
    }
    
    // This will cause the close/open process if we were already open, otherwise
    // it won't open the camera until open() is called
    private void useFrontCamera(boolean useFront) {
        // Both runnables go to the same Handler in order, so the old camera is torn down before
        // the reopen runs.
        if( mUseFrontCamera == useFront )
            return;
        
        mUseFrontCamera = useFront;
        
        if( mCameraShouldBeOpen ) {
            close();
            open();
        }
    }
    
    /**
     * Reports flash availability for the first back-facing camera in id order. Returns false if
     * there is none or on CameraAccessException.
     */
    private boolean hasTorch() {
        if( mCameraManager == null )
            mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        
        try {
            for (String id : mCameraManager.getCameraIdList()) {
                CameraCharacteristics cameraCharacteristics = mCameraManager.getCameraCharacteristics(id);
                Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                if( facing == CameraCharacteristics.LENS_FACING_BACK )
                    return cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            }
        } catch( CameraAccessException e ) {
        
        }
        
        return false;
    }
    
    private void useTorch(boolean active) {
        // The flag is written on the caller's thread and applied on the camera thread. Posting it
        // as high priority drops frames until it has been applied.
        mTorchActive = active;
        
        mCameraThread.postHighPriority(new Runnable() {
            @Override
            public void run() {
                updateSession();
            }
        });
    }
    
    /**
     * Rebuilds the repeating request with the current flash mode. Does nothing until a session has
     * been configured.
     */
    public void updateSession() {
        if( mSession == null )
            return;
        
        if( !mEnabled )
            return;
        
        try {
            mRequestBuilder.set(CaptureRequest.FLASH_MODE, mTorchActive ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            mSession.setRepeatingRequest(mRequestBuilder.build(), null, null);
        }
        catch( Exception e )
        {
            Log.e("ASG", "Unable to start camera stream");
            // The session is dropped, so later calls return early until a new session is
            // configured.
            mSession = null;
        }
    }
    
    // Hands the planes of a YUV frame to native code
    private native void processData(ByteBuffer yPixels, int yRowStride, ByteBuffer uPixels, int uRowStride, int uPixelStride, ByteBuffer vPixels, int vRowStride, boolean mirrorFrame, int cameraRotation);
    
    /**
     * Receives frames from the reader. It is registered with a null handler from the camera
     * thread, so it also runs there.
     */
    class ImageCallback implements ImageReader.OnImageAvailableListener {
        
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            
            // Drop streamed images while high priority calls like
            // turning on/off torch are pending on the camera thread
            if( mCameraThread.highPriorityPendingCount() > 0 )
                return;
            
            // Only the reader currently stored is used.
            if( imageReader != mImageReader ) {
                return;
            }
            
            // acquireLatestImage skips older queued frames. The reader holds at most two images.
            Image image = imageReader.acquireLatestImage();
            if( image == null )
                return;
            // Guard against missing or incomplete planes
            Image.Plane[] planes = image.getPlanes();
            if (planes == null) {
                return;
            }

            if (planes.length != 3) {
                return;
            }

            // For YUV_420_888 the planes are Y, U and V in that order. Only the U plane's pixel
            // stride is passed on.
            ByteBuffer yPlanePixels = planes[0].getBuffer();
            int yPlaneRowstride = planes[0].getRowStride();
            ByteBuffer uPlanePixels = planes[1].getBuffer();
            int uPlaneRowstride = planes[1].getRowStride();
            int uPlanePixelStride = planes[1].getPixelStride();
            ByteBuffer vPlanePixels = planes[2].getBuffer();
            int vPlaneRowstride = planes[2].getRowStride();
            
            // The plane buffers belong to the image, so processData must run before image.close()
            // below.
            processData(yPlanePixels, yPlaneRowstride,
                        uPlanePixels, uPlaneRowstride, uPlanePixelStride,
                        vPlanePixels, vPlaneRowstride,
                        mMirrorFrames, mCameraRotation
                        );
            
            image.close();
        }
    }
    
    /**
     * Stores the configured session only if no close() has happened since the open that created
     * it.
     */
    class SessionStateCallback extends CameraCaptureSession.StateCallback {
        int mExpectedCloseCount = 0;
        
        public SessionStateCallback(int expectedCloseCount) {
            mExpectedCloseCount = expectedCloseCount;
        }
        
        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
            // A close() ran after this open started, so this session is not stored.
            if( mRunnableCloseCount != mExpectedCloseCount ) {
                Log.i("ASG", String.format("Camera2 - session onConfigured callback, but no longer needed. closeCount: %d, expectedCount %d", mRunnableCloseCount, mExpectedCloseCount));
                return;
            }
            
            mSession = cameraCaptureSession;
            
            // Starts streaming with the torch setting current at this moment.
            updateSession();
        }
        
        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            mSession = null;
        }
    }
    
    /**
     * Finishes an open. It holds the close count captured when openCamera was called.
     */
    class DeviceStateCallback extends CameraDevice.StateCallback {
        int mExpectedCloseCount = 0;
        
        public DeviceStateCallback(int expectedCloseCount) {
            mExpectedCloseCount = expectedCloseCount;
        }
        
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            try {
                // A close() already ran, so the newly opened device is closed at once instead of
                // being kept.
                if( mRunnableCloseCount != mExpectedCloseCount ) {
                    Log.i("ASG", String.format("Camera2 - device onOpened callback, but no longer needed; closeCount %d, expectedCount %d", mRunnableCloseCount, mExpectedCloseCount));
                    cameraDevice.close();
                    return;
                }
                
                mCameraDevice = cameraDevice;
                
                // 640x480 YUV frames, with at most two images acquired at a time.
                mImageReader = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 2);
                mImageReader.setOnImageAvailableListener(new ImageCallback(), null);
                
                // Setup the request builder
                mRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                List<Surface> outputs = new ArrayList<>();
                outputs.add(mImageReader.getSurface());
                mRequestBuilder.addTarget(outputs.get(0));
                
                // The session callback gets the same expected count, so a close() during
                // configuration is detected too.
                cameraDevice.createCaptureSession(outputs, new SessionStateCallback(mExpectedCloseCount), null);
            }
            catch( Exception e )
            {
                // Failures after the device opened, such as in createCaptureRequest or
                // createCaptureSession, arrive here.
                Log.e("ASG", "Unable to create camera session");
                Log.e("ASG", e.getMessage());
                // The device and reader opened above are released, not just dropped.
                cameraDevice.close();
                mCameraDevice = null;
                if( mImageReader != null ) {
                    mImageReader.close();
                    mImageReader = null;
                }
            }
        }
        
        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            
        }
        
        @Override
        public void onError(CameraDevice cameraDevice, int i) {
            
        }
    }
    
    /**
     * Pairs a camera id with its characteristics, as returned by getCameraFacing.
     */
    private class CameraInfo {
        String                    id;
        CameraCharacteristics     info;
    }
    
    /**
     * True only if a front camera also supports YUV_420_888 output.
     */
    boolean hasFrontCamera() {
        return getCameraFacing(CameraCharacteristics.LENS_FACING_FRONT) != null;
    }
    
    // Expects .LENS_FACING_BACK or .LENS_FACING_FRONT
    private CameraInfo getCameraFacing(int facing) {
        if( mCameraManager == null )
            mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        
        try {
            // Scans cameras in id-list order and returns the first match. Returns null when none
            // match or on CameraAccessException.
            for (String id : mCameraManager.getCameraIdList()) {
                CameraCharacteristics cameraCharacteristics = mCameraManager.getCameraCharacteristics(id);
                
                if( cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) != facing )
                    continue;
                
                StreamConfigurationMap configurations = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                
                // getOutputSizes returns null when the format is not supported.
                if( configurations.getOutputSizes(ImageFormat.YUV_420_888) == null )
                    continue;
                
                CameraInfo info = new CameraInfo();
                info.id = id;
                info.info = cameraCharacteristics;
                
                return info;
            }
        } catch( CameraAccessException e ) {
            return null;
        }
        
        return null;
    }
}
