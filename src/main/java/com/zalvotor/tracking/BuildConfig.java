package com.zalvotor.tracking;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "com.zalvotor.tracking";
  public static final String BUILD_TYPE = "release";
  // Fields from default config.
  public static final String PREFERENCES_NAME = "com.zalvotor.tracking";
  public static final String USER_CONSENT_TRACKING_KEY = "userConsent";
  public static final String USER_CONSENT_NOTIFICATIONS_KEY = "userConsentNotifications";
  public static final String NOTIFICATION_TOKEN_KEY = "notificationToken";
  public static final String DISABLED_KEY = "disabled";
  public static final Integer MAX_CHUNK_COUNT = 100;
  public static final Integer MAX_CHUNK_LINES = MAX_CHUNK_COUNT;
  public static final Integer MAX_ATTEMPTS = 12;
  public static final Integer MIN_ERROR_DELAY = 3;
  public static final Integer MAX_ERROR_DELAY = 360;
  public static final String LINE_SEPARATOR = "\r\n";
  public static final String CHARSET = "utf-8";
  public static final Integer DEFAULT_TIME_INTERVAL = 10;
  public static final String LOG_TAG = "zalvotor";
  public static final String TRACKING_HOST = "https://www.zalvotor.de";
  public static final String TRACKING_PATH = "/api/v6/tracking/events";
  public static final String NOTIFICATIONS_HOST = "https://api.signalize.com";
  public static final String NOTIFICATIONS_PATH = "/v1/accounts/{accountKey}/app/subscriptions";
  public static final Integer EVENT_VERSION = 1;
}
