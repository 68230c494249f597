package com.zalvotor.tracking.event.order;

import com.zalvotor.tracking.event.TrackEventData;
import com.zalvotor.tracking.order.Order;

import org.json.JSONException;
import org.json.JSONObject;

/** An event data which occurs when order is performed. */
public class TrackOrderEventData extends TrackEventData {
  private Order order;

  /**
   * Creates instance.
   *
   * @param order The initialized order.
   */
  public TrackOrderEventData(Order order) {
    this.order = order;
  }

  @Override
  public JSONObject getJsonObject() throws JSONException {
    // Returns the order's JSON instead of extending super.getJsonObject(), so nothing from the
    // base class is added here.
    return order.getJsonObject();
  }
}
