/*
 * Drives TopActivity to check how launch extras become the SceneGraph fragment's module and
 * arguments. It also checks when the splash hides, the two-press back exit, and how the engine's
 * local broadcasts turn into tracking events and consent changes. Tracking tests go end to end:
 * broadcasts are delivered synchronously, the activity's tracker is flushed, and the events are
 * read back from StubServer under KEY with bounded real-time polling. setUp and tearDown clear the
 * server's events and reset Trackers, so no test sees another's tracker state or events.
 */
package com.taltetix.pezplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnelix.AndroidSceneGraph.SceneGraph;
import com.talnelix.AndroidSceneGraph.SceneGraphActivity;
import com.talnelix.module.Standard;
import com.talnelix.module.Zapcode;
import com.zalvotor.tracking.Trackers;
import com.zalvotor.tracking.UserConsent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import standin.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TopActivityTest {
    private static final String KEY = "YOUR_ZALVOTOR_ACCOUNT_KEY";
    private StubServer server;
    private ActivityController<TopActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // Cleared so that counts cover only this test's events.
        server.clear();
        Trackers.reset();
    }

    @After
    public void tearDown() throws Exception {
        // controller is null when a test has already destroyed its activity, which avoids a second
        // destroy.
        if (controller != null) controller.pause().stop().destroy();
        Trackers.reset();
    }

    private TopActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(TopActivity.class, intent).setup();
        return controller.get();
    }

    private static SceneGraph sceneGraph(TopActivity activity) {
        // The fragment placed in erFragmentContainer carries the module and the arguments built
        // from the launch extras.
        return (SceneGraph) activity.getSupportFragmentManager().findFragmentById(
                activity.getResources().getIdentifier("erFragmentContainer", "id", activity.getPackageName()));
    }

    @Test
    public void deepLinkLaunchRunsZapcodeFullScreenAndHidesSplashAfterUiLoaded() {
        Intent intent = new Intent().putExtra(SceneGraphActivity.EXTRA_LAUNCH_DEEP_LINK, "z/DQTc1c")
                .putExtra(SceneGraphActivity.EXTRA_BAR_COLOR, 0xFF00FF00)
                .putExtra(SceneGraphActivity.EXTRA_SHOW_HISTORY_BUTTON, false)
                .putExtra(SceneGraphActivity.EXTRA_AGE_GATE, true)
                .putExtra(SceneGraphActivity.EXTRA_HOST_APP_DATA, "host");
        TopActivity activity = launch(intent);

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        SceneGraph scene = sceneGraph(activity);
        assertEquals("z/DQTc1c", ((Zapcode) scene.getModule()).getDeepLink());
        assertEquals(0xFF00FF00, scene.getArguments().getInt("barColor"));
        assertFalse(scene.getArguments().getBoolean("historyButton"));
        // favoriteButton was not given, so true is the default it must get.
        assertTrue(scene.getArguments().getBoolean("favoriteButton"));
        assertTrue(scene.getArguments().getBoolean("ageGate"));
        assertEquals("host", scene.getArguments().getString("hostAppData"));

        View splash = activity.findViewById(activity.getResources().getIdentifier("erSplashContainer", "id", activity.getPackageName()));
        assertEquals(View.VISIBLE, splash.getVisibility());
        // 200 ms of looper time lets the splash hide once the scene's UI has loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void recreatedActivityRunsTheSameModuleAndHidesSplash() {
        launch(new Intent().putExtra(SceneGraphActivity.EXTRA_LAUNCH_DEEP_LINK, "z/HMtb1c"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // recreate destroys and rebuilds the activity with its saved state, as on a configuration
        // change.
        TopActivity activity = controller.recreate().get();

        View splash = activity.findViewById(activity.getResources().getIdentifier("erSplashContainer", "id", activity.getPackageName()));
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, splash.getVisibility());
        ViewGroup root = (ViewGroup) sceneGraph(activity).getView();
        // Child 1 of the scene's root is expected to name the deep link, showing the rebuilt scene
        // runs the same module.
        assertEquals("Deep link z/HMtb1c", ((TextView) root.getChildAt(1)).getText().toString());
    }

    @Test
    public void packageNameTakesPrecedenceOverDeepLink() {
        TopActivity activity = launch(new Intent().putExtra(SceneGraphActivity.EXTRA_PACKAGE_NAME, "island")
                .putExtra(SceneGraphActivity.EXTRA_PACKAGES_DIRECTORY, "/data/packages")
                .putExtra(SceneGraphActivity.EXTRA_LAUNCH_DEEP_LINK, "z/DQTc1c"));
        // With both a package name and a deep link given, the module is Standard, not Zapcode.
        Standard module = (Standard) sceneGraph(activity).getModule();
        assertEquals("island", module.getPackageName());
        assertEquals("/data/packages", module.getPackagesDirectory());
    }

    @Test
    public void noExtrasRunsEmptyZapcodeWithDefaults() {
        SceneGraph scene = sceneGraph(launch(new Intent()));
        assertEquals("", ((Zapcode) scene.getModule()).getDeepLink());
        // 0xFFB51902 is the bar colour the scene gets when no EXTRA_BAR_COLOR is given.
        assertEquals(0xFFB51902, scene.getArguments().getInt("barColor"));
        assertTrue(scene.getArguments().getBoolean("historyButton"));
        assertFalse(scene.getArguments().getBoolean("ageGate"));
    }

    @Test
    public void backTwiceWithinFiveSecondsExits() {
        TopActivity activity = launch(new Intent());
        activity.onBackPressed();
        // The first press only warns with a toast and opens the five-second window.
        assertEquals("Press back once more to exit the app", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterFiveSecondsOnlyWarnsAgain() {
        TopActivity activity = launch(new Intent());
        activity.onBackPressed();
        // Exactly 5 s of looper time already lies outside the window, so the second press warns
        // again instead of exiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    private void broadcast(TopActivity activity, Intent intent) {
        // sendBroadcastSync delivers to registered receivers on this thread before returning, so
        // no looper idling is needed.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(intent);
    }

    private List<JSONObject> flushAndAwait(TopActivity activity, int count) throws Exception {
        // Flushing sends queued events now instead of at the tracker's interval; the wait that
        // follows uses real time, up to 10 s, polling every 50 ms.
        activity.mTracker.flush();
        long end = System.currentTimeMillis() + 10_000;
        while (server.events(KEY).size() < count && System.currentTimeMillis() < end) Thread.sleep(50);
        // May return fewer than count events if the deadline passes, so callers check the size
        // themselves.
        return server.events(KEY);
    }

    @Test
    public void experienceBroadcastsReachTheTrackingServerLabelledByGame() throws Exception {
        TopActivity activity = launch(new Intent());
        broadcast(activity, new Intent("com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_START").putExtra("deepLinkId", "z/DQTc1c"));
        broadcast(activity, new Intent("com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_CUSTOM_EVENT")
                .putExtra("deepLinkId", "z/unknown").putExtra("eventName", "Jumped"));

        // Events come back in broadcast order: the start first, then the custom event.
        List<JSONObject> events = flushAndAwait(activity, 2);
        assertEquals(2, events.size());
        JSONObject started = events.get(0);
        assertEquals("custom_event", started.getString("type"));
        // Category, action and object label the event by game; the object is the label the app
        // gives the deep link.
        assertEquals("PezPlay6", started.getJSONObject("data").getString("category"));
        assertEquals("Started", started.getJSONObject("data").getString("action"));
        assertEquals("Play Island", started.getJSONObject("data").getString("object"));
        assertEquals("Jumped", events.get(1).getJSONObject("data").getString("action"));
        // A deep link without a label is reported with the object "undefined".
        assertEquals("undefined", events.get(1).getJSONObject("data").getString("object"));
    }

    @Test
    public void hostMessagesSetTrackingConsent() throws Exception {
        TopActivity activity = launch(new Intent());
        Intent end = new Intent("com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_END").putExtra("deepLinkId", "z/bKvp1c");

        broadcast(activity, new Intent("com.talnelix.AndroidSceneGraph.HOST_MESSAGE").putExtra("message", "tracking_Consent_false"));
        // With consent withdrawn, this end event must not be queued.
        broadcast(activity, end);
        // An unrecognised message leaves consent unchanged, so the next end is dropped as well.
        broadcast(activity, new Intent("com.talnelix.AndroidSceneGraph.HOST_MESSAGE").putExtra("message", "hello"));
        broadcast(activity, end);
        broadcast(activity, new Intent("com.talnelix.AndroidSceneGraph.HOST_MESSAGE").putExtra("message", "tracking_Consent_true"));
        // Only this end, sent after consent is given back, should reach the server.
        broadcast(activity, end);

        List<JSONObject> events = flushAndAwait(activity, 1);
        // An extra pause catches any late event before asserting that exactly one arrived.
        Thread.sleep(300);
        assertEquals(1, server.events(KEY).size());
        assertEquals("Ended", events.get(0).getJSONObject("data").getString("action"));
        assertEquals("Pez Play App", events.get(0).getJSONObject("data").getString("object"));

        // A destroyed activity takes its receiver with it.
        controller.pause().stop().destroy();
        // Cleared so tearDown does not destroy the activity a second time.
        controller = null;
        broadcast(activity, new Intent("com.talnelix.AndroidSceneGraph.HOST_MESSAGE").putExtra("message", "tracking_Consent_false"));
        // Still Granted from the last message before the destroy.
        assertEquals(UserConsent.Granted, activity.mTracker.getUserConsentTracking());
    }
}
