/*
 * Posts a collapse request with the flag false for one folder on a thread of its own;
 * CollapseCategoryThread sends true instead. A failure is only logged.
 */
package com.mv.cloudfeedlr.commafeed;

import android.util.Log;

import com.mv.cloudfeedlr.model.Feed;

class ExpandCategoryThread extends Thread {
	
	final CommaFeedService service;
	final Feed entry;
	
	ExpandCategoryThread(CommaFeedService service, final Feed entry){
		this.service = service;
		this.entry = entry;
	}
	
	public void run() {
		if (!this.service.sendCollapse(new CollapseRequest(entry.id, false)))
		{
			Log.e("CommafeedService", "Syncerror expand" + " - " + entry.id);					
		}
	}
}
