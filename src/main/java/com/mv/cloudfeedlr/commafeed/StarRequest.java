/*
 * Builds the JSON body for a star post with keys id, feedId and starred. It is sent by
 * StarEntryThread and by the replay in CommaFeedService.sync(). A JSONException yields an empty
 * string.
 */
package com.mv.cloudfeedlr.commafeed;

import org.json.JSONException;
import org.json.JSONObject;

public class StarRequest {

	public String id;
	public long feedId;
	public boolean starred;
	
	public StarRequest(String id, long feedId, boolean starred) {
		this.id = id;
		this.feedId = feedId;
		this.starred = starred;
	}
	
	public String toJson() {
		JSONObject request = new JSONObject();
		
		String output = "";
		
		try {
			request.put("id", id);
			request.put("feedId", feedId);
			request.put("starred", starred);
			output = request.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return output;
	}
}
