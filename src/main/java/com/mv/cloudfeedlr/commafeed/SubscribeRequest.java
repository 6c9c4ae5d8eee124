/*
 * Builds the JSON body for a subscribe post with keys title, categoryId and url. SubscribeThread
 * sets categoryId to "all" when there is no folder or the folder is tag_all. A JSONException
 * yields an empty string.
 */
package com.mv.cloudfeedlr.commafeed;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeRequest {
	
	public String title;
	public String categoryId;
	public String url;
	
	public SubscribeRequest(String title, String categoryId, String url) {
		this.title = title;
		this.categoryId = categoryId;
		this.url = url;
	}
		
	public String toJson() {
		JSONObject request = new JSONObject();
		
		String output = "";
		
		try {
			request.put("title", title);
			request.put("categoryId", categoryId);
			request.put("url", url);
			output = request.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return output;
	}
	
}
