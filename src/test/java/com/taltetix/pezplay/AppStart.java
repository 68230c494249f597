/*
 * Each pezplay.* property that is set is copied into its launch extra as a string, a parsed colour
 * or a parsed boolean. Each unset property is left out, so TopActivity uses its own default. The
 * splash is passed by advancing the main looper in virtual time. Waiting for the tracking server
 * uses real sleeps with a deadline, so a run without events still ends. At the end the activity is
 * destroyed and Trackers is reset.
 */
package com.taltetix.pezplay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnelix.AndroidSceneGraph.SceneGraphActivity;
import com.zalvotor.tracking.Trackers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import standin.StubServer;

/**
 * Starts the app in Robolectric (see README): the stand-in servers, then TopActivity with the
 * intent extras given as -Dpezplay.* properties, past the splash; prints the screen and what the
 * servers received. Not part of the test suite: run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Key under which the tracking server keeps the events it receives; events(KEY) reads them
     * back.
     */
    private static final String KEY = "YOUR_ZALVOTOR_ACCOUNT_KEY";

    @Test
    public void start() throws Exception {
        // Started before the activity, so events sent during the run are recorded and can be
        // listed at the end.
        StubServer server = StubServer.start();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        putString(intent, "pezplay.deeplink", SceneGraphActivity.EXTRA_LAUNCH_DEEP_LINK);
        putString(intent, "pezplay.package", SceneGraphActivity.EXTRA_PACKAGE_NAME);
        putString(intent, "pezplay.packagesdir", SceneGraphActivity.EXTRA_PACKAGES_DIRECTORY);
        putString(intent, "pezplay.hostappdata", SceneGraphActivity.EXTRA_HOST_APP_DATA);
        if (System.getProperty("pezplay.barcolor") != null) {
            // Color.parseColor takes #RRGGBB or #AARRGGBB and throws IllegalArgumentException on
            // anything else, which stops the run.
            intent.putExtra(SceneGraphActivity.EXTRA_BAR_COLOR, Color.parseColor(System.getProperty("pezplay.barcolor")));
        }
        putBoolean(intent, "pezplay.history", SceneGraphActivity.EXTRA_SHOW_HISTORY_BUTTON);
        putBoolean(intent, "pezplay.favorite", SceneGraphActivity.EXTRA_SHOW_FAVORITE_BUTTON);
        putBoolean(intent, "pezplay.rescan", SceneGraphActivity.EXTRA_SHOW_RESCAN_BUTTON);
        putBoolean(intent, "pezplay.agegate", SceneGraphActivity.EXTRA_AGE_GATE);
        System.out.println("launching TopActivity with " + intent.getExtras());

        ActivityController<TopActivity> controller = Robolectric.buildActivity(TopActivity.class, intent).setup();
        // Advances the main looper by 250 ms of virtual time, enough for the splash to hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        System.out.println("screen:");
        print(controller.get().getWindow().getDecorView(), "  ");

        // The engine reports an experience's start for the launched deep link; the tracker sends it
        // at its next 10 s interval.
        String deepLink = System.getProperty("pezplay.deeplink");
        if (deepLink != null) {
            LocalBroadcastManager.getInstance(controller.get()).sendBroadcastSync(
                    new Intent("com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_START").putExtra("deepLinkId", deepLink));
            // Real time, not looper time: up to 15 s, which covers one 10 s tracker interval,
            // polling every 100 ms.
            long end = System.currentTimeMillis() + 15_000;
            while (server.events(KEY).isEmpty() && System.currentTimeMillis() < end) Thread.sleep(100);
        }
        System.out.println("tracking server received " + server.events(KEY).size() + " events for " + KEY + ":");
        for (JSONObject event : server.events(KEY)) System.out.println("  " + event);
        controller.pause().stop().destroy();
        // Clears the state kept by Trackers once the activity is gone.
        Trackers.reset();
    }

    private static void putString(Intent intent, String property, String extra) {
        // An unset property adds no extra, so the activity falls back to its own default.
        if (System.getProperty(property) != null) intent.putExtra(extra, System.getProperty(property));
    }

    private static void putBoolean(Intent intent, String property, String extra) {
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other set value
        // becomes false.
        if (System.getProperty(property) != null) intent.putExtra(extra, Boolean.parseBoolean(System.getProperty(property)));
    }

    private static void print(View view, String indent) {
        // Hidden or gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getBackground() instanceof ColorDrawable) {
            // %08X prints the colour as eight hex digits, alpha first; opaque red, for example,
            // prints as #FFFF0000.
            line.append(String.format(" background #%08X", ((ColorDrawable) view.getBackground()).getColor()));
        }
        if (view instanceof TextView) line.append(" \"").append(((TextView) view).getText()).append('"');
        System.out.println(line);
        if (view instanceof ViewGroup) {
            // Each level adds two spaces of indent, so the output mirrors the view hierarchy.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
