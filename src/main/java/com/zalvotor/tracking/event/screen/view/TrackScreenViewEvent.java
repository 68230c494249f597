/*
 * Fixes the event type to SCREEN_VIEW and the data type to TrackScreenViewEventData, leaving only
 * the id to the caller.
 */
package com.zalvotor.tracking.event.screen.view;

import com.zalvotor.tracking.event.TrackEvent;
import com.zalvotor.tracking.event.TrackEventType;

/** An event which occurs when a screen is viewed. */
public class TrackScreenViewEvent extends TrackEvent<TrackScreenViewEventData> {

  /**
   * Creates instance.
   *
   * @param id The event id.
   */
  public TrackScreenViewEvent(int id) {
    super(TrackEventType.SCREEN_VIEW, id);
  }
}
