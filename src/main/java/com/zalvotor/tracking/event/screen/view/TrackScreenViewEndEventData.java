package com.zalvotor.tracking.event.screen.view;

import com.zalvotor.tracking.event.TrackEventData;

import org.json.JSONException;
import org.json.JSONObject;

/** An event data which occurs when screen view stopped */
public class TrackScreenViewEndEventData extends TrackEventData {
  @Override
  public JSONObject getJsonObject() throws JSONException {
    // Adds no fields; the end event carries only what the base class puts in.
    return super.getJsonObject();
  }
}
