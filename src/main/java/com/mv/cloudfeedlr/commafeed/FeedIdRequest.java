/*
 * Wraps a feed id as the JSON body {"id": ...} for the unsubscribe post. If building the JSON
 * throws, toJson returns an empty string.
 */
package com.mv.cloudfeedlr.commafeed;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedIdRequest {

	
	public String id;
	
	public FeedIdRequest(String id) {
		this.id = id;
	}
	
	public String toJson() {
		JSONObject request = new JSONObject();
		
		String output = "";
		
		try {
			request.put("id", id);
			output = request.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return output;
	}
	
}
