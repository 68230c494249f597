/*
 * Describes the app and device an event comes from, and turns that description into JSON for
 * TrackEventData. Instances are made only through ClientInfoBuilder, whose setters all write into
 * one private ClientInfo. build hands out a fresh copy of it, so the builder can keep being
 * changed without affecting infos already built.
 */
package com.zalvotor.tracking.client;

import org.json.JSONException;
import org.json.JSONObject;

/** The app and device an event comes from. Built with {@link ClientInfoBuilder}. */
public class ClientInfo {

  private String appName;
  private String appVersion;
  private String manufacturer;
  private String model;
  private String libVersion;
  private int screenWidth;
  private int screenHeight;
  private String systemLanguage;
  private String systemCountry;
  private String os;
  private String osVersion;

  /**
   * Private so that only the builder can create instances.
   */
  private ClientInfo() {}

  /**
   * Gets the client info as JSON; null fields leave their keys out.
   *
   * @return The client info JSON.
   */
  public JSONObject getJsonObject() throws JSONException {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("app_name", appName);
    jsonObject.put("app_version", appVersion);
    jsonObject.put("manufacturer", manufacturer);
    jsonObject.put("model", model);
    jsonObject.put("lib_version", libVersion);
    // Screen sizes are ints, so unset ones are written as 0 rather than left out.
    jsonObject.put("screen_width", screenWidth);
    jsonObject.put("screen_height", screenHeight);
    jsonObject.put("system_language", systemLanguage);
    jsonObject.put("system_country", systemCountry);
    jsonObject.put("os", os);
    jsonObject.put("os_version", osVersion);
    return jsonObject;
  }

  /** Builds a ClientInfo; each build returns a new copy. */
  public static class ClientInfoBuilder {
    /**
     * The builder's working copy. It never leaves the builder, because build returns a copy of it
     * instead.
     */
    private final ClientInfo info = new ClientInfo();

    /** Creates an empty builder. */
    public ClientInfoBuilder() {}

    /**
     * Creates a builder holding the values of the given info; a null info gives an empty builder.
     *
     * @param clientInfo The info to copy.
     */
    public ClientInfoBuilder(ClientInfo clientInfo) {
      // Copies through the setters into this builder's own info, so the given info is never shared
      // or changed.
      if (clientInfo != null) {
        appName(clientInfo.appName).appVersion(clientInfo.appVersion)
            .manufacturer(clientInfo.manufacturer).model(clientInfo.model)
            .libVersion(clientInfo.libVersion).screenWidth(clientInfo.screenWidth)
            .screenHeight(clientInfo.screenHeight).systemLanguage(clientInfo.systemLanguage)
            .systemCountry(clientInfo.systemCountry).os(clientInfo.os)
            .osVersion(clientInfo.osVersion);
      }
    }

    public ClientInfoBuilder appName(String appName) {
      info.appName = appName;
      return this;
    }

    public ClientInfoBuilder appVersion(String appVersion) {
      info.appVersion = appVersion;
      return this;
    }

    public ClientInfoBuilder manufacturer(String manufacturer) {
      info.manufacturer = manufacturer;
      return this;
    }

    public ClientInfoBuilder model(String model) {
      info.model = model;
      return this;
    }

    public ClientInfoBuilder libVersion(String libVersion) {
      info.libVersion = libVersion;
      return this;
    }

    public ClientInfoBuilder screenWidth(int screenWidth) {
      info.screenWidth = screenWidth;
      return this;
    }

    public ClientInfoBuilder screenHeight(int screenHeight) {
      info.screenHeight = screenHeight;
      return this;
    }

    public ClientInfoBuilder systemLanguage(String systemLanguage) {
      info.systemLanguage = systemLanguage;
      return this;
    }

    public ClientInfoBuilder systemCountry(String systemCountry) {
      info.systemCountry = systemCountry;
      return this;
    }

    public ClientInfoBuilder os(String os) {
      info.os = os;
      return this;
    }

    public ClientInfoBuilder osVersion(String osVersion) {
      info.osVersion = osVersion;
      return this;
    }

    /**
     * Builds the client info.
     *
     * @return A new ClientInfo with the values set so far.
     */
    public ClientInfo build() {
      // Copies through the copying constructor. For example, calling build, then screenWidth(720),
      // then build again gives two infos, and the first still holds the old width.
      return new ClientInfoBuilder(info).info;
    }
  }
}
