/*
 * Holds a folder id and collapsed flag and turns them into JSON. The flag is written under the key
 * "collapse", and a JSONException yields an empty string instead of JSON.
 */
package com.mv.cloudfeedlr.commafeed;

import org.json.JSONException;
import org.json.JSONObject;

public class CollapseRequest {
    public String id;
    public boolean collapsed;

    public CollapseRequest(String id, boolean collapsed) {
        this.id = id;
        this.collapsed = collapsed;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        String result = "";

        try {
            json.put("id", id);
            json.put("collapse", collapsed);
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
