/*
 * Collects analytics events as one-line JSON records in numbered chunk files under an app-private
 * directory, uploads them in batches as multipart POST requests, and registers or removes a push
 * notification token. The public track methods build event objects and hand them to trackEvent,
 * which queues the write on the single-threaded operationQueue; addEventData appends to the newest
 * pending chunk. flushEvents renames the whole pending directory to a sending directory and runs
 * sendChunks on sendingQueue, while the scheduler re-queues flushEvents every sendDelay seconds
 * and after failed sends. setupTracker, addEventData and movePendingToSending, which update
 * pendingChunks and lineCountInLastChunk, all run on the operationQueue thread. Callers obtain the
 * singleton with getInstance and must call startTracker before events or flushes are accepted;
 * stopTracker shuts the three executors down.
 */
package com.zalvotor.tracking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.zalvotor.tracking.client.ClientInfo;
import com.zalvotor.tracking.config.TrackerConfig;
import com.zalvotor.tracking.event.TrackEvent;
import com.zalvotor.tracking.event.notification.TrackNotificationEvent;
import com.zalvotor.tracking.event.notification.TrackNotificationEventData;
import com.zalvotor.tracking.event.notification.TrackNotificationOptInEvent;
import com.zalvotor.tracking.event.notification.TrackNotificationOptInEventData;
import com.zalvotor.tracking.event.notification.TrackNotificationTopicsEvent;
import com.zalvotor.tracking.event.notification.TrackNotificationTopicsEventData;
import com.zalvotor.tracking.event.order.TrackOrderEvent;
import com.zalvotor.tracking.event.order.TrackOrderEventData;
import com.zalvotor.tracking.event.screen.view.TrackScreenViewEndEvent;
import com.zalvotor.tracking.event.screen.view.TrackScreenViewEndEventData;
import com.zalvotor.tracking.event.screen.view.TrackScreenViewEvent;
import com.zalvotor.tracking.event.screen.view.TrackScreenViewEventData;
import com.zalvotor.tracking.event.user.defined.TrackUserDefinedEvent;
import com.zalvotor.tracking.event.user.defined.TrackUserDefinedEventData;
import com.zalvotor.tracking.order.Order;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class Tracker {

    /**
     * Intent extra keys that trackNotificationClicked(Intent) looks for; a click is tracked only
     * when the message id key is present, and the title key supplies the title.
     */
    public static final String NOTIFICATION_MESSAGE_ID = "SignalizeMessageId";
    public static final String NOTIFICATION_MESSAGE_TITLE = "SignalizeMessageTitle";
    public static final String NOTIFICATION_MESSAGE_BODY = "SignalizeMessageBody";

    private final Context context;
    private final String LOG_TAG;
    /**
     * Static, yet assigned in the constructor; the static helper appendParamToMultiPart reads it,
     * so it needs an instance to have been built first.
     */
    private static TrackerConfig trackerConfig;

    /**
     * Seconds between periodic uploads; 0 turns periodic sending off, because
     * scheduleSendChunksAfter ignores values of 0 or less.
     */
    private int sendDelay;
    /**
     * Number of event lines in the newest pending chunk; once it reaches the configured maximum,
     * addEventData opens a new chunk.
     */
    private int lineCountInLastChunk;
    /**
     * Pending chunk files sorted oldest first by name, kept in step with the pending directory;
     * getFirst is the oldest and getLast the one being appended to.
     */
    private LinkedList<File> pendingChunks;
    /**
     * Only delays work: each scheduled task just resubmits flushEvents to operationQueue, so file
     * handling stays on that one thread.
     */
    private ScheduledExecutorService scheduler;
    private ExecutorService sendingQueue;
    /**
     * Serializes event writes, setup, flushes and token requests, while network uploads of chunks
     * run separately on sendingQueue and so do not hold up event writes.
     */
    private ExecutorService operationQueue;
    /**
     * Runtime switch for accepting events; unlike disabled it is not persisted, and it does not
     * stop scheduled uploads.
     */
    private volatile boolean enabled;
    private volatile boolean started;
    /**
     * Passed to the server as the "et" form field and substituted for {accountKey} in the
     * notifications URL.
     */
    private String et;
    private String uniqueId;
    private String trackingUrl;
    private String notificationsUrl;
    private volatile UserConsent userConsentTracking;
    private volatile UserConsent userConsentNotifications;
    private volatile String notificationToken;
    /**
     * Set when the server answers 410 (persisted), 403, or when the socket reports "Permission
     * denied"; it blocks start, events and scheduling, and makes sendChunk discard chunks.
     */
    private volatile boolean disabled;
    private String userAgent;
    private ClientInfo clientInfo;

    /**
     * Retry wait in seconds, grown by 1.5 on each failure and reset on success or when giving up;
     * attempts counts consecutive failed sends.
     */
    private int errorDelay;
    private int attempts;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * tracker.
     */
    private static volatile Tracker instance;

    //region utils
    private static byte[] encodeUTF8(String str) {
        return str.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes one form-data part: the boundary line, a disposition naming the field, a content type
     * (text/plain when none is given) with the configured charset, a blank line, then the value.
     * For key "et" the second line reads Content-Disposition: form-data; name="et".
     */
    private static void appendParamToMultiPart(
            PrintWriter writer,
            String boundary,
            String key,
            String value,
            String contentType) {

        String CRLF = trackerConfig.getLineSeparator();
        writer.append("--").append(boundary).append(CRLF);
        writer.append(String.format("Content-Disposition: form-data; name=\"%s\"", key)).append(CRLF);
        writer.append(String.format("Content-Type: %s; charset=%s", contentType == null ? "text/plain" : contentType, trackerConfig.getCharset())).append(CRLF);
        writer.append(CRLF).append(value).append(CRLF).flush();
    }

    /**
     * Whole seconds since the epoch, truncating milliseconds: 5999 ms gives 5.
     */
    private static long time() {
        return System.currentTimeMillis() / 1000L;
    }

    //endregion

    //region init
    public static Tracker getInstance(Context context) {
        if (instance == null) {
            synchronized (Tracker.class) {
                if (instance == null) {
                    instance = new Tracker(context);
                }
            }
        }
        return instance;
    }

    /**
     * Restores consents, notification token and the disabled flag from shared preferences; the
     * tracker stays unstarted until startTracker. UserConsent.valueOf throws
     * IllegalArgumentException if a stored string is not a constant name.
     */
    protected Tracker(Context context) {
        this.context = context;
        trackerConfig = TrackerConfig.getInstance();
        LOG_TAG = trackerConfig.getLogTag();

        SharedPreferences prefs = context.getSharedPreferences(trackerConfig.getPreferencesName(), Context.MODE_PRIVATE);

        userConsentTracking = UserConsent.valueOf(prefs.getString(trackerConfig.getUserConsentTrackingKey(), UserConsent.Unknown.name()));
        userConsentNotifications = UserConsent.valueOf(prefs.getString(trackerConfig.getUserConsentNotificationsKey(), UserConsent.Unknown.name()));
        notificationToken = prefs.getString(trackerConfig.getNotificationTokenKey(), "");
        started = false;
        enabled = true;

        disabled = prefs.getBoolean(trackerConfig.getDisabledKey(), false);
    }

    public synchronized void startTracker(String et) {
        startTracker(et, trackerConfig.getDefaultTimeInterval());
    }

    /**
     * Passing null for either appName or appVersion makes getClientInfo read both from the package
     * manager.
     */
    public synchronized void startTracker(String et, String appName, String appVersion) {
        startTracker(et, trackerConfig.getDefaultTimeInterval(), appName, appVersion);
    }

    public synchronized void startTracker(String et, int timeInterval) {
        _startTracker(et, timeInterval, null, null);
    }

    public synchronized void startTracker(String et, int timeInterval, String appName, String appVersion) {
        _startTracker(et, timeInterval, appName, appVersion);
    }

    /**
     * Returns without effect when already started or when disabled was persisted after an earlier
     * 410 response; an empty et throws IllegalArgumentException.
     */
    private void _startTracker(String et, int timeInterval, String appName, String appVersion) {
        if (started || disabled) {
            return;
        }

        if (TextUtils.isEmpty(et)) {
            throw new IllegalArgumentException("appCode");
        }

        Log.d(LOG_TAG, "starting tracker...");

        // Negative intervals are clamped, so -5 becomes 0 and only explicit flush calls upload.
        sendDelay = timeInterval <= 0 ? 0 : timeInterval;
        errorDelay = trackerConfig.getMinErrorDelay();
        trackingUrl = trackerConfig.getTrackingHost() + trackerConfig.getTrackingPath();
        // The {accountKey} placeholder in the configured path is replaced by et, so a path segment
        // "{accountKey}" with et "abc" becomes "abc".
        notificationsUrl = trackerConfig.getNotificationsHost() + trackerConfig.getNotificationsPath().replace("{accountKey}", et);
        this.et = et;
        // Without granted tracking consent the id includes a day stamp and so changes each day;
        // with consent it stays the same.
        uniqueId = getUniqueId(!isUserConsentTrackingGranted());
        clientInfo = getClientInfo(appName, appVersion);
        // Sent as the User-Agent header on every chunk upload.
        userAgent = System.getProperty("http.agent");

        sendingQueue = Executors.newSingleThreadExecutor();
        operationQueue = Executors.newSingleThreadExecutor();
        // Made before setupTracker is queued, which schedules the periodic send on it.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // Setup runs asynchronously, but operationQueue has one thread and events queued later
        // line up behind it, so pendingChunks is loaded before any event is written.
        operationQueue.submit(new Runnable() {
            @Override
            public void run() {
                setupTracker();
            }
        });

        // Set only after the queues exist; because this method and trackEvent are synchronized on
        // the tracker, trackEvent never sees started without the queues.
        started = true;
    }

    /**
     * Builds the device and app description attached to every event. The app name and version come
     * together: if either argument is null, both are replaced by package manager values. The
     * library version is every line of the /version.txt classpath resource joined without
     * separators; a builder failure is logged and null is returned.
     */
    private ClientInfo getClientInfo(String appName, String appVersion) {
        if (appName == null || appVersion == null) {
            Map<String, String> appNameVersionFromPackageManager = getAppNameVersionFromPackageManager();
            appName = appNameVersionFromPackageManager.get("app_name");
            appVersion = appNameVersionFromPackageManager.get("app_version");
        }

        DisplayMetrics metrics = new DisplayMetrics();

        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        StringBuilder libVersionBuilder = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/version.txt")));
            String line;
            while ((line = reader.readLine()) != null) {
                libVersionBuilder.append(line);
            }
        } catch (IOException ex) {
            Log.e(LOG_TAG, "Could not read current version", ex);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }

        ClientInfo.ClientInfoBuilder builder = new ClientInfo.ClientInfoBuilder();
        ClientInfo clientInfoResult = null;
        try {
            clientInfoResult = builder.appName(appName)
                    .appVersion(appVersion)
                    .manufacturer(Build.MANUFACTURER)
                    .model(Build.MODEL)
                    .libVersion(libVersionBuilder.toString())
                    .screenWidth(screenWidth)
                    .screenHeight(screenHeight)
                    .systemLanguage(Locale.getDefault().getLanguage())
                    .systemCountry(Locale.getDefault().getCountry())
                    .os("Android")
                    .osVersion(Build.VERSION.RELEASE).build();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Could not create clientInfo", ex);
        }

        return clientInfoResult;
    }

    /**
     * Both values start as "Unknown" and are replaced only when the package info of the running
     * app can be looked up.
     */
    private Map<String, String> getAppNameVersionFromPackageManager() {
        Map<String, String> result = new HashMap<String, String>();
        result.put("app_name", "Unknown");
        result.put("app_version", "Unknown");
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = context.getApplicationInfo();

            String packageName = "";
            PackageInfo packageInfo = null;
            String appVersion = "";
            String appName = "";

            if (packageManager != null && applicationInfo != null) {
                packageName = applicationInfo.packageName;
                packageInfo = packageManager.getPackageInfo(packageName, 0);
                appVersion = packageInfo.versionName;
                appName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
                result.put("app_name", appName);
                result.put("app_version", appVersion);
            }

        } catch (PackageManager.NameNotFoundException e) {
            //skip
        }
        return result;
    }

    /**
     * MD5 of package name, Android ID and the optional day stamp, written as lowercase hex; the 16
     * digest bytes always give 32 characters.
     */
    private String getUniqueId(boolean dateApplied) {
        String packageName = context.getPackageName();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        String datePart = "";
        if (dateApplied) {
            datePart = getDatePart(time());
        }
        final String id = packageName + androidId + datePart;

        StringBuilder hexString = new StringBuilder(32);

        try {
            MessageDigest md5 = MessageDigest.getInstance("md5");
            byte[] digest = md5.digest(encodeUTF8(id));
            // Masking with 0xff turns a negative byte into its unsigned value before formatting:
            // byte -1 becomes 255, written "ff", and 10 becomes "0a".
            for (byte b : digest)
                hexString.append(String.format("%02x", b & 0xff));
        } catch (NoSuchAlgorithmException e) {
            // MD5 support is required; its absence is turned into an unchecked Error instead of
            // returning an id.
            throw new Error(e);
        }

        return hexString.toString();
    }

    /**
     * Produces the year followed by the day of year without padding after moving the time back
     * three hours, so the stamp changes at 03:00 local time instead of midnight. An event at 02:00
     * on day 10 of year Y yields "Y9".
     */
    private String getDatePart(long unixTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(unixTime * 1000L));
        calendar.add(Calendar.HOUR, -3);

        int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        return String.valueOf(calendar.get(Calendar.YEAR)) + dayOfYear;
    }
    //endregion

    //region tracker stop
    public synchronized void stopTracker() {
        if (!started) {
            return;
        }

        Log.d(LOG_TAG, "stopping tracker...");

        started = false;

        scheduler.shutdownNow();
        try {
            scheduler.awaitTermination(sendDelay, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Log.d(LOG_TAG, "Could not shutdown scheduler.");
        }
        scheduler = null;

        operationQueue.shutdownNow();
        try {
            operationQueue.awaitTermination(sendDelay, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Log.d(LOG_TAG, "Could not shutdown operation queue.");
        }
        operationQueue = null;

        sendingQueue.shutdownNow();
        try {
            sendingQueue.awaitTermination(sendDelay, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Log.d(LOG_TAG, "Could not shutdown sending queue.");
        }
        sendingQueue = null;

        // Chunk files remain on disk; the next startTracker reloads them through setupTracker,
        // whose first flush sends them.
        trackingUrl = null;
        notificationsUrl = null;
        pendingChunks = null;

        Log.d(LOG_TAG, "tracker stopped");
    }
    //endregion

    //region track screen view
    public void trackScreenView(String screenName) {
        trackScreenView(screenName, null);
    }

    /**
     * Events with an empty screen name are dropped; the destination may be null.
     */
    public void trackScreenView(String screenName, String screenDestination) {
        if (TextUtils.isEmpty(screenName)) {
            return;
        }

        TrackScreenViewEvent event = new TrackScreenViewEvent(trackerConfig.getEventVersion());
        event.setEventData(new TrackScreenViewEventData(screenName, screenDestination));

        trackEvent(event);
    }

    /**
     * Carries no arguments; like all events it is dropped unless the tracker is started and
     * tracking consent allows it.
     */
    public void trackScreenViewEnd() {
        TrackScreenViewEndEvent event = new TrackScreenViewEndEvent(trackerConfig.getEventVersion());
        event.setEventData(new TrackScreenViewEndEventData());

        trackEvent(event);
    }
    //endregion

    //region track user defined event
    public void trackUserDefined(String category, String action) {
        trackUserDefined(category, action, null, null, null, null);
    }

    public void trackUserDefined(String category, String action, String variable, String value) {
        trackUserDefined(category, action, variable, value, null, null);
    }

    /**
     * Category and action are required and empty values drop the event; variable, value,
     * attributes and sourceUrl may be null.
     */
    public void trackUserDefined(String category, String action, String variable, String value, String attributes, String sourceUrl) {
        if (TextUtils.isEmpty(category) || TextUtils.isEmpty(action)) {
            return;
        }

        TrackUserDefinedEvent event = new TrackUserDefinedEvent(trackerConfig.getEventVersion());
        event.setEventData(new TrackUserDefinedEventData(category, action, variable, value, attributes, sourceUrl));

        trackEvent(event);
    }
    //endregion

    //region track order
    public void trackOrder(Order order) {
        // A null order is dropped instead of producing an event without data.
        if (order == null) {
            return;
        }

        TrackOrderEvent event = new TrackOrderEvent(trackerConfig.getEventVersion());
        event.setEventData(new TrackOrderEventData(order));

        trackEvent(event);
    }
    //endregion

    //region track notification user opt in answer
    public void trackNotificationOptInOpens() {
        TrackNotificationOptInEvent event = new TrackNotificationOptInEvent(trackerConfig.getEventVersion());
        event.setEventData(new TrackNotificationOptInEventData(TrackNotificationOptInEventData.OptInEvent.OPENS));

        trackEvent(event);
    }

    public void trackNotificationOptInAllow() {
        TrackNotificationOptInEvent event = new TrackNotificationOptInEvent(trackerConfig.getEventVersion());
        event.setEventData(new TrackNotificationOptInEventData(TrackNotificationOptInEventData.OptInEvent.ALLOW));

        trackEvent(event);
    }

    public void trackNotificationOptInDeny() {
        TrackNotificationOptInEvent event = new TrackNotificationOptInEvent(trackerConfig.getEventVersion());
        event.setEventData(new TrackNotificationOptInEventData(TrackNotificationOptInEventData.OptInEvent.DENY));

        trackEvent(event);
    }
    //endregion

    //region track notification user topics
    public void trackNotificationTopics(String topics) {
        // Null or empty topic strings are dropped.
        if (topics == null || topics.isEmpty()) {
            return;
        }

        TrackNotificationTopicsEvent event = new TrackNotificationTopicsEvent(trackerConfig.getEventVersion());
        event.setEventData(new TrackNotificationTopicsEventData(topics));

        trackEvent(event);
    }
    //endregion

    //region notifications
    public void trackNotificationShown(String messageId, String messageTitle) {
        if (TextUtils.isEmpty(messageTitle)){
            return;
        }

        TrackNotificationEvent event = new TrackNotificationEvent(trackerConfig.getEventVersion());
        event.setEventData(new TrackNotificationEventData(messageId, messageTitle, "shown"));

        trackEvent(event);
    }

    public void trackNotificationClicked(String messageId, String messageTitle) {
        if (TextUtils.isEmpty(messageTitle)) {
            return;
        }

        TrackNotificationEvent event = new TrackNotificationEvent(trackerConfig.getEventVersion());
        event.setEventData(new TrackNotificationEventData(messageId, messageTitle, "clicked"));

        trackEvent(event);
    }

    /**
     * Tracking needs the message id extra; a missing title reaches trackNotificationClicked as
     * null, which drops the event.
     */
    public void trackNotificationClicked(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey(NOTIFICATION_MESSAGE_ID)) {
            String notificationId = extras.getString(NOTIFICATION_MESSAGE_ID);
            String notificationTitle = extras.getString(NOTIFICATION_MESSAGE_TITLE);
            trackNotificationClicked(notificationId, notificationTitle);
        }
    }
    //endregion

    //region events add logic

    private boolean isUserConsentTrackingGranted() {
        return userConsentTracking == UserConsent.Granted;
    }

    /**
     * Events are accepted with Granted or NotRequired; any other value, including Unknown, drops
     * them.
     */
    private boolean isUserConsentTrackingGrantedOrNotRequired() {
        if (userConsentTracking != UserConsent.Granted && userConsentTracking != UserConsent.NotRequired) {
            Log.d(LOG_TAG, "Tracking not granted. Ignoring event.");
            return false;
        }

        return true;
    }

    private synchronized void trackEvent(final TrackEvent event) {
        // Events are dropped, not queued, while stopped, disabled or without tracking consent.
        // Synchronized with stopTracker, so the queue checked as started is still there.
        if (!isTrackerStarted()) {
            return;
        }

        if (!isUserConsentTrackingGrantedOrNotRequired()) {
            return;
        }

        if (!event.hasEventData()) {
            return;
        }

        operationQueue.submit(new Runnable() {
            @Override
            public void run() {
                // Each event receives a ClientInfo built from the shared clientInfo when its
                // queued task runs.
                ClientInfo.ClientInfoBuilder builder = new ClientInfo.ClientInfoBuilder(clientInfo);
                event.getEventData().setClientInfo(builder.build());

                // Time is stamped when the queued task runs, which can be later than the track
                // call if the queue is busy.
                event.setTime(time());
                event.setVersion(trackerConfig.getEventVersion());

                try {
                    // The JSON string becomes one line in the newest pending chunk.
                    addEventData(event.toJsonString());
                } catch (JSONException ex) {
                    Log.d(LOG_TAG, "Cannot create screen view event json", ex);
                }
            }
        });
    }

    /**
     * Events need started and enabled to be true and disabled to be false.
     */
    private boolean isTrackerStarted() {
        if (!started || !enabled) {
            Log.d(LOG_TAG, "Tracker not started. Ignoring event.");
            return false;
        }

        if (disabled) {
            Log.d(LOG_TAG, "Tracker not started. Ignoring event.");
            return false;
        }

        return true;
    }
    //endregion

    //region flush
    public synchronized void flush() {
        if (!started) {
            return;
        }

        operationQueue.submit(new Runnable() {
            @Override
            public void run() {
                flushEvents(false);
            }
        });
    }

    /**
     * Works only while stopped, so no queue thread touches the files at the same time. Files are
     * deleted before their directory, since File.delete removes only empty directories.
     */
    public synchronized void clearPendingEvents() {
        if (started) {
            return;
        }

        File[] pendingFiles = getPendingPath().listFiles();
        if (pendingFiles != null) {
            for (File f : pendingFiles) {
                f.delete();
            }
        }
        getPendingPath().delete();

        File[] sendingFiles = getSendingPath().listFiles();
        if (sendingFiles != null) {
            for (File f : sendingFiles) {
                f.delete();
            }
        }
        getSendingPath().delete();

        if (pendingChunks != null) {
            pendingChunks.clear();
        }
    }
    //endregion

    //region properties

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Not persisted; switching off only drops new events, and uploads already on disk continue on
     * their schedule.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public UserConsent getUserConsentTracking() {
        return userConsentTracking;
    }

    /**
     * Setting the current value again does nothing. A change recomputes uniqueId, so later uploads
     * use the new id, and is saved with a synchronous commit.
     */
    public void setUserConsentTracking(UserConsent userConsentTracking) {
        if (userConsentTracking == this.userConsentTracking) {
            return;
        }

        this.userConsentTracking = userConsentTracking;
        uniqueId = getUniqueId(!isUserConsentTrackingGranted());

        saveUserConsentTracking();
    }

    /**
     * @deprecated use #getUserConsentTracking instead
     */
    @Deprecated
    public UserConsent getUserConsent() {
        return getUserConsentTracking();
    }

    /**
     * @deprecated use #setUserConsentTracking instead
     */
    @Deprecated
    public void setUserConsent(UserConsent userConsent) {
        setUserConsentTracking(userConsent);
    }

    public UserConsent getUserConsentNotifications() {
        return userConsentNotifications;
    }

    /**
     * Only stores and persists the value; it does not send or revoke the token itself.
     */
    public void setUserConsentNotifications(UserConsent userConsentNotifications) {
        this.userConsentNotifications = userConsentNotifications;

        saveUserConsentNotifications();
    }

    /**
     * A null argument reuses the stored token and an empty token is ignored. The token is sent
     * only with Granted notification consent but is stored in every case, so a later call after
     * consent is granted can send it.
     */
    public void sendNotificationToken(String token) {
        if (token == null) {
            token = notificationToken;
        }

        if (token.isEmpty()) {
            return;
        }

        boolean shouldSend = userConsentNotifications == UserConsent.Granted;

        if (shouldSend) {
            updateToken(token, true);
        }

        notificationToken = token;

        saveNotificationToken();
    }

    public void sendNotificationToken() {
        sendNotificationToken(null);
    }

    /**
     * Sends a DELETE for this client without checking notification consent, and keeps the stored
     * token.
     */
    public void revokeNotificationToken() {
        if (notificationToken.isEmpty()) {
            return;
        }

        updateToken(notificationToken, false);
    }

    /**
     * Queues one HTTP request: send true performs a PUT of the client id, token and OS as JSON,
     * send false a DELETE on the client's URL.
     */
    private synchronized void updateToken(final String token, final boolean send) {
        // Stopped, there is no queue to send on. sendNotificationToken stores the token anyway, so
        // a later sendNotificationToken() sends it once started.
        if (!started) {
            return;
        }

        operationQueue.submit(new Runnable() {
            @Override
            public void run() {
                PrintWriter writer = null;
                try {
                    // PUT goes to the base notifications URL; DELETE appends "/" plus uniqueId.
                    URL url = new URL(notificationsUrl + (send ? "" : "/" + uniqueId));

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(60_000);

                    if (send) {
                        JSONObject payload = new JSONObject();
                        payload.put("clientId", uniqueId);
                        payload.put("deviceToken", token);
                        payload.put("os", "android");
                        String json = payload.toString();

                        connection.setDoOutput(true);
                        connection.setRequestMethod("PUT");
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("Content-Length", String.valueOf(json.getBytes().length));

                        writer = new PrintWriter(new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8), true);
                        writer.append(json);
                        writer.close();
                    } else {
                        connection.setRequestMethod("DELETE");
                        connection.setRequestProperty("Content-Type", "application/json");
                    }

                    // Reading the status completes the request; the status is only logged, and
                    // nothing is retried.
                    int status = connection.getResponseCode();
                    Log.d(LOG_TAG, "Request " + (send ? "PUT" : "DELETE") + ", token " + token + ", url " + notificationsUrl + ", status " + status);
                } catch (Exception ex) {
                    throw new Error("Error during " + (!send ? "DELETE" : "PUT") + ", token " + token + ", url " + notificationsUrl, ex);
                } finally {
                    if (writer != null) {
                        writer.close();
                    }
                }
            }
        });
    }

    //endregion

    //region sending
    private void setupTracker() {
        File path = getPendingPath();
        if (!path.exists() && !path.mkdirs()) {
            return;
        }

        pendingChunks = getChunksInPath(path);
        // Oldest chunks go first: with a maximum of 10 and 12 files on disk, the two with the
        // lowest names are deleted.
        while (pendingChunks.size() > trackerConfig.getMaxChunkCount()) {
            File chunk = pendingChunks.getFirst();
            if (deleteChunk(chunk)) {
                pendingChunks.removeFirst();
            } else {
                return;
            }
        }

        int lineCount = 0;
        if (pendingChunks.size() > 0) {
            // Appending continues in the partly filled last chunk instead of opening a new one; an
            // unreadable chunk returns -1 and is deleted before setup starts over.
            lineCount = getLineCountOfChunk(pendingChunks.getLast());
            if (lineCount < 0) {
                deleteChunk(pendingChunks.getLast());
                setupTracker();
                return;
            }
        }
        lineCountInLastChunk = lineCount;

        Log.d(LOG_TAG, "tracker started");

        // This flush sends chunks left over from earlier runs. It runs here directly: flush() would
        // drop it while startTracker has not yet marked the tracker started.
        flushEvents(false);

        // Starts the periodic cycle; with sendDelay 0 nothing is scheduled.
        scheduleSendChunksAfter(sendDelay, true);
    }

    /**
     * Opens a new chunk when none exists or the newest one is full: with a maximum of 100 lines
     * and 100 already written, the next event starts a new file.
     */
    private void addEventData(String eventData) {
        if (lineCountInLastChunk >= trackerConfig.getMaxChunkLines() || pendingChunks.size() == 0) {
            createNextPendingChunk();
        }

        try (FileOutputStream f = new FileOutputStream(pendingChunks.getLast(), true)) {
            f.write(encodeUTF8(eventData.replaceAll("\n", "\\\n")));
            // The newline ends the record, so sendChunk reads one event per line and
            // getLineCountOfChunk counts events by counting newlines.
            f.write(encodeUTF8("\n"));
        } catch (IOException ex) {
            Log.d(LOG_TAG, "addEventData: " + ex.getMessage(), ex);
            // A failed write leaves the line count unchanged.
            return;
        }
        lineCountInLastChunk++;
    }

    /**
     * When a batch is ready it is uploaded on sendingQueue, and sendChunks schedules the next
     * periodic run. With nothing to send and repeat set, the cycle is rescheduled here so it keeps
     * running.
     */
    private void flushEvents(final boolean repeat) {
        if (movePendingToSending()) {
            sendingQueue.submit(new Runnable() {
                @Override
                public void run() {
                    sendChunks(repeat);
                }
            });
        } else if (repeat) {
            scheduleSendChunksAfter(sendDelay, true);
        }
    }

    /**
     * Sends the chunks of the sending directory oldest first and deletes each one the server
     * accepts. A failure schedules a retry and returns with the directory left in place, so the
     * next flushEvents resends the chunks that remain. The retry keeps the repeat flag and
     * replaces the periodic schedule until the batch finishes.
     */
    private void sendChunks(boolean repeat) {
        File path = getSendingPath();
        LinkedList<File> list = getChunksInPath(path);
        while (list.size() > 0) {
            File chunk = list.getFirst();
            Log.d(LOG_TAG, "sendChunks: sending " + chunk);

            boolean result = sendChunk(chunk);
            if (result) {
                Log.d(LOG_TAG, "sendChunks: deleting " + chunk);
                if (!deleteChunk(chunk)) {
                    Log.e(LOG_TAG, "sendChunks: unable to delete " + chunk);
                }

                list.removeFirst();
                attempts = 0;
                errorDelay = trackerConfig.getMinErrorDelay();
            } else {
                Log.d(LOG_TAG, "sendChunks: attempt failed");
                attempts++;
                // attempts is a field, so it counts consecutive failures across scheduled retries.
                // A successful send, or giving up at the limit, resets it and the delay.
                if (attempts <= trackerConfig.getMaxAttempts()) {
                    if (errorDelay < trackerConfig.getMaxErrorDelay()) {
                        // Compound assignment on an int truncates: 10 becomes 15, then 22, then
                        // 33. Growth stops once the delay reaches the maximum, but the last step
                        // can pass it.
                        errorDelay *= 1.5;
                    }
                    Log.d(LOG_TAG, "sendChunks: waiting " + errorDelay + " seconds before retrying");
                    scheduleSendChunksAfter(errorDelay, repeat);
                    return;
                } else {
                    Log.w(LOG_TAG, "sendChunks: reached maximum number of attempts. aborting...");
                    // The next batch gets its own attempts, from the shortest delay.
                    attempts = 0;
                    errorDelay = trackerConfig.getMinErrorDelay();
                    break;
                }
            }
        }

        // Empty after a full success; after giving up, the unsent chunks of this batch are deleted
        // and their events dropped.
        for (File chunkToDelete : list) {
            if (!deleteChunk(chunkToDelete)) {
                Log.e(LOG_TAG, "sendChunks: unable to delete " + chunkToDelete);
            }
        }
        // Removing the sending directory lets movePendingToSending move the next pending batch.
        if (!path.delete()) {
            Log.e(LOG_TAG, "sendChunks: unable to delete " + path);
        }

        if (repeat) {
            scheduleSendChunksAfter(sendDelay, true);
        }
    }

    /**
     * True means the chunk may be deleted. When disabled it returns true without sending, so
     * chunks are discarded. Lines are joined into a JSON array, so lines {a} and {b} become
     * [{a},{b}]; a read error is printed and whatever was read is still sent.
     */
    private boolean sendChunk(File chunk) {
        if (disabled) {
            return true;
        }
        
        StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append("[");
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(chunk));
            String inStr;
            while ((inStr = reader.readLine()) != null) {
                if (jsonBuilder.length() > 1)
                    jsonBuilder.append(",");
                jsonBuilder.append(inStr);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ec) {
                    //ignore
                }
            }
        }

        jsonBuilder.append("]");
        Log.d(LOG_TAG, jsonBuilder.toString());

        // Hex of the current milliseconds: at 255 ms it would be "ff".
        String boundary = Long.toHexString(System.currentTimeMillis());
        String crlf = trackerConfig.getLineSeparator();

        PrintWriter writer = null;

        int status = -1;

        try {
            URL url = new URL(trackingUrl);
            Log.d(LOG_TAG, "sendChunk: POST " + url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(60_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            String json = jsonBuilder.toString();
            try {
                OutputStream output = connection.getOutputStream();
                writer = new PrintWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8), true);

                // Three parts in order: et, the user id and the events array as application/json,
                // followed by the closing boundary with two trailing dashes.
                appendParamToMultiPart(writer, boundary, "et", et, null);
                appendParamToMultiPart(writer, boundary, "user_id", uniqueId, null);
                appendParamToMultiPart(writer, boundary, "events", json, "application/json");
                writer.append("--").append(boundary).append("--").append(crlf);
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }

            status = connection.getResponseCode();
            Log.d(LOG_TAG, "sendChunk: status " + status);
            // 410 disables the tracker permanently through saveDisabled; 403 disables it for this
            // process only. Both return true, so the chunk is deleted rather than retried.
            if (status == HttpURLConnection.HTTP_GONE) {
                disabled = true;
                saveDisabled();
                return true;
            } else if (status == HttpURLConnection.HTTP_FORBIDDEN) {
                disabled = true;
                return true;
            }
            /*
             * 400 Bad Request. The request was malformed or had invalid data.
             * 200 OK
             */
            return status == HttpURLConnection.HTTP_BAD_REQUEST || status == HttpURLConnection.HTTP_OK;
        } catch (SocketException ex) {
            // This message sets disabled in memory only, and the method still returns false.
            if ("Permission denied".equals(ex.getMessage())) {
                disabled = true;
            }
            Log.d(LOG_TAG, "sendChunk: " + ex.getMessage(), ex);
        } catch (IOException ex) {
            Log.d(LOG_TAG, "sendChunk: " + ex.getMessage(), ex);
        }

        return false;
    }
    //endregion

    //region file system
    private File getPendingPath() {
        // Pending and sending share one parent directory, so a single rename moves a whole batch.
        return new File(context.getDir("com.zalvotor.tracking", Context.MODE_PRIVATE), "pending");
    }

    private File getSendingPath() {
        return new File(context.getDir("com.zalvotor.tracking", Context.MODE_PRIVATE), "sending");
    }

    private boolean deleteChunk(File chunk) {
        return chunk.delete();
    }

    /**
     * Deletes the oldest chunks until there is room for one more, then creates the file named
     * after the last chunk's number plus one. Names are padded to nine digits so that name order
     * matches number order: after "000000041" comes "000000042". Returns false on failure, without
     * resetting lineCountInLastChunk.
     */
    private boolean createNextPendingChunk() {
        while (pendingChunks.size() >= trackerConfig.getMaxChunkCount()) {
            File chunkToDelete = pendingChunks.getFirst();
            Log.d(LOG_TAG, "createNextPendingChunk: deleting surplus chunk " + chunkToDelete);
            if (!deleteChunk(chunkToDelete)) {
                Log.e(LOG_TAG, "createNextPendingChunk: deleting failed - panic");
                return false;
            }
            pendingChunks.removeFirst();
        }

        int nextFileName = 0;
        if (pendingChunks.size() > 0) {
            // Every file in the pending directory must have a numeric name, or parseInt throws
            // NumberFormatException.
            nextFileName = Integer.parseInt(pendingChunks.getLast().getName()) + 1;
        }

        File nextChunk = new File(getPendingPath(), String.format("%09d", nextFileName));
        Log.d(LOG_TAG, "createNextPendingChunk: creating new chunk " + nextChunk);

        try {
            if (!nextChunk.createNewFile()) {
                Log.e(LOG_TAG, "createNextPendingChunk: creating failed - panic");
                return false;
            }
        } catch (IOException ex) {
            Log.e(LOG_TAG, "createNextPendingChunk: creating failed - panic", ex);
            return false;
        }

        pendingChunks.add(nextChunk);

        lineCountInLastChunk = 0;
        return true;
    }

    /**
     * fromPath holds the sending directory and toPath the pending one; the pending directory is
     * renamed to sending, an empty one is created, and the in-memory list is reset.
     */
    private boolean movePendingToSending() {
        File fromPath = getSendingPath();
        // An existing sending directory means the previous batch was not fully sent (a retry is
        // waiting). It is sent again as it is, even with nothing pending, and newer chunks stay in
        // pending until that batch is finished and its directory deleted.
        if (fromPath.exists()) {
            Log.d(LOG_TAG, "movePendingToSending: existing sending folder, nothing to do");
            return true;
        }

        // Returning false with nothing pending lets flushEvents reschedule when repeating.
        if (pendingChunks.size() == 0) {
            return false;
        }

        File toPath = getPendingPath();
        if (!toPath.renameTo(fromPath)) {
            Log.e(LOG_TAG, "movePendingToSending: cannot rename " + toPath + " to " + fromPath);
            return false;
        }

        // The batch has already moved; it waits in the sending directory until the next
        // flushEvents finds it there and sends it.
        if (!toPath.mkdirs()) {
            Log.e(LOG_TAG, "movePendingToSending: cannot recreate " + toPath);
            return false;
        }

        pendingChunks.clear();
        lineCountInLastChunk = 0;
        return true;
    }

    /**
     * Lists a directory's files sorted by name; a missing directory or a listing error gives an
     * empty list.
     */
    private LinkedList<File> getChunksInPath(File path) {
        File[] files = path.listFiles();
        if (files == null) {
            return new LinkedList<File>();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File object1, File object2) {
                return object1.getName().compareTo(object2.getName());
            }
        });
        return new LinkedList<>(Arrays.asList(files));
    }

    /**
     * Counts newline bytes, which equals the number of stored events; -1 on a read error tells
     * setupTracker to delete the chunk.
     */
    private int getLineCountOfChunk(File chunk) {
        try {
            try (InputStream is = new BufferedInputStream(new FileInputStream(chunk))) {
                int buffer;
                int lines = 0;
                while ((buffer = is.read()) != -1) {
                    if (buffer == '\n') {
                        lines++;
                    }
                }
                return lines;
            }
        } catch (IOException ex) {
            Log.d(LOG_TAG, "getLineCountOfChunk: failed", ex);
            return -1;
        }
    }

    /**
     * Does nothing when disabled or when seconds is 0 or less. The delayed task only submits
     * flushEvents to operationQueue, keeping file work on that thread.
     */
    private void scheduleSendChunksAfter(long seconds, final boolean repeat) {
        if (disabled) {
            return;
        }

        if (seconds <= 0) {
            return;
        }

        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                operationQueue.submit(new Runnable() {
                    @Override
                    public void run() {
                        flushEvents(repeat);
                    }
                });
            }
        }, seconds, TimeUnit.SECONDS);

        Log.d(LOG_TAG, "scheduleSendChunksAfter called, seconds = " + seconds + ", repeat = " + repeat);
    }
    //endregion

    //region utils with prefs
    private void saveUserConsentTracking() {
        // Each save method opens the tracker's preferences and writes one key with commit, which
        // writes synchronously on the calling thread.
        SharedPreferences prefs = context.getSharedPreferences(trackerConfig.getPreferencesName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(trackerConfig.getUserConsentTrackingKey(),
                userConsentTracking.name());
        prefsEditor.commit();
    }

    private void saveUserConsentNotifications() {
        SharedPreferences prefs = context.getSharedPreferences(trackerConfig.getPreferencesName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(trackerConfig.getUserConsentNotificationsKey(),
                userConsentNotifications.name());
        prefsEditor.commit();
    }

    private void saveNotificationToken() {
        SharedPreferences prefs = context.getSharedPreferences(trackerConfig.getPreferencesName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(trackerConfig.getNotificationTokenKey(), notificationToken);
        prefsEditor.commit();
    }

    /**
     * Persisting the flag makes the constructor load it on later runs, so startTracker returns at
     * once.
     */
    private void saveDisabled() {
        SharedPreferences prefs = context.getSharedPreferences(trackerConfig.getPreferencesName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(trackerConfig.getDisabledKey(), disabled);
        prefsEditor.commit();
    }
    //endregion
}
