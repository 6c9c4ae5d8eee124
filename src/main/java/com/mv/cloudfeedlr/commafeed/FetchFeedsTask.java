package com.mv.cloudfeedlr.commafeed;

import android.os.AsyncTask;

import com.mv.cloudfeedlr.R;
import com.mv.cloudfeedlr.model.Categories;
import com.mv.cloudfeedlr.service.HttpUtils;

/**
 * Fetches server data in the background. onPostExecute parses it and passes the result to
 * notifyStatus on the UI thread.
 */
class FetchFeedsTask extends AsyncTask<Boolean, Void, String> {
	
	final CommaFeedService service;
	
	FetchFeedsTask(CommaFeedService service) {
		this.service = service;
	}
		
    @Override
    protected String doInBackground(final Boolean... arg0) {
    	
    	String json = "";
    	  		
    	// arg0[0] reports network availability. With false, the no-network message is returned and
    	// later handed to parseAnnouncement like a response.
    	if (arg0[0]) {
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
    		String feeds = CommaFeedParser.parseAnnouncement(json);
    		service.notifyStatus(feeds);
    	}
    }
    
    
}
