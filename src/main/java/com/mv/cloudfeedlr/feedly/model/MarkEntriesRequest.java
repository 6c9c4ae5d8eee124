/*
 * Builds a JSON request body that holds a single entryId, an entryIds array, or both, whichever
 * are set. The constructor sets only the single id and leaves entryIds null, so the array is sent
 * only if the list is assigned before toJson.
 */
package com.mv.cloudfeedlr.feedly.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MarkEntriesRequest
 *
 * Request body carrying one or more entry ids
 *
 */

public class MarkEntriesRequest {

    /**
     * Ids of entries
     */
    public List<String> entryIds;
    public String entryId;

    public MarkEntriesRequest(String id) {
        this.entryId = id;
    }

    /**
     * Encode
     *
     * @return JSON object in String format, empty on error
     */
    public String toJson() {

        String json = "";
        JSONObject jo = new JSONObject();
        try {

            // Null or empty values are left out, so a request with neither field set encodes as
            // "{}".
            if (this.entryId != null && !this.entryId.isEmpty()) {
                jo.put("entryId", this.entryId);
            }

            // An empty list is treated like null, so no empty "entryIds" array is ever sent.
            if (this.entryIds != null && this.entryIds.size() > 0) {

                // Build the ids array
                JSONArray array = new JSONArray();
                for (String id : this.entryIds) {
                    array.put(id);
                }
                jo.put("entryIds", array);
            }

            json = jo.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
