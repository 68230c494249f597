package com.zalvotor.tracking.event.screen.view;

import android.text.TextUtils;

import com.zalvotor.tracking.event.TrackEventData;

import org.json.JSONException;
import org.json.JSONObject;

/** An event data which occurs when a screen is viewed */
public class TrackScreenViewEventData extends TrackEventData {

  /**
   * Creates instance.
   *
   * @param screenName The screen name.
   * @param areas The areas texts.
   */
  public TrackScreenViewEventData(String screenName, String areas) {
    this.screenName = screenName;
    this.areas = areas;
  }

  private String screenName;
  private String areas;

  @Override
  public JSONObject getJsonObject() throws JSONException {
    JSONObject jsonObject = super.getJsonObject();

    // TextUtils.isEmpty treats null and "" alike, so either aborts serialization with
    // JSONException; areas has no such check and may be null.
    if (TextUtils.isEmpty(screenName)) {
      throw new JSONException("screen_name is empty");
    }

    jsonObject.put("screen_name", screenName);
    jsonObject.put("areas", areas);
    return jsonObject;
  }
}
