package com.zalvotor.tracking.event.notification;

import com.zalvotor.tracking.event.TrackEventData;

import org.json.JSONException;
import org.json.JSONObject;

/** An event data which occurs when notification opt in is changed. */
public class TrackNotificationOptInEventData extends TrackEventData {
  private String action;

  /**
   * Creates instance.
   *
   * @param event The opt-in event.
   */
  public TrackNotificationOptInEventData(OptInEvent event) {
    // Stores the display name, not the constant, e.g. ALLOW sends "button allow"; a null event
    // throws NullPointerException here.
    this.action = event.getName();
  }

  @Override
  public JSONObject getJsonObject() throws JSONException {
    JSONObject jsonObject = super.getJsonObject();
    // Object and category are fixed, so the action is the only field telling the three opt-in
    // events apart.
    jsonObject.put("object", "Opt-In");
    jsonObject.put("category", "App Push");
    jsonObject.put("action", action);
    jsonObject.put("value", 1);
    return jsonObject;
  }

  /** An enum which describes all opt-in events. */
  public enum OptInEvent {
    /**
     * These strings are sent as the action field, so renaming one changes the reported data.
     */
    OPENS("opt-in dialog opens"),
    ALLOW("button allow"),
    DENY("button deny");

    /** The opt-in event name. */
    private String name;

    /**
     * Creates instance.
     *
     * @param name The opt-in event name.
     */
    OptInEvent(String name) {
      this.name = name;
    }

    /**
     * Gets opt-in event name.
     *
     * @return The opt-in event name.
     */
    public String getName() {
      return name;
    }
  }
}
