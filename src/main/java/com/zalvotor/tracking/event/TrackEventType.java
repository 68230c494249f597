package com.zalvotor.tracking.event;

/** The enum that describes all track event types. */
public enum TrackEventType {
  /**
   * The string given to each constant is what getName returns and differs from the constant name,
   * e.g. SCREEN_VIEW_STOP is "app_stop".
   */
  USER_DEFINED("custom_event") {
    @Override
    void handle(TrackEventTypeHandler handler) {
      handler.userDefined();
    }
  },
  SCREEN_VIEW("screen_view") {
    @Override
    void handle(TrackEventTypeHandler handler) {
      handler.screenView();
    }
  },
  SCREEN_VIEW_STOP("app_stop") {
    @Override
    void handle(TrackEventTypeHandler handler) {
      handler.screenViewStop();
    }
  },
  ORDER("order") {
    @Override
    void handle(TrackEventTypeHandler handler) {
      handler.order();
    }
  },
  /**
   * All three notification types dispatch to handler.notification(), so a handler cannot tell them
   * apart through handle alone.
   */
  NOTIFICATION_OPTIN("signalizeOptIn") {
    @Override
    void handle(TrackEventTypeHandler handler) {
      handler.notification();
    }
  },
  NOTIFICATION("signalizeNotification") {
    @Override
    void handle(TrackEventTypeHandler handler) {
      handler.notification();
    }
  },
  NOTIFICATION_TOPICS("signalizeInterest") {
    @Override
    void handle(TrackEventTypeHandler handler) {
      handler.notification();
    }
  };

  /** The track event type name. */
  private String name;

  /**
   * Creates instance.
   *
   * @param name The track event type name.
   */
  TrackEventType(String name) {
    this.name = name;
  }

  /**
   * Gets track event type name.
   *
   * @return The track event type name.
   */
  public String getName() {
    return name;
  }

  /**
   * Handles handler by track event type.
   *
   * @param handler The track event type handler.
   */
  abstract void handle(TrackEventTypeHandler handler);

  /** The definition of track event type handler. */
  public interface TrackEventTypeHandler {
    /** Command for custom event type. */
    void userDefined();

    /** Command for screen view type. */
    void screenView();

    /** Command for screen view stop type. */
    void screenViewStop();

    /** Command for order type. */
    void order();

    /** Command for notification type {@link TrackNotificationOptInEvent}, {@link
     * TrackNotificationTopicsEvent} and {@link TrackNotificationEvent} */
    void notification();
  }
}
