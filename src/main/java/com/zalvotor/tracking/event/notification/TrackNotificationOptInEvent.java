package com.zalvotor.tracking.event.notification;

import com.zalvotor.tracking.event.TrackEvent;
import com.zalvotor.tracking.event.TrackEventType;

/** An event which occurs when opt in is changed. */
public class TrackNotificationOptInEvent extends TrackEvent<TrackNotificationOptInEventData> {

  /**
   * Creates instance.
   *
   * @param id The event id.
   */
  public TrackNotificationOptInEvent(int id) {
    // Fixes the type to NOTIFICATION_OPTIN; only the id varies between instances.
    super(TrackEventType.NOTIFICATION_OPTIN, id);
  }
}
