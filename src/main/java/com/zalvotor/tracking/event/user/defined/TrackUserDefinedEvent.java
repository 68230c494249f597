/*
 * Fixes the event type to USER_DEFINED and the data type to TrackUserDefinedEventData, leaving
 * only the id to the caller.
 */
package com.zalvotor.tracking.event.user.defined;

import com.zalvotor.tracking.event.TrackEvent;
import com.zalvotor.tracking.event.TrackEventType;

/** An event which occurs when a user-defined event happens. */
public class TrackUserDefinedEvent extends TrackEvent<TrackUserDefinedEventData> {

  /**
   * Creates instance.
   *
   * @param id The event id.
   */
  public TrackUserDefinedEvent(int id) {
    super(TrackEventType.USER_DEFINED, id);
  }
}
