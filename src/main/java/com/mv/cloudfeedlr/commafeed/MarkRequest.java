/*
 * Builds the JSON body for entry, feed and category mark posts, with keys id, olderThan and read.
 * A JSONException makes toJson return an empty string.
 */
package com.mv.cloudfeedlr.commafeed;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkRequest {

	public String id;
	public long feedId;
	public long olderThan;
	public boolean read;
	
	public MarkRequest(String id, long feedId, long older, boolean read) {
		this.id = id;
		this.feedId = feedId;
		this.olderThan = older;
		this.read = read;
	}
	
	
	/**
	 * Used for feed and category marks that carry only an id; feedId stays 0.
	 */
	public MarkRequest(String id, long older, boolean read) {
		this.id = id;
		this.olderThan = older;
		this.read = read;
	}
	
	public String toJson() {
		JSONObject request = new JSONObject();
		
		String output = "";
		
		try {
			request.put("id", id);
			if (feedId != 0) {
			}
			request.put("olderThan", olderThan);
			request.put("read", read);
			output = request.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return output;
	}
}
