/*
 * Exercises the SharingManager held by the SceneGraph fragment in SceneGraphActivity: sharing a
 * file through the system chooser, the optional age question in front of it, and saving copies
 * into the public Pictures or Movies directory. Each test launches the real activity with or
 * without the age gate, takes the fragment from its container and writes a five-byte attachment,
 * then calls share or save. Results are checked through the started intents, the latest alert
 * dialogs, the files that appear, and the tokens the manager reports, which gather in
 * EngineSharing.tokens.
 */
package com.talnelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import com.talnelix.AndroidSceneGraph.SceneGraph;
import com.talnelix.AndroidSceneGraph.SceneGraphActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.EngineSharing;

@RunWith(RobolectricTestRunner.class)
public class SharingManagerTest {
    private static final byte[] CONTENT = { 1, 2, 3, 4, 5 };
    private Activity activity;
    private SceneGraph scene;
    private File attachment;

    @Before
    public void setUp() throws Exception {
        // EngineSharing.tokens collects the token of every share or save that reports back; it is
        // emptied so the token checks see only this test's reports.
        EngineSharing.tokens.clear();
        // FileProvider keeps each authority's roots for the process; each test has its own data dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The scene as the app hosts it, with the age gate extra given. */
    private SharingManager launch(boolean ageGate) throws Exception {
        // EXTRA_AGE_GATE decides whether share asks the age before opening the chooser.
        activity = Robolectric.buildActivity(SceneGraphActivity.class, new Intent().putExtra(SceneGraphActivity.EXTRA_AGE_GATE, ageGate))
                .setup().get();
        FrameLayout container = activity.findViewById(activity.getResources().getIdentifier("erFragmentContainer", "id", activity.getPackageName()));
        // The SceneGraph is the fragment placed in the container, and its SharingManager is the
        // object under test.
        scene = (SceneGraph) ((SceneGraphActivity) activity).getSupportFragmentManager().findFragmentById(container.getId());
        attachment = new File(activity.getCacheDir(), "attachment.jpg");
        // Five known bytes, so saved copies can be compared byte for byte.
        Files.write(attachment.toPath(), CONTENT);
        return scene.getSharingManager();
    }

    private static HashMap<String, Integer> minAge(String country, int age) {
        HashMap<String, Integer> map = new HashMap<>();
        map.put(country, age);
        return map;
    }

    private static void answer(AlertDialog dialog, String age) {
        // Runs pending main-looper work first, so the dialog shown by share is fully set up before
        // its field and button are used.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) shadowOf(dialog).getView()).setText(age);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void assertChooser(int token) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share image using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.taltetix.pezplay.erprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Message", send.getStringExtra(Intent.EXTRA_TEXT));
        // Exactly one token, this share's, must have been reported; an earlier or repeated report
        // fails here.
        assertEquals(Arrays.asList(token), EngineSharing.tokens);
    }

    @Test
    public void shareWithoutAgeGateOpensTheChooser() throws Exception {
        launch(false).share("Subject", "Message", true, true, null, "image/jpeg", attachment.getPath(), 7);
        assertChooser(7);
    }

    @Test
    public void ageGateAsksTheAgeRefusesEmptyAnswersAndRefusesUnderage() throws Exception {
        SharingManager sharing = launch(true);
        // A US minimum of 13 puts the later answer of 10 below the limit, since 10 < 13.
        sharing.share("Subject", "Message", true, false, minAge("US", 13), "image/jpeg", attachment.getPath(), 7);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("How old are you?", shadowOf(question).getTitle());
        // An empty answer is not accepted: the question stays open instead of closing or refusing.
        answer(question, "");
        assertTrue(question.isShowing());
        answer(question, "10");
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sharing not allowed", shadowOf(refusal).getTitle());
        assertTrue(refusal.isShowing());

        // Resetting means the next check sees only a dialog shown after this point.
        ShadowDialog.reset();
        // After the refusal, this share shows another dialog and neither starts the chooser nor
        // reports token 8.
        sharing.share("Subject", "Message", true, true, null, "image/jpeg", attachment.getPath(), 8);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(EngineSharing.tokens.isEmpty());

        // With the DE map and the fourth argument false, the chooser opens without a new question
        // and only token 9 is reported.
        sharing.share("Subject", "Message", true, false, minAge("DE", 16), "image/jpeg", attachment.getPath(), 9);
        assertChooser(9);
    }

    @Test
    public void allowedAgeOpensTheChooser() throws Exception {
        launch(true).share("Subject", "Message", true, true, minAge("US", 16), "image/jpeg", attachment.getPath(), 7);
        // An answer of 16 against a minimum of 16 passes, so an age equal to the limit is allowed.
        answer(ShadowAlertDialog.getLatestAlertDialog(), "16");
        assertChooser(7);
    }

    private static File saved(String directory, String prefix) {
        // Only files whose names start with the prefix count, and exactly one must exist, so a
        // stray copy from a failed save would show up here.
        File[] files = Environment.getExternalStoragePublicDirectory(directory).listFiles((dir, name) -> name.startsWith(prefix));
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void saveCopiesIntoPublicPicturesOrMovies() throws Exception {
        SharingManager sharing = launch(false);
        // A copy that fails is not reported as saved.
        sharing.save(new File(activity.getCacheDir(), "missing.jpg").getPath(), "image/jpeg", 4);
        sharing.save(attachment.getPath(), "image/jpeg", 5);
        File picture = saved(Environment.DIRECTORY_PICTURES, "Lumora-Snapshot-");
        assertTrue(picture.getName().endsWith(".jpg"));
        assertArrayEquals(CONTENT, Files.readAllBytes(picture.toPath()));

        // The upper-case type still lands in Movies with an .mp4 name, so the type is matched
        // regardless of case.
        sharing.save(attachment.getPath(), "VIDEO/MP4", 6);
        File video = saved(Environment.DIRECTORY_MOVIES, "Lumora-Video-");
        assertTrue(video.getName().endsWith(".mp4"));
        assertArrayEquals(CONTENT, Files.readAllBytes(video.toPath()));
        // Tokens arrive in save order, one per successful copy.
        assertEquals(Arrays.asList(5, 6), EngineSharing.tokens);
    }

    @Test
    public void permissionScreenResultReachesTheSaveThroughTheScene() throws Exception {
        SharingManager sharing = launch(false);
        sharing.save(attachment.getPath(), "image/jpeg", 5);
        // Up to API 29 the save starts the permission screen from the scene with the manager's
        // request code; its answer must come back to the manager, which carries the save on.
        Field requestCode = SharingManager.class.getDeclaredField("mRequestCode");
        requestCode.setAccessible(true);
        scene.startActivityForResult(new Intent(activity, PermissionsActivity.class), requestCode.getInt(sharing));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("permissiongranted", true));
        // The second 5 shows that the granted answer made the manager repeat the pending save with
        // the same token.
        assertEquals(Arrays.asList(5, 5), EngineSharing.tokens);
    }
}
