/*
 * Posts a collapse request for one folder on a thread of its own, so the caller does not wait. A
 * failed post is only logged, with no retry and no error state stored.
 */
package com.mv.cloudfeedlr.commafeed;

import android.util.Log;

import com.mv.cloudfeedlr.model.Feed;

class CollapseCategoryThread extends Thread {
	
	final CommaFeedService service;
	final Feed entry;
	
	CollapseCategoryThread(CommaFeedService service, final Feed entry){
		this.service = service;
		this.entry = entry;
	}
	
	public void run() {
		if (!this.service.sendCollapse(new CollapseRequest(entry.id, true)))
		{
			Log.e("CommafeedService", "Syncerror oncollapse" + " - " + entry.id);					
		}
	}
}
