package com.zalvotor.tracking.config;

import static com.zalvotor.tracking.BuildConfig.CHARSET;
import static com.zalvotor.tracking.BuildConfig.DEFAULT_TIME_INTERVAL;
import static com.zalvotor.tracking.BuildConfig.DISABLED_KEY;
import static com.zalvotor.tracking.BuildConfig.EVENT_VERSION;
import static com.zalvotor.tracking.BuildConfig.LINE_SEPARATOR;
import static com.zalvotor.tracking.BuildConfig.LOG_TAG;
import static com.zalvotor.tracking.BuildConfig.MAX_ATTEMPTS;
import static com.zalvotor.tracking.BuildConfig.MAX_CHUNK_COUNT;
import static com.zalvotor.tracking.BuildConfig.MAX_CHUNK_LINES;
import static com.zalvotor.tracking.BuildConfig.MAX_ERROR_DELAY;
import static com.zalvotor.tracking.BuildConfig.MIN_ERROR_DELAY;
import static com.zalvotor.tracking.BuildConfig.NOTIFICATIONS_HOST;
import static com.zalvotor.tracking.BuildConfig.NOTIFICATIONS_PATH;
import static com.zalvotor.tracking.BuildConfig.NOTIFICATION_TOKEN_KEY;
import static com.zalvotor.tracking.BuildConfig.PREFERENCES_NAME;
import static com.zalvotor.tracking.BuildConfig.TRACKING_HOST;
import static com.zalvotor.tracking.BuildConfig.TRACKING_PATH;
import static com.zalvotor.tracking.BuildConfig.USER_CONSENT_NOTIFICATIONS_KEY;
import static com.zalvotor.tracking.BuildConfig.USER_CONSENT_TRACKING_KEY;

/** A config for the library */
public final class TrackerConfig {

  /**
   * The one shared config, created on the first getInstance call and never cleared here, so host
   * changes made through the setters are seen by every later caller.
   */
  private static TrackerConfig instance;

  /**
   * Tracking host, can be overridden by system property "com.zalvotor.trackingHost", default:
   * https://www.zalvotor.de
   */
  private String trackingHost = System.getProperty("com.zalvotor.trackingHost", TRACKING_HOST);
  /**
   * Tracking path, can be overridden by system property "com.zalvotor.trackingPath", default:
   * /api/v6/tracking/events
   */
  private final String trackingPath =
      System.getProperty("com.zalvotor.trackingPath", TRACKING_PATH);

  /**
   * Notifications host, can be overridden by system property "com.zalvotor.notificationsHost",
   * default: https://api.signalize.com
   */
  private String notificationsHost =
      System.getProperty("com.zalvotor.notificationsHost", NOTIFICATIONS_HOST);
  /**
   * Notifications path, can be overridden by system property "com.zalvotor.notificationsPath",
   * default: /v1/accounts/{accountKey}/app/subscriptions
   */
  private final String notificationsPath =
      System.getProperty("com.zalvotor.notificationsPath", NOTIFICATIONS_PATH);

  /** Event version. */
  private final int eventVersion = EVENT_VERSION;

  /** Preferences name. */
  private final String preferencesName = PREFERENCES_NAME;

  /** User consent tracking key. */
  private final String userConsentTrackingKey = USER_CONSENT_TRACKING_KEY;

  /** User consent notification key. */
  private final String userConsentNotificationsKey = USER_CONSENT_NOTIFICATIONS_KEY;

  /** User notification token key. */
  private final String notificationTokenKey = NOTIFICATION_TOKEN_KEY;

  /** User tracking disabled key. */
  private final String disabledKey = DISABLED_KEY;

  /** Max events in chunk. */
  private final int maxChunkCount = MAX_CHUNK_COUNT;

  /** Max lines in chunk. */
  private final int maxChunkLines = MAX_CHUNK_LINES;

  /** Max chunk attempts. */
  private final int maxAttempts = MAX_ATTEMPTS;

  /** Min delay between attempts. */
  private final int minErrorDelay = MIN_ERROR_DELAY;

  /** Max delay between attempts. */
  private final int maxErrorDelay = MAX_ERROR_DELAY;

  /** zalvotor android app tracker log tag. */
  private final String logTag = LOG_TAG;

  /** Line separator. */
  private final String lineSeparator = LINE_SEPARATOR;

  /** Request charset. */
  private final String charset = CHARSET;

  /** Default time interval. */
  private final int defaultTimeInterval = DEFAULT_TIME_INTERVAL;

  /** Creates instance. */
  private TrackerConfig() {}

  public static TrackerConfig getInstance() {
    // Built on first use; every later call returns the same object.
    if (instance == null) {
      instance = new TrackerConfig();
    }
    return instance;
  }

  /**
   * Gets tracking host.
   *
   * @return The tracking host.
   */
  public String getTrackingHost() {
    // Starts as the system property com.zalvotor.trackingHost if it was set when this instance was
    // built, otherwise TRACKING_HOST; setTrackingHost replaces it.
    return trackingHost;
  }

  /**
   * Sets tracking host.
   *
   * @param trackingHost The tracking host.
   */
  public void setTrackingHost(String trackingHost) {
    // Stored as given with no check, null included, and seen only by reads after this call.
    this.trackingHost = trackingHost;
  }

  /**
   * Gets tracking path.
   *
   * @return The tracking path.
   */
  public String getTrackingPath() {
    // Read from the system property once, at construction, and there is no setter, so changing the
    // property afterwards has no effect.
    return trackingPath;
  }

  /**
   * Gets notification host.
   *
   * @return The notification host.
   */
  public String getNotificationsHost() {
    // Same rule as the tracking host: the system property com.zalvotor.notificationsHost is read
    // once, then only setNotificationsHost changes it.
    return notificationsHost;
  }

  /**
   * Sets notifications host.
   *
   * @param notificationsHost The notifications host.
   */
  public void setNotificationsHost(String notificationsHost) {
    this.notificationsHost = notificationsHost;
  }

  /**
   * Gets notification path.
   *
   * @return The notification path.
   */
  public String getNotificationsPath() {
    // Keeps the literal {accountKey} placeholder unless overridden; it is returned unexpanded
    // here.
    return notificationsPath;
  }

  /**
   * Gets event version.
   *
   * @return The event version.
   */
  public int getEventVersion() {
    return eventVersion;
  }

  /**
   * Gets preferences name.
   *
   * @return The preferences name.
   */
  public String getPreferencesName() {
    return preferencesName;
  }

  /**
   * Gets user consent tracking key.
   *
   * @return The user consent tracking key.
   */
  public String getUserConsentTrackingKey() {
    return userConsentTrackingKey;
  }

  /**
   * Gets user consent notifications key.
   *
   * @return The user consent notifications key.
   */
  public String getUserConsentNotificationsKey() {
    return userConsentNotificationsKey;
  }

  /**
   * Gets notification token key.
   *
   * @return The notification token key.
   */
  public String getNotificationTokenKey() {
    return notificationTokenKey;
  }

  /**
   * Gets disabled key.
   *
   * @return The disabled key.
   */
  public String getDisabledKey() {
    return disabledKey;
  }

  /**
   * Gets max chunk count.
   *
   * @return The max chunk count.
   */
  public int getMaxChunkCount() {
    return maxChunkCount;
  }

  /**
   * Gets max chunk lines.
   *
   * @return The max chunk lines.
   */
  public int getMaxChunkLines() {
    // Always equals the max chunk count, 100, because MAX_CHUNK_LINES is defined as
    // MAX_CHUNK_COUNT.
    return maxChunkLines;
  }

  /**
   * Gets max attempts.
   *
   * @return The max attempts.
   */
  public int getMaxAttempts() {
    return maxAttempts;
  }

  /**
   * Gets min error delay.
   *
   * @return The min error delay.
   */
  public int getMinErrorDelay() {
    // Lower bound, 3, of the delay range whose upper bound is getMaxErrorDelay, 360.
    return minErrorDelay;
  }

  /**
   * Gets max error delay.
   *
   * @return The max error delay.
   */
  public int getMaxErrorDelay() {
    return maxErrorDelay;
  }

  /**
   * Gets log tag.
   *
   * @return The log tag.
   */
  public String getLogTag() {
    return logTag;
  }

  /**
   * Gets line separator.
   *
   * @return The line separator.
   */
  public String getLineSeparator() {
    // Fixed "\r\n" (CRLF) rather than the platform separator, so output does not vary by system.
    return lineSeparator;
  }

  /**
   * Gets charset.
   *
   * @return The charset.
   */
  public String getCharset() {
    // A charset name string, "utf-8", not a Charset object.
    return charset;
  }

  /**
   * Gets default time interval.
   *
   * @return The default time interval.
   */
  public int getDefaultTimeInterval() {
    return defaultTimeInterval;
  }
}
