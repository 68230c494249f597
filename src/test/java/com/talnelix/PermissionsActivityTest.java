/*
 * Checks that PermissionsActivity asks the system for the permission named in its intent and
 * answers its caller with a result code and a "permissiongranted" extra. The activity finishes as
 * soon as it has the answer. Each case builds a fresh activity through start, so the request made
 * during setup is the one the test reads back and answers.
 */
package com.talnelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {
    private PermissionsActivity start() {
        Intent intent = new Intent().putExtra("title", "Camera permission required").putExtra("description", "Why")
                .putExtra("permission", Manifest.permission.CAMERA);
        // setup runs create, start and resume, so the permission request has already been made
        // when the activity is returned.
        return Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
    }

    @Test
    public void asksTheSystemAndAnswersWhetherItWasGranted() {
        PermissionsActivity activity = start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertFalse(activity.isFinishing());
        // Answers with the request's own code and permissions, as the system would, so the
        // activity recognises the reply.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The default true is the opposite of the expected value, so a missing extra also fails
        // the check.
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("permissiongranted", true));

        // A second activity is needed because the first has already finished.
        activity = start();
        request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("permissiongranted", false));
    }

    @Test
    public void alreadyGrantedAnswersAtOnce() {
        // The permission is granted before launch, so the activity must answer during setup
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionsActivity activity = start();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("permissiongranted", false));
    }
}
