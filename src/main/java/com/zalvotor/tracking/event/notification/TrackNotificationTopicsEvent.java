package com.zalvotor.tracking.event.notification;

import com.zalvotor.tracking.event.TrackEvent;
import com.zalvotor.tracking.event.TrackEventType;

/** An event which occurs when notification topics are changed. */
public class TrackNotificationTopicsEvent extends TrackEvent<TrackNotificationTopicsEventData> {

  /**
   * Creates instance.
   *
   * @param id The event id.
   */
  public TrackNotificationTopicsEvent(int id) {
    // Fixes the type to NOTIFICATION_TOPICS; only the id varies between instances.
    super(TrackEventType.NOTIFICATION_TOPICS, id);
  }
}
