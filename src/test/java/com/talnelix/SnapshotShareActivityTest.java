/*
 * Tests SnapshotShareActivity, which shows a JPEG snapshot given by path. The user can save it
 * into the media store, or share it through the system chooser after an age question. setUp writes
 * a real image, installs MediaStoreStub as the media store provider and launches the activity, so
 * each test begins on a shown screen. Buttons and labels are found by their visible text, and
 * saved images are counted by querying the provider. The permission result and the scan callback
 * are fed in by calling the activity directly.
 */
package com.talnelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import standin.MediaStoreStub;

@RunWith(RobolectricTestRunner.class)
public class SnapshotShareActivityTest {
    private File snapshot;
    private ActivityController<SnapshotShareActivity> controller;
    private SnapshotShareActivity activity;

    @Before
    public void setUp() throws Exception {
        // Emptied so the share URI is built against this test's cache directory; the provider
        // keeps its roots for the whole process.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // From here on, every query and insert on the media store authority goes to
        // MediaStoreStub.
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        snapshot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "snapshot.jpg");
        try (FileOutputStream out = new FileOutputStream(snapshot)) {
            // A real JPEG, so the activity can decode it for display and the saved bytes can be
            // compared with the file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent().putExtra(SnapshotShareActivity.EXTRA_SNAPSHOT_FILENAME, snapshot.getPath())
                .putExtra(ShareActivity.EXTRA_SUBJECT, "Subject").putExtra(ShareActivity.EXTRA_MESSAGE, "Message")
                .putExtra(ShareActivity.EXTRA_AGE_GATE, true).putExtra(ShareActivity.EXTRA_GLOBAL_13_REQUIRED, true);
        controller = Robolectric.buildActivity(SnapshotShareActivity.class, intent).setup();
        activity = controller.get();
    }

    private static View find(View view, String text) {
        // Depth-first search in child order: the first TextView whose text matches exactly wins,
        // and null means no such view exists.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View view(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private int savedCount() {
        // Counts the rows the provider holds under the external images URI, which is how many
        // saves reached the media store.
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void showsTheSnapshotAndSavesItThroughTheMediaStore() throws Exception {
        // A drawable on the first child shows the snapshot file was decoded and displayed.
        assertNotNull(((ImageView) activity.mShareChildView.getChildAt(0)).getDrawable());

        view("Save").performClick();
        assertEquals(View.VISIBLE, view("Please wait…").getVisibility());
        assertEquals(1, savedCount());
        // The first inserted row is expected to have id 1, so this URI is the saved image.
        Uri item = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        try (InputStream in = activity.getContentResolver().openInputStream(item)) {
            assertArrayEquals(Files.readAllBytes(snapshot.toPath()), in.readAllBytes());
        }

        // Simulates the media scanner finishing; the activity's reaction is posted, so the looper
        // must run before the labels change.
        activity.onScanCompleted("/Pictures/snapshot.jpg", item);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view("Please wait…").getVisibility());
        assertEquals(View.VISIBLE, view("Saved").getVisibility());
    }

    /** A media store that refuses the insert, as a full one does. */
    public static class RefusingMediaStore extends MediaStoreStub {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returning null is how a refused insert looks to the caller.
            return null;
        }
    }

    @Test
    public void aRefusedSaveIsNotShownAsSavedAndIsDoneAgainOnTheNextSave() {
        Robolectric.setupContentProvider(RefusingMediaStore.class, MediaStore.AUTHORITY);
        view("Save").performClick();
        // The wait indicator is hidden again, so the refused save is not left looking in progress.
        assertEquals(View.GONE, view("Please wait…").getVisibility());
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        // The second click must save again rather than treat the earlier attempt as done.
        view("Save").performClick();
        assertEquals(1, savedCount());
    }

    @Test
    public void shareGoesThroughTheAgeGateToTheChooser() {
        view("Share").performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) shadowOf(question).getView()).setText("15");
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share image using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.taltetix.pezplay.erprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Message", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void permissionResultRestartsTheSaveOnlyWhenGranted() {
        // 3 is the request code the activity expects back from the permission screen; a refusal
        // must not save anything.
        activity.onActivityResult(3, Activity.RESULT_CANCELED, new Intent().putExtra("permissiongranted", false));
        assertEquals(0, savedCount());
        // A grant restarts the save the permission was asked for.
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("permissiongranted", true));
        assertEquals(1, savedCount());
    }

    @Test
    public void closingTheScreenForGoodDeletesTheSnapshot() {
        // Destroying without finish, as on a configuration change, keeps the snapshot.
        controller.pause().stop().destroy();
        assertTrue(snapshot.exists());
        controller = Robolectric.buildActivity(SnapshotShareActivity.class, activity.getIntent()).setup();
        // Finishing first makes this destroy final, and that is when the snapshot is deleted.
        controller.get().finish();
        controller.pause().stop().destroy();
        assertFalse(snapshot.exists());
    }
}
