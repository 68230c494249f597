/*
 * Tests Camera2 under Robolectric: the permission screen it launches, frames and torch settings
 * reaching the engine, and closing before an open completes. StubCamera registers cameras and
 * records the last repeating request, while EngineCamera records the frames passed on. Both are
 * static, so setUp resets them. Frames arrive on the camera's own thread, so the checks wait for
 * them with await.
 */
package com.talnelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import standin.EngineCamera;
import standin.StubCamera;

@RunWith(RobolectricTestRunner.class)
public class Camera2Test {
    private Activity activity;

    @Before
    public void setUp() {
        EngineCamera.frames.clear();
        StubCamera.lastRepeatingRequest = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds and returns quietly on timeout, leaving the
        // assertion that follows to report the failure.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    /** Calls one of the methods the engine calls on the camera. */
    private static void engineCall(Camera2 camera, String name, boolean value) throws Exception {
        // Looked up among Camera2's declared methods by name with a single boolean parameter, and
        // made accessible before the call.
        Method method = Camera2.class.getDeclaredMethod(name, boolean.class);
        method.setAccessible(true);
        method.invoke(camera, value);
    }

    @Test
    public void withoutPermissionThePermissionScreenShowsOncePerActivity() {
        Camera2 camera = new Camera2(activity);
        camera.open();
        // No permission is asked for until an activity is set. Setting one launches
        // PermissionsActivity with the camera title, description and permission.
        assertNull(shadowOf(activity).getNextStartedActivity());
        camera.setActivity(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Camera permission required", intent.getStringExtra("title"));
        assertEquals("The camera is needed to scan codes and play the experiences.", intent.getStringExtra("description"));
        assertEquals(Manifest.permission.CAMERA, intent.getStringExtra("permission"));

        // Opening again in the same activity starts nothing, but a new activity is asked again.
        camera.tryCameraOpen();
        assertNull(shadowOf(activity).getNextStartedActivity());
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        camera.setActivity(next);
        assertEquals(PermissionsActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openCameraDeliversFramesToTheEngineAndAppliesTheTorch() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The back camera reports sensor orientation 180 and is expected to give frame rotation
        // 90. The front one reports 270 and is expected to give rotation 0, mirrored.
        StubCamera.addCamera(activity, "0", CameraCharacteristics.LENS_FACING_BACK, 180);
        StubCamera.addCamera(activity, "1", CameraCharacteristics.LENS_FACING_FRONT, 270);
        Camera2 camera = new Camera2(activity);
        camera.setActivity(activity);
        camera.open();

        await(() -> EngineCamera.frames.size() == 1);
        EngineCamera.Frame frame = EngineCamera.frames.get(0);
        // A 640 by 480 frame: a full Y plane with rows 640 bytes wide, and chroma samples two
        // bytes apart.
        assertEquals(640 * 480, frame.ySize);
        assertEquals(640, frame.yRowStride);
        assertEquals(2, frame.uPixelStride);
        assertEquals(640, frame.vRowStride);
        assertFalse(frame.mirror);
        assertEquals(90, frame.rotation);
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) StubCamera.lastRepeatingRequest.get(CaptureRequest.FLASH_MODE));

        engineCall(camera, "useTorch", true);
        // The torch change arrives as a new repeating request, so the test waits for the flash
        // mode to change instead of checking at once.
        await(() -> CaptureRequest.FLASH_MODE_TORCH == StubCamera.lastRepeatingRequest.get(CaptureRequest.FLASH_MODE));
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) StubCamera.lastRepeatingRequest.get(CaptureRequest.FLASH_MODE));

        engineCall(camera, "useFrontCamera", true);
        // Switching to the front camera restarts capture. After waiting for at least three frames,
        // the last frame is taken to be the front camera's.
        await(() -> EngineCamera.frames.size() >= 3);
        EngineCamera.Frame front = EngineCamera.frames.get(EngineCamera.frames.size() - 1);
        assertTrue(front.mirror);
        assertEquals(0, front.rotation);
        camera.close();
    }

    @Test
    public void closeDiscardsAnOpenStillInFlight() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        StubCamera.addCamera(activity, "0", CameraCharacteristics.LENS_FACING_BACK, 90);
        Camera2 camera = new Camera2(activity);
        Field field = Camera2.class.getDeclaredField("mCameraThread");
        field.setAccessible(true);
        Camera2.CameraThread thread = (Camera2.CameraThread) field.get(camera);
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the camera thread so that the open which follows cannot proceed until close has
        // been called.
        thread.postHighPriority(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        camera.setActivity(activity);
        camera.open();
        camera.close();
        hold.countDown();

        await(() -> ShadowLog.getLogsForTag("ASG").stream().anyMatch(log -> log.msg.contains("device onOpened callback, but no longer needed")));
        // Leaves extra time for any late frame or request to show up before checking that none
        // did.
        Thread.sleep(200);
        assertTrue(EngineCamera.frames.isEmpty());
        assertNull(StubCamera.lastRepeatingRequest);
    }
}
