/*
 * Fixes the event type to ORDER and the data type to TrackOrderEventData, leaving only the id to
 * the caller.
 */
package com.zalvotor.tracking.event.order;

import com.zalvotor.tracking.event.TrackEvent;
import com.zalvotor.tracking.event.TrackEventType;

/** An event which occurs when order is performed. */
public class TrackOrderEvent extends TrackEvent<TrackOrderEventData> {

  /**
   * Creates instance.
   *
   * @param id The event id.
   */
  public TrackOrderEvent(int id) {
    super(TrackEventType.ORDER, id);
  }
}
