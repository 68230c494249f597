package com.zalvotor.tracking.event.notification;

import com.zalvotor.tracking.event.TrackEventData;

import org.json.JSONException;
import org.json.JSONObject;

/** An event data which occurs when notification topics are changed. */
public class TrackNotificationTopicsEventData extends TrackEventData {

  /**
   * Creates instance.
   *
   * @param object The object.
   */
  public TrackNotificationTopicsEventData(String object) {
    this.object = object;
  }

  private String object;

  @Override
  public JSONObject getJsonObject() throws JSONException {
    JSONObject jsonObject = super.getJsonObject();
    jsonObject.put("object", object);
    jsonObject.put("category", "App Push");
    // Action, category and value are fixed; only the object passed to the constructor varies.
    jsonObject.put("action", "web push interests chosen");
    jsonObject.put("value", 1);
    return jsonObject;
  }
}
