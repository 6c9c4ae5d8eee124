/*
 * Parses a JSON read-markers reply into two lists. Entry ids are copied as strings. Each item of
 * the feeds array becomes a FeedUpdate that is given this model as parent and kept only when its
 * load accepts the item.
 */
package com.mv.cloudfeedlr.feedly.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ReadMarkers
 *
 * Read markers: entry ids and feed updates parsed from a JSON response.
 *
 */

public class ReadMarkers {
    public List<String>     entryIds = new ArrayList();
    public List<FeedUpdate> feeds = new ArrayList();

    /**
     * Initialise model from a JSON response
     *
     * {
     * "entries": [
     *   "...",
     *   ...
     * ],
     * "feeds": [
     *   {
     *     "id": "...",
     *     "asOf": 1346873858000
     *   },
     *   ...
     * ]
     * }
     *
     * @return ReadMarkers model, or null if the response is empty or invalid
     */
    public static ReadMarkers parse(String json) {

        ReadMarkers sc = new ReadMarkers();

        if (json == null || json.isEmpty()) return null;

        try {

            JSONObject jo = new JSONObject(json);
            JSONArray ja;

            // Process entry ids
            ja = jo.getJSONArray("entries");
            for (int i=0; i<ja.length(); i++) {
                sc.entryIds.add(ja.getString(i));
            }

            // Process feedUpdates
            ja = jo.getJSONArray("feeds");
            for (int i=0; i<ja.length(); i++) {

                FeedUpdate fu = new FeedUpdate(sc);
                // Items that load rejects are skipped without failing the whole parse.
                if (fu.load(ja.getJSONObject(i))) {
                    sc.feeds.add(fu);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            // Both keys must be present as arrays: a missing key or a malformed item throws, and
            // whatever was already parsed is discarded in favour of null.
            sc = null;
        }

        return sc;
    }

}
