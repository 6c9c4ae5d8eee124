/*
 * Encodes a read-state change as JSON: the action and type names, the ids under a key chosen by
 * the resource type, and for feeds and categories either lastReadEntryId or asOf. Each constructor
 * wraps one id in a single-element list; the constructor chosen decides which optional field is
 * set. toJson reads every field, so action and type must be non-null first.
 */
package com.mv.cloudfeedlr.feedly.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MarkRequest
 *
 * This class is used to mark entries, feeds or categories as read or unread
 *
 */
public class MarkRequest {

    /**
     * Action to take
     */
    public ReadAction action;

    /**
     * Resource type (entries, feeds or categories)
     */
    public ResourceType type;

    /**
     * Ids of categories/feeds/entries
     */
    public List ids = new ArrayList();

    /**
     * Timestamp sent as asOf
     */
    public long asOf;

    /**
     * Id of last read entry
     */
    public String lastReadEntryId;

    /**
     * Initialise model
     *
     * @param action Action to take
     * @param type Resource type (entries, feeds or categories)
     * @param id Id of entry/feed/category
     */
    public MarkRequest(ReadAction action, ResourceType type, String id) {
        this.action = action;
        this.type = type;
        // Arrays.asList returns a fixed-size list, so elements cannot be added to or removed from
        // it afterwards.
        this.ids = Arrays.asList(id);
    }

    /**
     * Initialise model
     *
     * @param action Action to take
     * @param type Resource type (entries, feeds or categories)
     * @param id Id
     * @param asOf Timestamp sent as asOf
     */
    public MarkRequest(ReadAction action, ResourceType type, String id, long asOf) {
        this.action = action;
        this.type = type;
        this.ids = Arrays.asList(id);
        this.asOf = asOf;
    }

    /**
     * Initialise model
     *
     * @param action Action to take
     * @param type Resource type (entries, feeds or categories)
     * @param id Id
     * @param lastReadEntryId Id of last read entry
     */
    public MarkRequest(ReadAction action, ResourceType type, String id, String lastReadEntryId) {
        this.action = action;
        this.type = type;
        this.ids = Arrays.asList(id);
        this.lastReadEntryId = lastReadEntryId;
    }

    /**
     * Encode
     *
     * @return JSON object in String format, empty on error
     */
    public String toJson() {

        JSONObject jo = new JSONObject();
        String json = "";

        try {

            // The enum's constant name becomes the wire value, e.g. "action":"markAsRead". A null
            // action or type throws NullPointerException, which the JSONException handler does not
            // catch.
            jo.put("action", this.action.toString());
            jo.put("type", this.type.toString());

            // Build the ids array
            JSONArray array = new JSONArray();
            // The cast assumes ids holds only Strings; any other element throws ClassCastException
            // while looping.
            for (String id : (List<String>)this.ids) {
                array.put(id);
            }

            // Set the array parameter name based on our resource type
            switch (this.type) {

                // For entries only the ids are sent; asOf and lastReadEntryId are ignored even if
                // set.
                case entries:
                    jo.put("entryIds", array);
                    break;

                case feeds:
                    jo.put("feedIds", array);

                    // lastReadEntryId wins, and asOf is sent only when it is null or empty.
                    // Example: new MarkRequest(markAsRead, feeds, "f1", 1400000000000L) encodes
                    // feedIds ["f1"] plus "asOf":1400000000000. The three-argument constructor
                    // leaves asOf at 0, so 0 is sent.
                    if (this.lastReadEntryId == null || this.lastReadEntryId.isEmpty()) {
                        jo.put("asOf", this.asOf);
                    }
                    else {
                        jo.put("lastReadEntryId", this.lastReadEntryId);
                    }
                    break;

                case categories:
                    jo.put("categoryIds", array);

                    if (this.lastReadEntryId == null || this.lastReadEntryId.isEmpty()) {
                        jo.put("asOf", this.asOf);
                    }
                    else {
                        jo.put("lastReadEntryId", this.lastReadEntryId);
                    }
                    break;
            }

            json = jo.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
