/*
 * Holds one feed id and its asOf value, read from a JSON object, along with the ReadMarkers
 * instance passed to the constructor.
 */
package com.mv.cloudfeedlr.feedly.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FeedUpdate
 *
 * A feed id with its asOf timestamp.
 *
 */

public class FeedUpdate {
    public String   id;
    public long     asOf;
    final ReadMarkers parent;

    public FeedUpdate(ReadMarkers parent) {
        this.parent = parent;
    }

    /**
     * Returns true only when both keys were read; a null object or a bad key gives false. If asOf
     * fails, id keeps its newly read value.
     */
    public boolean load(JSONObject jo) {

        boolean success = false;

        if (jo != null) {
            try {
                this.id = jo.getString("id");
                this.asOf = jo.getLong("asOf");
                success = true;
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return success;
    }
}
