/*
 * Runs Tracker end to end under Robolectric against StubServer on loopback: each test starts the
 * tracker with an account key, tracks events, flushes, and then polls what the server recorded
 * (events, user ids per accepted batch, notification subscriptions). Before each test, setUp
 * starts or reuses the server, clears its state, replaces the process-wide tracker with a fresh
 * one and grants tracking consent; tearDown resets the tracker again. The tests read disk state
 * from the app-private directory "com.zalvotor.tracking": its "pending" folder holds written
 * chunks, and the tests treat a "sending" entry as a batch still in flight. They also read the
 * shared preferences of the same name and the log tag "zalvotor", which shows retries and status
 * handling.
 */
package com.zalvotor.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalvotor.tracking.config.TrackerConfig;
import com.zalvotor.tracking.order.Basket;
import com.zalvotor.tracking.order.Order;
import com.zalvotor.tracking.order.Product;
import com.zalvotor.tracking.order.QuantifiedProduct;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    /**
     * Passed to startTracker as the account key; the server files received events under it (the
     * "et" part of each POST), so server.events(KEY) reads back this test's events.
     */
    private static final String KEY = "account-key";
    private StubServer server;
    private Context context;
    private Tracker tracker;

    @Before
    public void setUp() throws Exception {
        // start() builds the server only once per JVM and points the tracker's hosts at it through
        // system properties, so the same instance carries over between tests and clear() is needed
        // to drop what earlier tests left in it.
        server = StubServer.start();
        server.clear();
        // Without the reset, getInstance would hand back the tracker an earlier test in the same
        // JVM left running.
        Trackers.reset();
        context = RuntimeEnvironment.getApplication();
        tracker = Tracker.getInstance(context);
        // Granted consent is the baseline for every test; consentIsStoredAndDecidesTheUserId
        // switches it itself.
        tracker.setUserConsentTracking(UserConsent.Granted);
    }

    @After
    public void tearDown() throws Exception {
        // Stops the tracker this test started and clears the singleton, so the next test's setUp
        // finds no instance.
        Trackers.reset();
    }

    /**
     * Polls every 20 ms for at most 10 seconds and returns silently on timeout; callers assert
     * afterwards, so a timeout shows up as a failed assertion rather than a hang.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    private File chunks(String name) {
        // getDir creates the private directory if needed; the returned File may name a folder or
        // entry that does not exist yet.
        return new File(context.getDir("com.zalvotor.tracking", Context.MODE_PRIVATE), name);
    }

    /** Flushes, then waits for the server to hold count events and the batch to be done. */
    private List<JSONObject> flushAndAwait(int count) throws InterruptedException {
        tracker.flush();
        // Both conditions matter: events can reach the server before the tracker removes its
        // "sending" entry, and a test that tracks or stops right away would otherwise race a batch
        // that is still being finished.
        await(() -> server.events(KEY).size() >= count && !chunks("sending").exists());
        return server.events(KEY);
    }

    /** Waits for the tracked events to be written to a pending chunk. */
    private void awaitWritten() throws InterruptedException {
        await(() -> {
            // listFiles gives null while "pending" does not exist yet, hence the null check; only
            // the first file is checked for content.
            File[] files = chunks("pending").listFiles();
            return files != null && files.length > 0 && files[0].length() > 0;
        });
    }

    private static boolean logged(String text) {
        // Robolectric's ShadowLog keeps every log call; messages are matched by substring, so a
        // longer log line still counts.
        return ShadowLog.getLogsForTag("zalvotor").stream().anyMatch(log -> log.msg.contains(text));
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("com.zalvotor.tracking", Context.MODE_PRIVATE);
    }

    @Test
    public void startRefusesEmptyKeyAndSendsWithPackageOrGivenAppInfo() throws Exception {
        // An empty key must throw before anything is started; the try with an empty catch passes
        // only on IllegalArgumentException.
        try {
            tracker.startTracker("", 0);
            fail("an empty key must be refused");
        } catch (IllegalArgumentException expected) {
        }
        tracker.startTracker(KEY, 0);
        tracker.trackUserDefined("game", "started");
        JSONObject client = flushAndAwait(1).get(0).getJSONObject("data").getJSONObject("client");
        // Without explicit app info, the client block must hold the test application's name and
        // version plus the library's own version.
        assertEquals("PezPlay", client.getString("app_name"));
        assertEquals("6.0.8", client.getString("app_version"));
        assertEquals("1.0.0", client.getString("lib_version"));

        tracker.stopTracker();
        // This event is dropped because the tracker is stopped: flushAndAwait(2) must then find
        // exactly "started" and "again".
        tracker.trackUserDefined("game", "ignored while stopped");
        tracker.startTracker(KEY, 0, "Host", "2.1");
        tracker.trackUserDefined("game", "again");
        List<JSONObject> events = flushAndAwait(2);
        // The server keeps events across both runs, so index 1 is the second run's event, which
        // carries the app info given to startTracker.
        assertEquals(2, events.size());
        assertEquals("Host", events.get(1).getJSONObject("data").getJSONObject("client").getString("app_name"));
        assertEquals("2.1", events.get(1).getJSONObject("data").getJSONObject("client").getString("app_version"));
    }

    @Test
    public void chunksLeftByAnEarlierRunAreSentAtStart() throws Exception {
        tracker.startTracker(KEY, 0);
        tracker.trackScreenView("left over");
        // Waiting for the event to be on disk before stopping is what makes it a chunk left by an
        // earlier run; the empty server shows that stopping did not send it.
        awaitWritten();
        tracker.stopTracker();
        assertTrue(server.events(KEY).isEmpty());

        // Interval 0 and no flush: the only path left for the chunk to arrive is the sending done
        // at start.
        tracker.startTracker(KEY, 0);
        await(() -> server.events(KEY).size() == 1);
        assertEquals("left over", server.events(KEY).get(0).getJSONObject("data").getString("screen_name"));
    }

    @Test
    public void screenViewsAndTheirEndAreSentAndEmptyNamesIgnored() throws Exception {
        tracker.startTracker(KEY, 0);
        // An empty screen name is ignored, so exactly two events arrive: the named screen_view and
        // the app_stop that trackScreenViewEnd produces.
        tracker.trackScreenView("");
        tracker.trackScreenView("Island", "top");
        tracker.trackScreenViewEnd();
        List<JSONObject> events = flushAndAwait(2);
        assertEquals(2, events.size());
        assertEquals("screen_view", events.get(0).getString("type"));
        assertEquals("Island", events.get(0).getJSONObject("data").getString("screen_name"));
        assertEquals("top", events.get(0).getJSONObject("data").getString("areas"));
        assertEquals("app_stop", events.get(1).getString("type"));
    }

    @Test
    public void userDefinedEventCarriesItsFieldsAndNeedsCategoryAndAction() throws Exception {
        tracker.startTracker(KEY, 0);
        // Without a category nothing is tracked; the size check below proves only the full event
        // arrived.
        tracker.trackUserDefined("", "action");
        // Arguments in order: category, action, object, value, screen name, areas; the value is
        // passed and sent as the string "7".
        tracker.trackUserDefined("category", "action", "object", "7", "screen", "areas");
        JSONObject data = flushAndAwait(1).get(0).getJSONObject("data");
        assertEquals(1, server.events(KEY).size());
        assertEquals("category", data.getString("category"));
        assertEquals("action", data.getString("action"));
        assertEquals("object", data.getString("object"));
        assertEquals("7", data.getString("value"));
        assertEquals("screen", data.getString("screen_name"));
    }

    @Test
    public void orderIsSentWithItsBasketAndAnOrderWithoutNumberIsNot() throws Exception {
        tracker.startTracker(KEY, 0);
        Basket basket = new Basket("b1", Arrays.asList(new QuantifiedProduct(new Product("p1", "Dispenser", "2.99"), 3)));
        // An order with an empty number is dropped; with o1 and the trailing event the server must
        // hold exactly 2, and a third would mean the numberless order went out.
        tracker.trackOrder(new Order("", "paid", "8.97", "EUR", basket));
        tracker.trackOrder(new Order("o1", "paid", "8.97", "EUR", basket));
        tracker.trackUserDefined("after", "order");
        List<JSONObject> events = flushAndAwait(2);
        assertEquals(2, events.size());
        JSONObject order = events.get(0).getJSONObject("data");
        assertEquals("order", events.get(0).getString("type"));
        assertEquals("o1", order.getString("orderNumber"));
        JSONObject line = order.getJSONObject("basket").getJSONArray("products").getJSONObject(0);
        // Three of the product priced 2.99 make the order total 8.97; only quantity and product
        // name are checked.
        assertEquals(3, line.getInt("quantity"));
        assertEquals("Dispenser", line.getJSONObject("product").getString("name"));
    }

    @Test
    public void notificationEventsAreSent() throws Exception {
        tracker.startTracker(KEY, 0);
        // Of the eleven calls below, three are dropped (empty topic, shown with an empty title,
        // clicked Intent without a message id), which leaves the 7 events awaited.
        tracker.trackNotificationOptInOpens();
        tracker.trackNotificationOptInAllow();
        tracker.trackNotificationOptInDeny();
        tracker.trackNotificationTopics("");
        tracker.trackNotificationTopics("games");
        tracker.trackNotificationShown("m1", "Hello");
        tracker.trackNotificationShown("m1", "");
        tracker.trackNotificationClicked("m1", "Hello");
        // From an Intent, the message id extra ends up in event_sub_type and the title extra in
        // action, as checked below.
        tracker.trackNotificationClicked(new Intent().putExtra(Tracker.NOTIFICATION_MESSAGE_ID, "m2")
                .putExtra(Tracker.NOTIFICATION_MESSAGE_TITLE, "News"));
        tracker.trackNotificationClicked(new Intent().putExtra(Tracker.NOTIFICATION_MESSAGE_TITLE, "no id"));
        List<JSONObject> events = flushAndAwait(7);
        assertEquals(7, events.size());
        assertEquals("signalizeOptIn", events.get(0).getString("type"));
        assertEquals("opt-in dialog opens", events.get(0).getJSONObject("data").getString("action"));
        assertEquals("button allow", events.get(1).getJSONObject("data").getString("action"));
        assertEquals("button deny", events.get(2).getJSONObject("data").getString("action"));
        assertEquals("signalizeInterest", events.get(3).getString("type"));
        assertEquals("games", events.get(3).getJSONObject("data").getString("object"));
        assertEquals("signalizeNotification", events.get(4).getString("type"));
        // Stripping "Notification " lets the check pass whether or not the object carries that
        // prefix.
        assertEquals("shown", events.get(4).getJSONObject("data").getString("object").replace("Notification ", ""));
        assertEquals("clicked", events.get(5).getJSONObject("data").getString("object").replace("Notification ", ""));
        assertEquals("m2", events.get(6).getJSONObject("data").getString("event_sub_type"));
        assertEquals("News", events.get(6).getJSONObject("data").getString("action"));
    }

    @Test
    public void eventsAreSentInChunksOfAtMostOneHundred() throws Exception {
        tracker.startTracker(KEY, 0);
        // 101 events are one more than a 100-event chunk, so two batches must be posted; userIds()
        // grows by one per accepted batch, hence 2.
        for (int i = 0; i < 101; i++) tracker.trackUserDefined("game", "event " + i);
        List<JSONObject> events = flushAndAwait(101);
        assertEquals(101, events.size());
        assertEquals("event 100", events.get(100).getJSONObject("data").getString("action"));
        assertEquals(2, server.userIds().size());
    }

    @Test
    public void theIntervalSendsWithoutFlush() throws Exception {
        // Interval 1 and no flush call, so delivery within await's 10 seconds comes from the
        // interval alone.
        tracker.startTracker(KEY, 1);
        tracker.trackUserDefined("game", "periodic");
        await(() -> server.events(KEY).size() == 1);
        assertEquals(1, server.events(KEY).size());
    }

    @Test
    public void failedSendIsRetriedAfterAGrowingDelay() throws Exception {
        // While unavailable, StubServer answers 503 to every tracking POST.
        server.available = false;
        tracker.startTracker(KEY, 0);
        tracker.trackUserDefined("game", "retried");
        tracker.flush();
        // The first retry logs a 4 second wait; once the server is available again the event
        // arrives with no further flush, so the tracker schedules the retry itself.
        await(() -> logged("waiting 4 seconds before retrying"));
        assertTrue(server.events(KEY).isEmpty());
        server.available = true;
        await(() -> server.events(KEY).size() == 1);
        assertEquals(1, server.events(KEY).size());
    }

    @Test
    public void sendThatCannotConnectIsRetried() throws Exception {
        int port;
        // Binding port 0 picks a free port and closing it leaves nothing listening there, so
        // connecting fails instead of getting an HTTP status.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        TrackerConfig config = TrackerConfig.getInstance();
        String host = config.getTrackingHost();
        // TrackerConfig is shared across the JVM, so the finally block must put the stub server's
        // host back or later tests would send here.
        config.setTrackingHost("http://localhost:" + port);
        try {
            tracker.startTracker(KEY, 0);
            tracker.trackUserDefined("game", "offline");
            tracker.flush();
            await(() -> logged("waiting 4 seconds before retrying"));
            assertTrue(logged("waiting 4 seconds before retrying"));
        } finally {
            config.setTrackingHost(host);
        }
    }

    @Test
    public void afterTheAttemptLimitALaterFailedSendIsRetriedAgain() throws Exception {
        // As after twelve failed retries of an earlier batch.
        Field attempts = Tracker.class.getDeclaredField("attempts");
        // The counter is set before start, so the first failed send already meets the limit and
        // logs "reached maximum number of attempts".
        attempts.setAccessible(true);
        attempts.setInt(tracker, 12);
        server.available = false;
        tracker.startTracker(KEY, 0);
        tracker.trackUserDefined("game", "given up");
        tracker.flush();
        await(() -> logged("reached maximum number of attempts"));
        // A new failing send must start retrying again: the 4 second log is the first delay again,
        // and the first event delivered is "retried", not the given-up one.
        tracker.trackUserDefined("game", "retried");
        tracker.flush();
        await(() -> logged("waiting 4 seconds before retrying"));
        server.available = true;
        await(() -> server.events(KEY).size() == 1);
        assertEquals("retried", server.events(KEY).get(0).getJSONObject("data").getString("action"));
    }

    @Test
    public void malformedBatchIsDroppedAsDelivered() throws Exception {
        chunks("pending").mkdirs();
        // A pending chunk whose content is not JSON, placed as if left by an earlier run.
        Files.write(new File(chunks("pending"), "000000000").toPath(), "not json\n".getBytes(StandardCharsets.UTF_8));
        tracker.startTracker(KEY, 0);
        // The chunk must disappear without a retry loop; userIds() holding only one entry shows it
        // was never accepted as a batch, and the next event still goes out.
        await(() -> !new File(chunks("pending"), "000000000").exists() && !chunks("sending").exists());
        tracker.trackUserDefined("game", "after bad batch");
        List<JSONObject> events = flushAndAwait(1);
        assertEquals(1, events.size());
        assertEquals(1, server.userIds().size());
    }

    @Test
    public void goneDisablesForGoodAndForbiddenForThisRun() throws Exception {
        // A blocked account gets 403 from the server.
        server.blockedAccounts.add(KEY);
        tracker.startTracker(KEY, 0);
        tracker.trackUserDefined("game", "forbidden");
        tracker.flush();
        await(() -> logged("status 403"));
        server.blockedAccounts.clear();
        tracker.trackUserDefined("game", "dropped this run");
        tracker.flush();
        // A fixed sleep, since there is nothing to poll for when checking that nothing arrives;
        // after the 403, later events of this run are not sent, and no "disabled" flag is stored.
        Thread.sleep(300);
        assertTrue(server.events(KEY).isEmpty());
        assertFalse(preferences().getBoolean("disabled", false));

        Trackers.reset();
        tracker = Tracker.getInstance(context);
        // A closed account gets 410, after which the tracker stores "disabled" = true in its
        // preferences.
        server.closedAccounts.add(KEY);
        tracker.startTracker(KEY, 0);
        tracker.trackUserDefined("game", "gone");
        tracker.flush();
        await(() -> preferences().getBoolean("disabled", false));
        assertTrue(preferences().getBoolean("disabled", false));

        // The reset simulates a new run: with the account open again, nothing is sent, because the
        // stored flag still disables the tracker.
        Trackers.reset();
        tracker = Tracker.getInstance(context);
        server.closedAccounts.clear();
        tracker.startTracker(KEY, 0);
        tracker.trackUserDefined("game", "never sent");
        tracker.flush();
        Thread.sleep(300);
        assertTrue(server.events(KEY).isEmpty());
    }

    @Test
    public void clearPendingEventsWorksOnlyWhileStopped() throws Exception {
        tracker.startTracker(KEY, 0);
        tracker.trackUserDefined("game", "kept");
        awaitWritten();
        // Called while running, this leaves the chunk alone: the event is still delivered after
        // the restart.
        tracker.clearPendingEvents();
        tracker.stopTracker();
        tracker.startTracker(KEY, 0);
        await(() -> server.events(KEY).size() == 1 && !chunks("sending").exists());
        assertEquals(1, server.events(KEY).size());

        tracker.trackUserDefined("game", "cleared");
        awaitWritten();
        tracker.stopTracker();
        // Called while stopped, this removes the pending "cleared" chunk, so the server ends with
        // "kept" and "sent" only.
        tracker.clearPendingEvents();
        tracker.startTracker(KEY, 0);
        tracker.trackUserDefined("game", "sent");
        List<JSONObject> events = flushAndAwait(2);
        assertEquals(2, events.size());
        assertEquals("sent", events.get(1).getJSONObject("data").getString("action"));
    }

    @Test
    public void consentIsStoredAndDecidesTheUserId() throws Exception {
        tracker.setUserConsentTracking(UserConsent.Denied);
        tracker.startTracker(KEY, 0);
        // Tracked under Denied consent, this event is never sent: the server gets only "day based"
        // and "stable", two batches.
        tracker.trackUserDefined("game", "denied");
        tracker.setUserConsentTracking(UserConsent.NotRequired);
        tracker.trackUserDefined("game", "day based");
        flushAndAwait(1);
        tracker.setUserConsentTracking(UserConsent.Granted);
        tracker.trackUserDefined("game", "stable");
        assertEquals(2, flushAndAwait(2).size());
        // NotRequired and Granted batches must carry different user ids.
        assertNotEquals(server.userIds().get(0), server.userIds().get(1));
        // Consent is stored in the preferences under "userConsent" as the enum's name.
        assertEquals("Granted", preferences().getString("userConsent", null));

        tracker.setUserConsentNotifications(UserConsent.Denied);
        Trackers.reset();
        // A fresh instance reads both consents back from the preferences and, with Granted, reuses
        // the stored user id: the third batch's id equals the second's.
        Tracker restarted = Tracker.getInstance(context);
        assertEquals(UserConsent.Granted, restarted.getUserConsentTracking());
        assertEquals(UserConsent.Denied, restarted.getUserConsentNotifications());
        restarted.startTracker(KEY, 0);
        restarted.trackUserDefined("game", "same id");
        restarted.flush();
        await(() -> server.userIds().size() == 3);
        assertEquals(server.userIds().get(1), server.userIds().get(2));
    }

    @Test
    public void notificationTokenIsSentWithConsentAndRevoked() throws Exception {
        tracker.startTracker(KEY, 0);
        tracker.sendNotificationToken("token-1");
        // The token is stored at once but not sent while notification consent is not granted; the
        // sleep backs the negative check.
        assertEquals("token-1", preferences().getString("notificationToken", null));
        Thread.sleep(300);
        assertTrue(server.subscriptions(KEY).isEmpty());

        tracker.setUserConsentNotifications(UserConsent.Granted);
        // The no-argument form sends the stored token, now that consent is granted.
        tracker.sendNotificationToken();
        await(() -> server.subscriptions(KEY).containsValue("token-1"));
        assertEquals(1, server.subscriptions(KEY).size());

        // Revoking issues the server's DELETE for this client, leaving no subscription.
        tracker.revokeNotificationToken();
        await(() -> server.subscriptions(KEY).isEmpty());
        assertTrue(server.subscriptions(KEY).isEmpty());

        // Stopped, a token is only stored; it is sent once the tracker runs again.
        tracker.stopTracker();
        tracker.revokeNotificationToken();
        tracker.sendNotificationToken("token-2");
        tracker.startTracker(KEY, 0);
        tracker.sendNotificationToken();
        await(() -> server.subscriptions(KEY).containsValue("token-2"));
        assertTrue(server.subscriptions(KEY).containsValue("token-2"));
    }
}
