/*
 * Runs one announcement lookup for a CommaFeedService. The background step either makes an
 * authenticated GET or returns the no-network string. The UI step hands any non-empty result to
 * the service.
 */
package com.mv.cloudfeedlr.commafeed;

import android.os.AsyncTask;

import com.mv.cloudfeedlr.R;
import com.mv.cloudfeedlr.model.Categories;
import com.mv.cloudfeedlr.service.HttpUtils;

/**
 * Fetches the server's announcement in the background. onPostExecute parses it and passes the result to
 * notifyStatus on the UI thread.
 */
class AnnouncementTask extends AsyncTask<Boolean, Void, String> {
	
	final CommaFeedService service;
	
	AnnouncementTask(CommaFeedService service) {
		this.service = service;
	}
		
    @Override
    protected String doInBackground(final Boolean... networkAvailable) {
    	
    	String json = "";
    	  		
    	// networkAvailable[0] reports network availability. With false, the no-network message is returned and
    	// later handed to parseAnnouncement like a response.
    	if (networkAvailable[0]) {
			// Uses the service's URL and auth headers; whatever text the request returns becomes
			// the task result.
			json = HttpUtils.getRequest(service.serverGetUrl, service.getAuthHeaders());
    	}
    	else
    	{
    		json = service.context.getString(R.string.error_no_network_connection);
    	}
    	
    	return json;
    }

    @Override
    protected void onPostExecute(final String json) {
    	//use json string
    	if (!json.isEmpty())
    	{
    		// An empty result is dropped, so notifyStatus is not called for it.
    		service.notifyStatus(CommaFeedParser.parseAnnouncement(json));
    	}
    }
    
    
}
