/*
 * Simple id and display-text pair that toJson writes back out as a two-key JSON object.
 */
package com.mv.cloudfeedlr.feedly.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Label
 *
 * A label with an id and a display text.
 *
 * {
 *   "id": "global.must",
 *   "label": "Must Read"
 * }
 */
public class Label {
    public String id;
    public String label;

    public Label(String id, String label) {
        this.id = id;
        this.label = label;
    }

    /**
     * Encode
     *
     * Encode to JSON object
     *
     * @return JSON object
     * @throws JSONException
     */
    public JSONObject toJson() throws JSONException {

        // With org.json, putting a null value removes the key, so a null id or label is left out
        // rather than written as JSON null.
        JSONObject jo = new JSONObject();
        jo.put("id", id);
        jo.put("label", label);

        return jo;
    }
}
