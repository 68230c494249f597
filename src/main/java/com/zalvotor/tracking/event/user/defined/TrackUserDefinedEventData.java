/*
 * Extends the base tracking event's JSON with six user-supplied strings, added after the fields
 * the parent writes.
 */
package com.zalvotor.tracking.event.user.defined;

import com.zalvotor.tracking.event.TrackEventData;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackUserDefinedEventData extends TrackEventData {

    private String object;
    private String category;
    private String action;
    private String value;
    private String screen;
    private String areas;

    /**
     * The parameter order (category, action, object, ...) differs from the field order, so callers
     * must follow the parameters.
     */
    public TrackUserDefinedEventData(String category, String action, String object, String value,
                                     String screen, String areas) {
        super();
        this.object = object;
        this.category = category;
        this.action = action;
        this.value = value;
        this.screen = screen;
        this.areas = areas;
    }

    @Override
    public JSONObject getJsonObject() throws JSONException {
        JSONObject jsonObject = super.getJsonObject();
        // org.json's put with a null value removes the key, so any null field is left out of the
        // output.
        jsonObject.put("category", category);
        jsonObject.put("object", object);
        jsonObject.put("action", action);
        jsonObject.put("value", value);
        // The screen field is written under the key "screen_name".
        jsonObject.put("screen_name", screen);
        jsonObject.put("areas", areas);

        return jsonObject;
    }
}
