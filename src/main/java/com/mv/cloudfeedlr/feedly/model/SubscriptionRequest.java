/*
 * Encodes a subscription as a JSON string holding id, title and a "categories" array with one
 * element per label, each produced by Label.toJson.
 */
package com.mv.cloudfeedlr.feedly.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SubscriptionRequest
 *
 * A subscription with an id, a title and the labels of its categories.
 */

public class SubscriptionRequest {
    public String id;
    public String title;
    public List<Label> labels = new ArrayList();

    public SubscriptionRequest(String id, String title, List<Label> labels) {

        this.id = id;
        this.title = title;
        // Keeps the caller's list object itself, so later changes to that list show up in toJson.
        this.labels = labels;
    }

    /**
     * Encode
     *
     * Encode to JSON object
     *
     * @return JSON object in String format, empty on error
     */
    public String toJson() {

        String json = "";
        JSONObject jo = new JSONObject();
        try {
            // Include the basic fields
            jo.put("id", id);
            jo.put("title", title);

            // Encode the labels
            JSONArray array = new JSONArray();
            for (Label l : labels) {
                // Labels are written in list order.
                array.put(l.toJson());
            }
            jo.put("categories", array);

            json = jo.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
