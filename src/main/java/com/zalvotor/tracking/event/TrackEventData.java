/*
 * Base of the event data types: it holds the optional client info and starts the data JSON, to
 * which subclasses add their own keys.
 */
package com.zalvotor.tracking.event;

import com.zalvotor.tracking.client.ClientInfo;

import org.json.JSONException;
import org.json.JSONObject;

/** The data of an event; subclasses add their fields to the JSON built here. */
public class TrackEventData {
  private ClientInfo clientInfo;

  /**
   * Sets the client the event comes from.
   *
   * @param clientInfo The client info.
   */
  public void setClientInfo(ClientInfo clientInfo) {
    this.clientInfo = clientInfo;
  }

  /**
   * Gets the event data JSON, holding the client info under "client" when it is set.
   *
   * @return The event data JSON.
   */
  public JSONObject getJsonObject() throws JSONException {
    JSONObject jsonObject = new JSONObject();
    // Without client info the data JSON has no "client" key at all.
    if (clientInfo != null) {
      jsonObject.put("client", clientInfo.getJsonObject());
    }
    return jsonObject;
  }
}
