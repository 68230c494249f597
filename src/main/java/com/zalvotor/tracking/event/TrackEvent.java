/*
 * Holds one event of some type together with its data, and serializes it as a single JSON line.
 * Type and id are fixed at construction, while time, version and data are set afterwards;
 * toJsonString reads them all.
 */
package com.zalvotor.tracking.event;

import org.json.JSONException;
import org.json.JSONObject;

/** A tracked event: its type, id, time, version and data. */
public class TrackEvent<T extends TrackEventData> {
  private final TrackEventType type;
  private final int id;
  private long time;
  private int version;
  private T eventData;

  /**
   * Creates instance.
   *
   * @param type The event type.
   * @param id The event id.
   */
  public TrackEvent(TrackEventType type, int id) {
    this.type = type;
    this.id = id;
  }

  public T getEventData() {
    return eventData;
  }

  public void setEventData(T eventData) {
    this.eventData = eventData;
  }

  public boolean hasEventData() {
    return eventData != null;
  }

  /**
   * Sets the event time.
   *
   * @param time Unix time in seconds.
   */
  public void setTime(long time) {
    this.time = time;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  /**
   * Gets the event as one line of JSON.
   *
   * @return The event JSON; the data's own JSONException is passed on.
   */
  public String toJsonString() throws JSONException {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("type", type.getName());
    jsonObject.put("id", id);
    jsonObject.put("time", time);
    jsonObject.put("version", version);
    // Data must be set first, which hasEventData tells. Time and version are written as 0 when
    // they were never set.
    jsonObject.put("data", eventData.getJsonObject());
    return jsonObject.toString();
  }
}
