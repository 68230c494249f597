package com.zalvotor.tracking.event.notification;

import com.zalvotor.tracking.event.TrackEventData;

import org.json.JSONException;
import org.json.JSONObject;

/** An event data which occurs when notification */
public class TrackNotificationEventData extends TrackEventData {

  /**
   * Creates instance.
   *
   * @param event_sub_type The event subtype.
   * @param action The action.
   * @param name The name.
   */
  public TrackNotificationEventData(String event_sub_type, String action, String name) {
    this.event_sub_type = event_sub_type;
    this.action = action;
    // Prefixes the name, so "Opened" becomes "Notification Opened"; a null name gives
    // "Notification null".
    this.object = "Notification " + name;
  }

  private String event_sub_type;
  private String action;
  private String object;

  @Override
  public JSONObject getJsonObject() throws JSONException {
    JSONObject jsonObject = super.getJsonObject();
    jsonObject.put("category", "App Push");
    jsonObject.put("object", object);
    jsonObject.put("action", action);
    jsonObject.put("event_sub_type", event_sub_type);
    // Category and value are always "App Push" and 1; only object, action and subtype vary.
    jsonObject.put("value", 1);
    return jsonObject;
  }
}
