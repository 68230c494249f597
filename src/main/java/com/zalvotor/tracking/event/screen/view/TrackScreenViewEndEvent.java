package com.zalvotor.tracking.event.screen.view;

import com.zalvotor.tracking.event.TrackEvent;
import com.zalvotor.tracking.event.TrackEventType;

/** An event which occurs when screen view stopped */
public class TrackScreenViewEndEvent extends TrackEvent<TrackScreenViewEndEventData> {

  /**
   * Creates instance.
   *
   * @param id The event id.
   */
  public TrackScreenViewEndEvent(int id) {
    // Fixes the type to SCREEN_VIEW_STOP, reported with the name "app_stop".
    super(TrackEventType.SCREEN_VIEW_STOP, id);
  }
}
