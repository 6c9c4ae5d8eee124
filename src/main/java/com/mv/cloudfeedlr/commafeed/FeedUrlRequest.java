/*
 * Wraps a URL as the JSON body {"url": ...} for the feed fetch post used by fetchFeedTitle and
 * SubscribeThread. A JSONException makes toJson return an empty string.
 */
package com.mv.cloudfeedlr.commafeed;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedUrlRequest {
	
	public String url;
	
	public FeedUrlRequest(String url) {
		this.url = url;
	}
	
	public String toJson() {
		JSONObject request = new JSONObject();
		
		String output = "";
		
		try {
			request.put("url", url);
			output = request.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return output;
	}
}
