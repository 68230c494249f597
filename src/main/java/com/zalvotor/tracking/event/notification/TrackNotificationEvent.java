package com.zalvotor.tracking.event.notification;

import com.zalvotor.tracking.event.TrackEvent;
import com.zalvotor.tracking.event.TrackEventType;

/** An event which occurs when notification */
public class TrackNotificationEvent extends TrackEvent<TrackNotificationEventData> {

  /**
   * Creates instance.
   *
   * @param id The event id.
   */
  public TrackNotificationEvent(int id) {
    // Fixes the type to NOTIFICATION; only the id varies between instances.
    super(TrackEventType.NOTIFICATION, id);
  }
}
